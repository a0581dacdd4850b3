/*
 * Signs an uploaded trusted list with an uploaded PKCS#12 software key and offers the result for
 * download. POST or PUT takes the file, the key and its PIN, runs the signature and puts the
 * resulting signature process data into data. GET with a download marker fetches the signed
 * document or the original document of the process named in the path. getIndexPage shows download
 * links when data has a process id and no error, and shows the upload form otherwise. Both
 * handlers require the same signing permission.
 */
package seltato;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

public class TrustedListSignResource extends SignatureProcessFactory
{
	//  Methoden, die diese Klasse augewrten koennen
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return getAndUploadRequestTypes;
	}

	@Override
	protected String[] getInfoParamNames()
	{
		// The two query markers that can appear without a value, as in "?download-sig".
		return new String[] { "download-sig", "download" };
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection)
			throws RestException
	{
		// check permission
		if (!session.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", requestContext, connection))
			throw new RestException("User '" + session.getUserName() + "' is not allowed to sign a trusted list.",
					403);
		
		RequestParams request = getRequestParams();
		
		// Downloads are served only when download-sig is present as an information parameter or
		// download is given; a plain GET leaves data unchanged.
		if (isInformationParam("download-sig") || (request.getParameter("download") != null)) 
		{
			try {
				// The first path segment is the signature process id, and the first sink of that
				// process supplies both files.
				AugmentedSignatureSink sink = SignatureProcessFactory.forRequest(session, getPathParam(0)).createSink(0);
				HttpResponse download;
				// download-sig picks the signed bytes and name; anything else picks the original
				// document.
				if (request.getParameter("download-sig") != null) {
					download = new HttpResponse(sink.getSignedBytes(), sink.getSignedName());
				} else {
					download = new HttpResponse(sink.getDocumentBytes(), sink.getDocumentName());
				}
				data.put("download", download);
			}
			catch (Exception e) {
				Log.error(e);
				// Failures do not abort the request; the message is added as a service error
				// instead.
				serviceContext.addError("Error: " + e.getMessage());
			}
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection)
			throws RestException
	{
		// check permission
		if (!session.hasPermission("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile", requestContext, connection))
			throw new RestException("User '" + session.getUserName() + "' is not allowed to sign a trusted list.",
					403);

		// get document from uploaded file
		final RequestParams request = getRequestParams();
		final HttpResponse uploadedFile = request.getUploadedFile("sig_file");
		// A missing or empty file is refused with 405 and a translated text.
		if (uploadedFile == null || uploadedFile.getLength() < 1)
			throw new RestException(ButtonTexts.translate(getLanguage(), 56900001),
									405);
		
		// get SoftKey PKCS#12
		final HttpResponse softKeyP12 = request.getUploadedFile("softkeypkcs12");
		if (null == softKeyP12){
			throw new RestException("No software key in PKCS#12 format uploaed.", 400);
		}
		final byte [] p12Content = softKeyP12.getData();
		// get pwd as string
		String pwd = request.getParameter("pwd");
		// The key cannot be used without its PIN, so a missing or empty one is refused.
		if ( pwd==null || pwd.isEmpty() ) {
			throw new RestException("No password/PIN for the uploaded softkey specified.", 400);
		}

		try {
			data = signTrustedList(CollectionHelpers.toMutableList(uploadedFile), p12Content, pwd, requestContext, connection);
			// On success, the process id from the signing result is used to reload data, ending
			// with the signature status.
			if (data.get("error") == null) {
				// success - retrieve signature status and signed document
				String signatureProcessId = (String) data.get("sigprocessid");
				data = loadSignedList(signatureProcessId, requestContext, connection);
				data = loadSignatureStatus(signatureProcessId, requestContext, connection);
			}
		}
		catch (Exception e) {
			Log.error(e);
			// Any failure is reported as an "error" entry in data, which makes getIndexPage show
			// the upload form again.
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
	public StringBuilder getIndexPage()
	{
		final Map<String,String> fillMarkers = toTemplateParams(data);
		StringBuilder html;
		if ((data.get("sigprocessid") != null) && (data.get("error") == null)) {
			html = loadPattern("pattern/pattern_trustedlist_signed_download.html");
			// Links are built from the REST path and the process id; for id 7, the signature
			// download link ends in "/7?download-sig".
			fillMarkers.put("%itemresturl%", getRestPath() + "/" + data.get("sigprocessid"));
			fillMarkers.put("%sigdownloadurl%", getRestPath() + "/" + data.get("sigprocessid") + "?download-sig");
			fillMarkers.put("%docdownloadurl%", getRestPath() + "/" + data.get("sigprocessid") + "?download");
		}
		else {
			html = loadPattern("pattern/pattern_trustedlist_sign.html");
		}

		StringUtils.fillTemplate(html, fillMarkers);
		return html;
	}

}
