package seltato;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

/**
 * Signs an uploaded trusted list with an uploaded PKCS#12 soft key and serves the result for
 * download.
 */
public class TrustedListSignResource extends SignatureProcessFactory
{
	//  Methoden, die diese Klasse augewrten koennen
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return getAndUploadRequestTypes;
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection)
			throws RestException
	{
		// check permission
		if (!userSession.isAllowed("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", requestContext, connection))
			throw new RestException("User '" + userSession.getUserName() + "' is not allowed to sign a trusted list.",
					403);
		
		RestRequest request = getRequest();
		
		// The path element is the signature process id, matching the download URLs built in
		// getHtmlBuilder.
		if (hasInfoParam("download-sig") || (request.getParameter("download") != null)) 
		{
			try {
				AugmentedSignatureSink sink = SignatureProcessFactory.forRequest(userSession, getParamValue(0)).createSink(0);
				FileContent download;
				// The signed bytes are returned only when the "download-sig" request parameter is
				// present. Otherwise the original document is returned.
				if (request.getParameter("download-sig") != null) {
					download = new FileContent(sink.getSignedName(), sink.getSignedBytes());
				} else {
					download = new FileContent(sink.getDocumentName(), sink.getDocumentBytes());
				}
				data.put("download", download);
			}
			catch (Exception e) {
				// Errors are reported through serviceContext instead of being thrown, so the
				// response is still produced.
				Log.error(e);
				serviceContext.addError("Error: " + e.getMessage());
			}
		}
	}

	@Override
	protected void handlePost(RequestContext requestContext, Connection connection)
			throws RestException
	{
		// check permission
		if (!userSession.isAllowed("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", requestContext, connection))
			throw new RestException("User '" + userSession.getUserName() + "' is not allowed to sign a trusted list.",
					403);

		// get document from uploaded file
		final RestRequest request = getRequest();
		final FileContent uploadedFile = request.getUploadedFile("sig_file");
		// An empty upload (size below 1) is rejected the same way as a missing one.
		if (uploadedFile == null || uploadedFile.getSize() < 1)
			throw new RestException(ButtonTexts.translate(getLanguage(), 56900001),
									405);
		
		// get SoftKey PKCS#12
		final FileContent softKeyP12 = request.getUploadedFile("softkeypkcs12");
		if (null == softKeyP12){
			throw new RestException("No software key in PKCS#12 format uploaed.", 400);
		}
		final byte [] p12Content = softKeyP12.getContent();
		// get pwd as string
		String pwd = request.getParameter("pwd");
		if ( pwd==null || pwd.isEmpty() ) {
			throw new RestException("No password/PIN for the uploaded softkey specified.", 400);
		}

		try {
			data = signTrustedList(CollectionHelpers.toMutableList(uploadedFile), p12Content, pwd, requestContext, connection);
			// An "error" entry marks failure. Only on success is the process id used to reload the
			// result.
			if (data.get("error") == null) {
				// success - retrieve signature status and signed document
				String signatureProcessId = (String) data.get("sigprocessid");
				data = loadSignedList(signatureProcessId, requestContext, connection);
				data = loadSignatureStatus(signatureProcessId, requestContext, connection);
			}
		}
		catch (Exception e) {
			Log.error(e);
			// getHtmlBuilder sees this "error" entry and falls back to the upload form.
			data.put("error", e.getMessage());
		}
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection)
			throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getHtmlBuilder()
	{
		final Map<String,String> fillMarkers = toStringMap(data);
		StringBuilder html;
		// The download page is shown only for a completed process without an error.
		if ((data.get("sigprocessid") != null) && (data.get("error") == null)) {
			html = loadTemplate("pattern/pattern_trustedlist_signed_download.html");
			fillMarkers.put("%itemresturl%", getBaseUrlPath() + "/" + data.get("sigprocessid"));
			fillMarkers.put("%sigdownloadurl%", getBaseUrlPath() + "/" + data.get("sigprocessid") + "?download-sig");
			fillMarkers.put("%docdownloadurl%", getBaseUrlPath() + "/" + data.get("sigprocessid") + "?download");
		}
		else {
			html = loadTemplate("pattern/pattern_trustedlist_sign.html");
		}

		StringUtils.fillTemplate(html, fillMarkers);
		return html;
	}

}
