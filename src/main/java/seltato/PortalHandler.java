package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Handler of the requests of the signature portal's connections: its pages are the portal's login
 * and internal pages, its session is the portal session; on a portal server its authentication
 * service is the SecSign ID server's (secpki.api.url).
 */
public class PortalHandler extends SecSignWebHandler {

	public PortalHandler(HttpRequestContext request, WebServerConnection connection) {
		super(request, connection);
	}

	/** The handler that reads a request of the portal connection and loads its session. */
	protected PortalHandler(WebServerConnection connection) {
		super(connection);
	}

	@Override
	protected TemplatePage createLoginResponse(Connection conn) {
		return new PortalLoginPage(this, conn);
	}

	@Override
	protected TemplatePage createAuthenticatedResponse(Connection conn) {
		return new PortalInternalPage(this, conn);
	}

	/**
	 * A shared-content link (request viewsharedcontent, its share reference as secret): the password
	 * page until the password (whose SHA-256 is the access's secret) is given or the client holds a
	 * download grace, then the shared folder's documents and folders or the shared document in an
	 * external link session of the owner. A body of portal messages (gzipped DER, as the app sends
	 * its own) is answered by the portal request handler; request reqAccountTypes shows the account
	 * types page.
	 */
	@Override
	protected boolean tryHandleRequest(AbstractServerSession session, int requestCode, Connection con) throws IOException {
		if ("application/gzip;secsignmobile=v1".equals(StringUtils.replace(String.valueOf(getRequest().getContentType()), " ", ""))) {
			byte[] body = getRequest().getBody();
			java.io.ByteArrayOutputStream answers = new java.io.ByteArrayOutputStream();
			new PortalRequestHandler(this, con, new java.io.ByteArrayInputStream(body == null ? new byte[0] : body), answers).run();
			responseFormat = FORMAT_GZIP;
			sendBytesResponse(200, answers.toByteArray());
			return true;
		}
		if ("reqAccountTypes".equals(getFirstParameterValue(new String[] { "request" }))) {
			sendResponse(new PortalAccountTypesPage(this, session, con));
			return true;
		}
		if (!"viewsharedcontent".equals(getFirstParameterValue(new String[] { "request" })))
			return false;
		String secret = getFirstParameterValue(new String[] { "secret" });
		RequestContext ctx = RequestContext.getInstance();
		try {
			SharedAccess access = new SharedAccess();
			access.setShareReference(secret);
			access = secret == null ? null : new SharedAccessStore(ctx, null).findFirst(access, con);
			if (access == null)
				throw new RestException("There is no shared content for this link.");
			DownloadGraceGranter grace = ctx.getDownloadGraceGranter();
			if (grace.findGrant(secret, null, getClientAddress()) == null) {
				String pwd = getFirstParameterValue(new String[] { "pwd" });
				Sha256Digest digest = new Sha256Digest();
				digest.update(String.valueOf(pwd).getBytes(java.nio.charset.StandardCharsets.UTF_8));
				if (pwd == null || !new ByteKey(digest.getDigestBytes()).equals(access.getSecret())) {
					if (pwd != null)
						addError("The password of the shared content is wrong.");
					sendResponse(new SharedAccessPwdPage(this, secret, con));
					return true;
				}
				grace.addGrant(secret, null, getClientAddress(), access);
			}
			if (getFirstParameterValue(new String[] { "resourceid" }) != null) {
				sendSharedDocument(access, secret, con);
				return true;
			}
			List<Entity> entries = new ArrayList<>();
			Long folderId = access.getFolderId();
			if (folderId != null) {
				entries.addAll(new SdeDocumentDao(ctx, null).findByForeignKey(folderId, "folderId", con));
				entries.addAll(new FolderStore(ctx, null).findByForeignKey(folderId, "parentId", con));
			} else if (access.getDocumentId() != null) {
				SdeDocument document = new SdeDocumentDao(ctx, null).findById(access.getDocumentId(), con);
				entries.add(document);
				folderId = document.getFolderId();
			}
			Folder folder = folderId == null ? null : new FolderStore(ctx, null).findById(folderId, con);
			ExternalLinkSession linkSession = (ExternalLinkSession) createSession(null, folder == null ? null : folder.getReference(), 5, true);
			linkSession.setLinkUrl(secret);
			linkSession.setLinkToken(linkSession.getSessionId());
			linkSession.setSharedAccess(access);
			sendResponse(new SharedContentPage(this, entries, false, con));
		} catch (SQLException | ServiceException | RestException | NumberFormatException e) {
			Log.error(e, "Cannot show the shared content of the link '" + secret + "'.");
			addError(e.getMessage());
			sendResponse(new SharedContentPage(this, null, false, con));
		}
		return true;
	}

	/**
	 * The document of the link's resourceid, the shared document or one in the shared folder, as a
	 * download, where the access allows it and encr names the external link session of the link.
	 */
	private void sendSharedDocument(SharedAccess access, String secret, Connection con) throws SQLException, ServiceException, RestException, IOException {
		AbstractServerSession linkSession = findSession(getFirstParameterValue(new String[] { "encr" }), getOrgId());
		SdeDocument document = new SdeDocumentDao(RequestContext.getInstance(), null).findById(Long.valueOf(getFirstParameterValue(new String[] { "resourceid" })), con);
		if (!(linkSession instanceof ExternalLinkSession) || !secret.equals(((ExternalLinkSession) linkSession).getLinkUrl()) || document == null
				|| !(document.getId().equals(access.getDocumentId()) || document.getFolderId().equals(access.getFolderId())))
			throw new RestException("There is no such document in the shared content.");
		if (!Boolean.TRUE.equals(access.getExportPermission()))
			throw new RestException("The shared content may not be downloaded.");
		addHeader("Content-Disposition", "attachment; filename=\"" + StringUtils.replace(document.getName(), "\"", "") + "\"");
		writeResponse(200, "application/octet-stream", java.nio.file.Files.readAllBytes(PortalRequestHandler.contentFile(document)));
	}

	@Override
	protected OrgAccessService getAuthService() {
		return RequestContext.getInstance().getMobileAuthService();
	}

	@Override
	protected String getSecSignIdParameterName() {
		return "secsign-portal-server-session-id";
	}

	@Override
	protected boolean checkSecSignIdExists(String secSignId, Connection conn) {
		try {
			return getAuthService().isRegistered(secSignId, getEffectiveOrgId(), conn);
		} catch (Exception e) {
			Log.error(e, "Cannot check if SecSign ID '" + secSignId + "' exists.");
			return false;
		}
	}
}
