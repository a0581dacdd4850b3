package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SharedAccess;

/** A shared-content link on the running portal server: password page, content in an external link session, download grace. */
class PortalSharedContentTest extends TestServer.AsPortalServer {

	/** A GET on a portal connection of its own; the answer's status line and headers, then its body. */
	private String get(String query) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(("GET /?" + query + " HTTP/1.1\r\nHost: 127.0.0.1:" + server.port
					+ "\r\nUser-Agent: portal-shared\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			socket.getInputStream().transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * The link shows the password page until the password is given, then the shared folder's document
	 * with its permissions in a new external link session; afterwards the same client sees the
	 * content without the password while its grace lasts, and a document's download link its content
	 * (not where the link names no link session of it). An unknown link shows the password dialog
	 * with its error.
	 */
	@Test
	void sharedLinkAsksPasswordThenShowsContent() throws Exception {
		if (RequestContext.getInstance().getSettings().getTransferredFilesContentDir() == null)
			RequestContext.getInstance().getSettings().set("secsignidportal.transferredfiles.contentdir",
					java.nio.file.Files.createTempDirectory("portal-share").toString());
		String reference = "portal-share-" + System.nanoTime();
		try (Connection con = server.db.connect()) {
			service.createSecSignId("portal-share-owner", server.orgId, new welroren.user.bo.IdProfile(), false, null, false, null, true, null, con);
			Folder folder = new Folder();
			folder.setReference("portal-share-owner");
			folder.setName("portal-shared-folder");
			new FolderStore(null, null).insert(folder, con);
			SdeDocument document = new SdeDocument();
			document.setFolderId(folder.getId());
			document.setName("portal-contract.pdf");
			document.setSize(42L);
			new SdeDocumentDao(null, null).insert(document, con);
			java.nio.file.Files.write(PortalRequestHandler.contentFile(document), "portal-contract-text".getBytes(StandardCharsets.UTF_8));
			SharedAccess access = new SharedAccess();
			access.setShareReference(reference);
			access.setFolderId(folder.getId());
			access.setReadPermission(true);
			access.setExportPermission(true);
			access.setRemovePermission(false);
			Sha256Digest digest = new Sha256Digest();
			digest.update("portal-pwd".getBytes(StandardCharsets.UTF_8));
			access.setSecret(new ByteKey(digest.getDigestBytes()));
			new SharedAccessStore(null, null).insert(access, con);
		}

		String ask = get("request=viewsharedcontent&secret=" + reference);
		assertTrue(ask.startsWith("HTTP/1.1 200") && ask.contains("id=\"pwd-dialog\""), ask);
		assertTrue(ask.contains("id=\"pwd-error\" style=\"display:none\""), ask);
		String wrong = get("request=viewsharedcontent&secret=" + reference + "&pwd=wrong");
		assertTrue(wrong.contains("style=\"display:block\">The password of the shared content is wrong.") && !wrong.contains("portal-contract.pdf"), wrong);

		String content = get("request=viewsharedcontent&secret=" + reference + "&pwd=portal-pwd");
		assertTrue(content.contains("secsign-server-extlink-session-id="), content);
		assertTrue(content.contains("id=\"secsignid-block\" style=\"display:block\">portal-share-owner</div>"), content);
		assertTrue(content.contains("name:\"portal-contract.pdf\"") && content.contains("size:\"42\""), content);
		assertTrue(content.contains("permissions = {read: true, write: true, remove: false}"), content);
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("link:\"([^\"]+)\"").matcher(content);
		assertTrue(link.find(), content);
		String download = get("request=viewsharedcontent&secret=" + link.group(1));
		assertTrue(download.startsWith("HTTP/1.1 200") && download.endsWith("\r\n\r\nportal-contract-text"), download);
		assertTrue(download.contains("filename=\"portal-contract.pdf\""), download);
		String forged = get("request=viewsharedcontent&secret=" + link.group(1).replaceFirst("encr=[^&]+", "encr=forged"));
		assertTrue(forged.contains("There is no such document in the shared content.") && !forged.contains("portal-contract-text"), forged);

		String again = get("request=viewsharedcontent&secret=" + reference);
		assertTrue(again.contains("name:\"portal-contract.pdf\""), again);
		String unknown = get("request=viewsharedcontent&secret=" + reference + "-unknown");
		assertTrue(unknown.contains("style=\"display:block\">\n<p class=\"error\">There is no shared content for this link."), unknown);
		assertFalse(unknown.contains("portal-contract.pdf"), unknown);
	}
}
