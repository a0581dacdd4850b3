/*
 * Runs the portal protocol against the running test server over fresh loopback sockets. Each
 * message is posted as gzipped DER and the answer is unzipped and parsed, and its type is checked
 * against the expected reply class. Most tests first call openPortalSession, which registers an
 * ID, requests an authentication session, confirms it as the app would and reads the desktop
 * session ID from its state. Later messages carry that ID in their headers. Results are checked
 * through the answer's elements and through rows read back with the DAOs. Refusals are read as
 * result codes through a BaseResponse.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

/** The portal client's messages to the running portal server: gzipped DER posted as the app posts its own. */
class PortalProtocolTest extends TestServer.AsPortalServer {

	/**
	 * The session cookie from the last answer that set one. send adds it to every later request,
	 * so consecutive messages share one HTTP session until openPortalSession or a test resets it
	 * to null.
	 */
	private String cookie;

	/** A portal message body: the header (protocol version, session ID if any), then the fields. */
	static AsnSequence body(byte[] sessionId, Asn1Object... fields) {
		// The header always holds the protocol version; the session ID follows it only when one is
		// given, so messages sent before login pass null.
		AsnSequence header = new AsnSequence(true);
		header.add(new Asn1Integer(BigInteger.valueOf(AbstractMsg.DEFAULT_VERSION)));
		if (sessionId != null)
			header.add(new Asn1OctetString(sessionId));
		AsnSequence body = new AsnSequence(true);
		body.add(header);
		for (Asn1Object field : fields)
			body.add(field);
		return body;
	}

	/** Posts the message in the connection's session (its cookie) and returns the answer's body, parsed by the reply class. */
	private AsnSequence send(int type, AsnSequence body, ProtocolElement reply) throws Exception {
		// The request bytes come from AppProtocolTest.zipped for this message type and body, which
		// is the gzipped form the Content-Type announces.
		byte[] zipped = AppProtocolTest.zipped(type, body);
		// a connection of its own: one kept alive from before the server became a portal server is no portal connection
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
			// Connection: close makes the server end the response by closing the socket, which is
			// what lets transferTo below read the whole answer.
			socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: portal-proto\r\nConnection: close\r\n"
					+ "Content-Type: application/gzip;secsignmobile=v1\r\nContent-Length: " + zipped.length + "\r\n"
					+ (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().write(zipped);
			socket.getInputStream().transferTo(bytes);
		}
		// ISO-8859-1 maps each byte to exactly one char, so string indexes here equal byte offsets
		// into the raw answer, and end can later cut the binary body.
		String head = bytes.toString(StandardCharsets.ISO_8859_1);
		// end points just past the blank line that closes the headers. For example, if the blank
		// line starts at index 120, the body starts at 124.
		int end = head.indexOf("\r\n\r\n") + 4;
		assertTrue(head.startsWith("HTTP/1.1 200"), head);
		// Only the header part is searched. The pattern captures the cookie name and value up to
		// the first semicolon or carriage return, leaving attributes such as Path out of the
		// Cookie header.
		Matcher setCookie = Pattern.compile("(?i)Set-Cookie: *(secsign-portal-server-session-id=[^;\r]+)").matcher(head.substring(0, end));
		if (setCookie.find())
			cookie = setCookie.group(1);
		// The body is cut from the raw bytes rather than the string, because the gzip data must be
		// passed on unchanged.
		byte[] zippedAnswer = java.util.Arrays.copyOfRange(bytes.toByteArray(), end, bytes.size());
		AsnSequence answer = (AsnSequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(zippedAnswer)).readAllBytes());
		// The answer's header carries its message type as an enumerated value, and it must equal
		// the tag of the reply class given. A refusal therefore passes only when the caller
		// supplies a BaseResponse.
		assertEquals(reply.getTag(), ((ASNEnumerated) ((AsnSequence) answer.get(0)).get(0)).getValue().intValue());
		// parseAll fills the reply object, so callers can read fields such as a result code from
		// it; the raw body is returned as well for direct inspection by index.
		reply.parseAll((AsnSequence) answer.get(1));
		return (AsnSequence) answer.get(1);
	}

	/** Requests an authentication session for the new SecSign ID; returns its ID. */
	private long requestAuthSession(String user) throws Exception {
		// Uses an empty profile when the test needs no profile data.
		return requestAuthSession(user, new welroren.user.bo.IdProfile());
	}

	private long requestAuthSession(String user, welroren.user.bo.IdProfile profile) throws Exception {
		try (Connection con = server.db.connect()) {
			// The ID is created directly in the database under the test organisation, so the
			// protocol request that follows names an ID the server knows.
			service.createSecSignId(user, server.orgId, profile, false, null, false, null, true, null, con);
		}
		// This goes out without a session ID or cookie from a login. Element 1 of the answer must
		// echo the request type 2000, and element 2 is the new authentication session's ID.
		AsnSequence response = send(2000, body(null, new AsnUtf8String(user)), new AuthSessionResponse(0));
		assertEquals(2000, ((Asn1Integer) response.get(1)).getValue().intValue());
		return ((Asn1Integer) response.get(2)).getValue().longValue();
	}

	/** The state of the authentication session; once it is confirmed, the user and the portal desktop session ID. */
	private AsnSequence authState(long authSessionId) throws Exception {
		// The state answer has two elements while the session waits. Once it is confirmed, it also
		// names the user in element 2 and the desktop session ID in element 3.
		return send(2002, body(null, new Asn1Integer(BigInteger.valueOf(authSessionId))), new AuthSessionStateMsg(0));
	}

	/** A portal desktop session of the new SecSign ID, its authentication confirmed by the app; the session's root folder. */
	private byte[] openPortalSession(String user) throws Exception {
		return openPortalSession(user, new welroren.user.bo.IdProfile());
	}

	private byte[] openPortalSession(String user, welroren.user.bo.IdProfile profile) throws Exception {
		// The order matters: the ID and its authentication session must exist before
		// authenticateSession can confirm it, and only a confirmed state carries a session ID.
		long authSessionId = requestAuthSession(user, profile);
		portal.authenticateSession(authSessionId, null, null, null, null);
		// Element 3 exists only in the confirmed state, so reading it right after authentication
		// also checks that the confirmation took effect.
		byte[] sessionId = ((Asn1OctetString) authState(authSessionId).get(3)).getOctets();
		// Resets the cookie so that the next message, which may belong to another user's login,
		// does not travel in the HTTP session this login used.
		cookie = null;
		return sessionId;
	}

	private Folder rootFolder(byte[] sessionId) throws Exception {
		// Element 2 of the folder-list answer holds the folders. A freshly opened session has
		// exactly one, the user's root folder.
		AsnSequence folders = (AsnSequence) send(2009, body(sessionId), new GetFoldersResultMsg(0)).get(2);
		assertEquals(1, folders.size());
		return AbstractMsg.decodeFolder((AsnSequence) folders.get(0));
	}

	private boolean checkSession(byte[] sessionId) throws Exception {
		// The session ID goes in the body rather than the header, so any ID can be checked without
		// being logged in; element 1 of the answer is the verdict.
		return ((AsnBoolean) send(2099, body(null, new Asn1OctetString(sessionId)), new CheckSessionResponse(0)).get(1)).getValue();
	}

	/**
	 * The portal client asks for an authentication session, which waits for the app; once the app
	 * confirms it, the state names the user and the portal desktop session ID, which a session check
	 * then finds valid. A cancelled authentication session gives no session. A registered portal API
	 * application may ask for one, another may not.
	 */
	@Test
	void authSessionOpensPortalSession() throws Exception {
		long authSessionId = requestAuthSession("portal-proto-alice");
		// Before the app confirms, the state answer holds only the header and the state value, and
		// the test expects 1 for a waiting session.
		AsnSequence pending = authState(authSessionId);
		assertEquals(2, pending.size());
		assertEquals(1, ((Asn1Integer) pending.get(1)).getValue().intValue());
		// The call returns true for a session that was waiting, which is the app-side confirmation
		// the portal client waits for.
		assertTrue(portal.authenticateSession(authSessionId, null, null, null, null));
		AsnSequence state = authState(authSessionId);
		// After confirmation the state value is 3 and the answer grows to carry the user and the
		// session ID.
		assertEquals(3, ((Asn1Integer) state.get(1)).getValue().intValue());
		assertEquals("portal-proto-alice", state.get(2).toString());
		byte[] sessionId = ((Asn1OctetString) state.get(3)).getOctets();
		assertTrue(checkSession(sessionId));
		// An ID the server never issued is reported as invalid rather than refused with an error.
		assertEquals(false, checkSession("portal-proto-none".getBytes(StandardCharsets.UTF_8)));

		// The cookie is reset so that the next user's authentication does not share the previous
		// user's HTTP session.
		cookie = null;
		long cancelled = requestAuthSession("portal-proto-bob");
		// The cancel message names the authentication session by ID, and the stored record then
		// reports state 6.
		send(2006, body(null, new Asn1Integer(BigInteger.valueOf(cancelled))), new CancelAuthSessionRequest(0));
		assertEquals(6, portal.loadRecord(cancelled, server.orgId).getState());

		try (Connection con = server.db.connect()) {
			// The API application is registered straight in the database, so the next request
			// names a known application ID.
			welroren.mobile.portal.bo.PortalApiApp application = new welroren.mobile.portal.bo.PortalApiApp();
			application.setApplicationId("portal-proto-app");
			new PortalApiAppDao(null, null).insert(application, con);
		}
		// The request names the user, an application ID and a display name. The registered
		// application gets an authentication-session answer.
		send(2004, body(null, new AsnUtf8String("portal-proto-bob"), new AsnUtf8String("portal-proto-app"), new AsnUtf8String("Portal Proto")), new AuthSessionResponse(0));
		// BaseResponse is used only to read the result code of an answer that is not the normal
		// reply.
		BaseResponse refused = new BaseResponse(0, 1);
		// The unregistered application ID is refused with result code 2.
		send(2004, body(null, new AsnUtf8String("portal-proto-bob"), new AsnUtf8String("portal-proto-other"), new AsnUtf8String("Other")), refused);
		assertEquals(2, refused.getResultCode());
	}

	/** The portal client's acknowledgements are answered with the type they acknowledge. */
	@Test
	void acknowledgementsAreAnswered() throws Exception {
		// The acknowledgement carries the type it acknowledges (2040). Element 1 of the answer
		// holds 2041, the type of the acknowledgement message itself.
		assertEquals(2041, ((Asn1Integer) send(2041, body(null, new Asn1Integer(BigInteger.valueOf(2040))), new AckMsg(0)).get(1)).getValue().intValue());
		assertEquals(2051, ((Asn1Integer) send(2051, body(null, new Asn1Integer(BigInteger.valueOf(2050))), new PlainAckMsg(0)).get(1)).getValue().intValue());
	}

	/**
	 * On a portal server the authentication sessions are requested at the SecSign ID server that
	 * secpki.api.url names: one that cannot be reached is refused with its code 19, and no session is
	 * created here.
	 */
	@Test
	void authSessionIsRequestedAtTheIdServer() throws Exception {
		java.util.Properties p = new java.util.Properties();
		// Binding port 0 picks a free port. The socket is closed when the try block ends, so the
		// URL names a loopback port on which nothing listens.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			p.setProperty("secpki.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/SecPKIApi");
		}
		// A remote authentication service built from just these properties replaces the one in the
		// shared context, so the authentication request goes out to the unreachable URL.
		RequestContext.getInstance().setMobileAuthService(new RemoteMobileAuthService(new RequestContext(new ConfigProperties(p))));
		try (Connection con = server.db.connect()) {
			service.createSecSignId("portal-proto-remote", server.orgId, new welroren.user.bo.IdProfile(), false, null, false, null, true, null, con);
			BaseResponse refused = new BaseResponse(0, 1);
			// The answer is a refusal with code 19, which the test reads as the ID server being
			// unreachable.
			send(2000, body(null, new AsnUtf8String("portal-proto-remote")), refused);
			assertEquals(19, refused.getResultCode());
		} finally {
			// Runs even when an assertion fails, so the replaced service does not stay in the
			// shared context for the tests that follow.
			RequestContext.getInstance().setMobileAuthService(null);
		}
	}

	/**
	 * In the logged-in portal session the user's folders are listed (his root folder, created at his
	 * login), a folder is created below his own folder, renamed and its sorting changed, then a path of folders below that, and its
	 * content shows its document, as does the
	 * document list of the whole tree below his root folder; without a session the list is refused.
	 */
	@Test
	void folderMessagesListAndCreateTheUsersFolders() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-carol");
		// Login created the root folder and named it after the user, which the description check
		// relies on.
		Folder root = rootFolder(sessionId);
		assertEquals("portal-proto-carol", root.getDescription());

		// The create-folder body holds the parent folder's ID and the new name, and the created
		// folder comes back in element 2.
		AsnSequence created = send(2013, body(sessionId, new Asn1Integer(BigInteger.valueOf(root.getId())), new AsnUtf8String("portal-proto-contracts")),
				new UpdateFolderMsg(0));
		Folder contracts = AbstractMsg.decodeFolder((AsnSequence) created.get(2));
		assertEquals("portal-proto-contracts", contracts.getDescription());
		try (Connection con = server.db.connect()) {
			// The stored folder is looked up by its parent's ID, which shows that it was created
			// below the root and not elsewhere.
			assertEquals("portal-proto-contracts", new FolderStore(null, null).findByForeignKey(root.getId(), "parentId", con).get(0).getName());
		}
		// With the new folder, the list now holds two entries: the root and the created folder.
		assertEquals(2, ((AsnSequence) send(2009, body(sessionId), new GetFoldersResultMsg(0)).get(2)).size());
		// The rename body repeats the message type 2017 as its first field, then gives the folder
		// ID and the new name. Element 3 of the answer carries the name as stored.
		AsnSequence renamed = send(2017, body(sessionId, new Asn1Integer(BigInteger.valueOf(2017)), new Asn1Integer(BigInteger.valueOf(contracts.getId())),
				new AsnUtf8String("portal-proto-deals")), new RenameFolderMsg(0));
		assertEquals("portal-proto-deals", renamed.get(3).toString());
		try (Connection con = server.db.connect()) {
			assertEquals("portal-proto-deals", new FolderStore(null, null).findById(contracts.getId(), con).getName());
		}
		// The sorting body holds the folder ID and two values, 2 and 1. Element 2 of the answer
		// must echo the 2.
		AsnSequence sorted = send(2097, body(sessionId, new Asn1Integer(BigInteger.valueOf(contracts.getId())), new Asn1Integer(BigInteger.TWO),
				new Asn1Integer(BigInteger.ONE)), new ChangeFolderSortingRequest(0));
		assertEquals(2, ((Asn1Integer) sorted.get(2)).getValue().intValue());

		try (Connection con = server.db.connect()) {
			// The document is inserted through the DAO rather than uploaded, so this test does not
			// depend on a content directory.
			SdeDocument document = new SdeDocument();
			document.setFolderId(contracts.getId());
			document.setReference("portal-proto-offer.pdf");
			document.setCreationDate(new java.util.Date());
			document.setStatusId(0L);
			new SdeDocumentDao(null, null).insert(document, con);
		}
		AsnSequence content = send(2011, body(sessionId, new Asn1Integer(BigInteger.valueOf(contracts.getId()))), new GetFolderContentResultMsg(0));
		// Element 3 of the folder content holds a sequence of lists, and its first entry is the
		// document list.
		AsnSequence documents = (AsnSequence) ((AsnSequence) content.get(3)).get(0);
		assertEquals("portal-proto-offer.pdf", AbstractMsg.decodeSdeDocument((AsnSequence) documents.get(0)).getReference());
		// The recursive list starts at the root, yet it finds the document that lies one level
		// down in the created folder. Element 3 holds the documents and element 4 the folders
		// passed through.
		AsnSequence tree = send(2073, body(sessionId, new Asn1Integer(BigInteger.valueOf(root.getId()))), new GetRecursiveDocListResultMsg(0));
		assertEquals("portal-proto-offer.pdf", AbstractMsg.decodeSdeDocument((AsnSequence) ((AsnSequence) tree.get(3)).get(0)).getReference());
		assertEquals(contracts.getId(), AbstractMsg.decodeFolder((AsnSequence) ((AsnSequence) tree.get(4)).get(0)).getId());
		// For the root, element 4 is a tagged object with tag number 0 that wraps the subfolder
		// list.
		Asn1TaggedObject subfolders = (Asn1TaggedObject) send(2011, body(sessionId, new Asn1Integer(BigInteger.valueOf(root.getId()))), new GetFolderContentResultMsg(0)).get(4);
		assertEquals(0, subfolders.getTagNumber());
		// 16 is the ASN.1 universal tag number of SEQUENCE, so the tagged content is read back as
		// a sequence of folders.
		assertEquals(contracts.getId(), AbstractMsg.decodeFolder((AsnSequence) ((AsnSequence) subfolders.getObject(16)).get(0)).getId());

		// The names are created as a path: each one becomes a folder below the previous one,
		// starting under the given parent.
		AsnSequence names = new AsnSequence(true);
		names.add(new AsnUtf8String("portal-proto-2026"));
		names.add(new AsnUtf8String("portal-proto-march"));
		// Element 2 of the answer lists the created folders, and its first entry is the top of the
		// path.
		AsnSequence hierarchy = (AsnSequence) send(2075, body(sessionId, new Asn1Integer(BigInteger.valueOf(contracts.getId())), names), new UpdateFoldersMsg(0)).get(2);
		Folder year = AbstractMsg.decodeFolder((AsnSequence) hierarchy.get(0));
		try (Connection con = server.db.connect()) {
			assertEquals("portal-proto-2026", new FolderStore(null, null).findByForeignKey(contracts.getId(), "parentId", con).get(0).getName());
			// The second name lies below the first, not beside it, which proves the names form a
			// nested path.
			assertEquals("portal-proto-march", new FolderStore(null, null).findByForeignKey(year.getId(), "parentId", con).get(0).getName());
		}

		BaseResponse refused = new BaseResponse(0, 1);
		// A session ID the server never issued gives result code 21 on a message that needs a
		// session.
		send(2009, body("portal-proto-none".getBytes(StandardCharsets.UTF_8)), refused);
		assertEquals(21, refused.getResultCode());
	}

	/**
	 * A small document uploaded into the user's folder is stored with its name and size and comes
	 * back with its content; a new version uploaded on it is listed among its versions; an unknown
	 * document is refused.
	 */
	@Test
	void smallDocumentIsUploadedAndDownloaded() throws Exception {
		// Uploaded content is written to a directory. When the settings name none, a fresh
		// temporary directory is set so that the upload has a place to go.
		if (RequestContext.getInstance().getSettings().getTransferredFilesContentDir() == null)
			RequestContext.getInstance().getSettings().set("secsignidportal.transferredfiles.contentdir",
					java.nio.file.Files.createTempDirectory("portal-proto").toString());
		byte[] sessionId = openPortalSession("portal-proto-dave");
		Folder root = rootFolder(sessionId);
		byte[] content = "portal-proto-content".getBytes(StandardCharsets.UTF_8);
		// The upload fields are the file name, its byte length, the target folder ID, an empty
		// string and the content itself; the stored size must equal the length given.
		AsnSequence uploaded = send(2053, body(sessionId, new AsnUtf8String("portal-proto-note.txt"), new Asn1Integer(BigInteger.valueOf(content.length)),
				new Asn1Integer(BigInteger.valueOf(root.getId())), new AsnUtf8String(""), new Asn1OctetString(content)), new SdeDocumentRequest(0));
		// Element 1 of the answer is the stored document, and its ID is used for the download and
		// the version.
		long documentId = AbstractMsg.decodeSdeDocument((AsnSequence) uploaded.get(1)).getId();
		try (Connection con = server.db.connect()) {
			SdeDocument stored = new SdeDocumentDao(null, null).findById(documentId, con);
			assertEquals("portal-proto-note.txt", stored.getName());
			assertEquals(content.length, stored.getSize());
		}
		// Element 1 of the download answer is the content as an octet string, and it must match
		// the uploaded bytes exactly.
		AsnSequence downloaded = send(2060, body(sessionId, new Asn1Integer(BigInteger.valueOf(documentId))), new ContentUploadMsg(0));
		assertArrayEquals(content, ((Asn1OctetString) downloaded.get(1)).getOctets());
		// The only difference from a first upload is a trailing field naming the existing
		// document, which makes the new upload a version of it.
		AsnSequence version = send(2053, body(sessionId, new AsnUtf8String("portal-proto-note-2.txt"), new Asn1Integer(BigInteger.valueOf(content.length)),
				new Asn1Integer(BigInteger.valueOf(root.getId())), new AsnUtf8String(""), new Asn1OctetString(content), new Asn1Integer(BigInteger.valueOf(documentId))),
				new SdeDocumentRequest(0));
		// The version list for the original document holds two entries, and the newly uploaded
		// version is the second.
		AsnSequence versions = (AsnSequence) send(2103, body(sessionId, new Asn1Integer(BigInteger.valueOf(documentId))), new DocumentsListMsg(0)).get(1);
		assertEquals(2, versions.size());
		assertEquals(AbstractMsg.decodeSdeDocument((AsnSequence) version.get(1)).getId(), AbstractMsg.decodeSdeDocument((AsnSequence) versions.get(1)).getId());

		BaseResponse refused = new BaseResponse(0, 1);
		// An ID 1000 above the uploaded one is not expected to exist, and asking for its content
		// is refused with code 2.
		send(2060, body(sessionId, new Asn1Integer(BigInteger.valueOf(documentId + 1000))), refused);
		assertEquals(2, refused.getResultCode());
	}

	/** A note is written on the user's document, then changed, then deleted; none goes on a document he does not hold. */
	@Test
	void noteIsWrittenChangedAndDeleted() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-erin");
		// A bare document with only a folder is enough for notes; its ID is assigned by the insert
		// and read afterwards.
		SdeDocument document = new SdeDocument();
		document.setFolderId(rootFolder(sessionId).getId());
		try (Connection con = server.db.connect()) {
			new SdeDocumentDao(null, null).insert(document, con);
		}
		// The first field is the delete flag. A new note names its document under tag 1 and
		// carries its data under tag 3, and element 2 of the answer returns the note's ID as a
		// tagged integer.
		AsnSequence written = send(2087, body(sessionId, AsnBoolean.valueOf(false), new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(document.getId())), 1, false),
				new Asn1TaggedObject(new Asn1OctetString(new byte[] { 1, 2 }), 3, false)), new NoteDetailMsg(0));
		Asn1Integer noteId = (Asn1Integer) ((Asn1TaggedObject) written.get(2)).getObject();
		// Naming the note's ID under tag 0 instead of a document under tag 1 changes the existing
		// note instead of adding one.
		send(2087, body(sessionId, AsnBoolean.valueOf(false), new Asn1TaggedObject(noteId, 0, false),
				new Asn1TaggedObject(new Asn1OctetString(new byte[] { 3 }), 3, false)), new NoteDetailMsg(0));
		try (Connection con = server.db.connect()) {
			assertArrayEquals(new byte[] { 3 }, new NoteDao(null, null).findById(noteId.getValue().longValue(), con).getData());
			// The delete flag set to true, together with the note ID, removes the note; the same
			// connection then finds no row.
			send(2087, body(sessionId, AsnBoolean.valueOf(true), new Asn1TaggedObject(noteId, 0, false)), new NoteDetailMsg(0));
			assertEquals(null, new NoteDao(null, null).findById(noteId.getValue().longValue(), con));
		}
		BaseResponse refused = new BaseResponse(0, 1);
		// A note on a document ID the user does not hold is refused with code 2.
		send(2087, body(sessionId, AsnBoolean.valueOf(false), new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(document.getId() + 1000)), 1, false)), refused);
		assertEquals(2, refused.getResultCode());
	}

	/** A delete-items body: no document flag, the items' IDs and their types (0 document, 1 message, 2 folder). */
	private static AsnSequence deleteItems(byte[] sessionId, long[] itemIds, int... types) {
		AsnSequence ids = new AsnSequence(true);
		for (long itemId : itemIds)
			ids.add(new Asn1Integer(BigInteger.valueOf(itemId)));
		AsnSequence typeSeq = new AsnSequence(true);
		for (int type : types)
			typeSeq.add(new Asn1Integer(BigInteger.valueOf(type)));
		// The leading false is the flag the helper's own comment calls the no-document flag. The
		// tests pass one type per ID, in the same order.
		return body(sessionId, AsnBoolean.valueOf(false), ids, typeSeq);
	}

	/**
	 * The user deletes a message and a folder of his, the folder with its document and that one's
	 * note; a list that names another user's document deletes nothing.
	 */
	@Test
	void itemsAreDeleted() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-tom");
		Folder root = rootFolder(sessionId);
		// The new folder lies below the root, so deleting it must not touch the root.
		Folder folder = AbstractMsg.decodeFolder((AsnSequence) send(2013, body(sessionId, new Asn1Integer(BigInteger.valueOf(root.getId())),
				new AsnUtf8String("portal-proto-old")), new UpdateFolderMsg(0)).get(2));
		SdeDocument document = new SdeDocument();
		document.setFolderId(folder.getId());
		SdeDocument kept = new SdeDocument();
		// This document lies in the root, outside the folder to be deleted, and must survive.
		kept.setFolderId(root.getId());
		welroren.mobile.portal.bo.SdeMessage message = new welroren.mobile.portal.bo.SdeMessage();
		message.setFolderId(root.getId());
		welroren.mobile.portal.bo.Note note = new welroren.mobile.portal.bo.Note();
		try (Connection con = server.db.connect()) {
			new SdeDocumentDao(null, null).insert(document, con);
			new SdeDocumentDao(null, null).insert(kept, con);
			new SdeMessageDao(null, null).insert(message, con);
			// The note's document ID is read only after the document insert has assigned it.
			note.setSdeDocumentId(document.getId());
			new NoteDao(null, null).insert(note, con);
		}
		BaseResponse refused = new BaseResponse(0, 1);
		// Opening the second session resets the shared cookie, and each later message names its
		// session in the header.
		byte[] other = openPortalSession("portal-proto-uma");
		long otherRoot = rootFolder(other).getId();
		// The list mixes the other user's own root folder with a document he does not hold. The
		// request is refused with code 2, and his root folder is still there afterwards.
		send(2015, deleteItems(other, new long[] { otherRoot, kept.getId() }, 2, 0), refused);
		assertEquals(2, refused.getResultCode());
		try (Connection con = server.db.connect()) {
			assertTrue(new FolderStore(null, null).findById(otherRoot, con) != null);
		}

		// The message and the folder are deleted in one request, and element 2 of the answer lists
		// the IDs handled, with the folder's ID at position 1.
		AsnSequence deleted = send(2015, deleteItems(sessionId, new long[] { message.getId(), folder.getId() }, 1, 2), new ItemFilterMsg(0));
		assertEquals(folder.getId(), ((Asn1Integer) ((AsnSequence) deleted.get(2)).get(1)).getValue().longValue());
		try (Connection con = server.db.connect()) {
			assertEquals(null, new SdeMessageDao(null, null).findById(message.getId(), con));
			assertEquals(null, new FolderStore(null, null).findById(folder.getId(), con));
			// The document and its note disappear with their folder even though the request named
			// only the folder.
			assertEquals(null, new SdeDocumentDao(null, null).findById(document.getId(), con));
			assertEquals(null, new NoteDao(null, null).findById(note.getId(), con));
			// The document in the root was not named and stays.
			assertTrue(new SdeDocumentDao(null, null).findById(kept.getId(), con) != null);
		}
	}

	/** A set-deleted-flag body: the item's ID, the flag, the item's type (0 document, 1 message, 2 folder). */
	private static AsnSequence deletedFlag(byte[] sessionId, long itemId, boolean deleted, int type) {
		return body(sessionId, new Asn1Integer(BigInteger.valueOf(itemId)), AsnBoolean.valueOf(deleted), new Asn1Integer(BigInteger.valueOf(type)));
	}

	/**
	 * The user flags his document, message and folder deleted: the deleted items list (trash) shows
	 * them; the document taken back out is no longer listed, its one flags row changed. Another user
	 * can flag none of them and sees none of them.
	 */
	@Test
	void deletedFlagPutsItemsInTheTrash() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-vera");
		Folder root = rootFolder(sessionId);
		Folder folder = AbstractMsg.decodeFolder((AsnSequence) send(2013, body(sessionId, new Asn1Integer(BigInteger.valueOf(root.getId())),
				new AsnUtf8String("portal-proto-trash")), new UpdateFolderMsg(0)).get(2));
		SdeDocument document = new SdeDocument();
		document.setFolderId(root.getId());
		document.setReference("portal-proto-vera");
		document.setCreationDate(new java.util.Date());
		document.setStatusId(0L);
		welroren.mobile.portal.bo.SdeMessage message = new welroren.mobile.portal.bo.SdeMessage();
		message.setFolderId(root.getId());
		message.setDescription("portal-proto-old-mail");
		// Content ID 0 and a creation date are set so the message row is complete enough to be
		// listed in the trash.
		message.setContentId(0L);
		message.setCreationDate(new java.util.Date());
		try (Connection con = server.db.connect()) {
			new SdeDocumentDao(null, null).insert(document, con);
			new SdeMessageDao(null, null).insert(message, con);
		}
		// Flag answers echo the item ID in element 2 and the flag in element 3.
		AsnSequence flagged = send(2023, deletedFlag(sessionId, document.getId(), true, 0), new SetItemFlagMsg(0));
		assertEquals(document.getId(), ((Asn1Integer) flagged.get(2)).getValue().longValue());
		assertEquals(true, ((AsnBoolean) flagged.get(3)).getValue());
		send(2023, deletedFlag(sessionId, message.getId(), true, 1), new SetItemFlagMsg(0));
		send(2023, deletedFlag(sessionId, folder.getId(), true, 2), new SetItemFlagMsg(0));
		// The trash answer lists documents in element 1, messages in element 2 and folders in
		// element 3, each with the one flagged item.
		AsnSequence trash = send(2025, body(sessionId), new SyncContentMsg(0));
		assertEquals(document.getId(), AbstractMsg.decodeSdeDocument((AsnSequence) ((AsnSequence) trash.get(1)).get(0)).getId());
		assertEquals(message.getId(), AbstractMsg.decodeSdeMessage((AsnSequence) ((AsnSequence) trash.get(2)).get(0)).getId());
		assertEquals(folder.getId(), AbstractMsg.decodeFolder((AsnSequence) ((AsnSequence) trash.get(3)).get(0)).getId());

		send(2023, deletedFlag(sessionId, document.getId(), false, 0), new SetItemFlagMsg(0));
		// After the flag is cleared, the document list in the trash is empty again.
		assertEquals(0, ((AsnSequence) send(2025, body(sessionId), new SyncContentMsg(0)).get(1)).size());
		welroren.mobile.portal.bo.DocumentFlags pattern = new welroren.mobile.portal.bo.DocumentFlags();
		pattern.setSdeDocumentId(document.getId());
		try (Connection con = server.db.connect()) {
			// Clearing the flag updates the existing flags row instead of adding a second one, so
			// exactly one row remains, holding false.
			java.util.List<welroren.mobile.portal.bo.DocumentFlags> rows = new DocumentFlagsDao(null, null).findByExample(pattern, con);
			assertEquals(1, rows.size());
			assertEquals(false, rows.get(0).getDeleted());
		}
		byte[] other = openPortalSession("portal-proto-walt");
		BaseResponse refused = new BaseResponse(0, 1);
		// Another user cannot flag the document, and is refused with code 2.
		send(2023, deletedFlag(other, document.getId(), true, 0), refused);
		assertEquals(2, refused.getResultCode());
		AsnSequence othersTrash = send(2025, body(other), new SyncContentMsg(0));
		// The other user's trash shows neither the first user's message nor his folder.
		assertEquals(0, ((AsnSequence) othersTrash.get(2)).size() + ((AsnSequence) othersTrash.get(3)).size());
	}

	/** In his session the user learns whether a SecSign ID exists, such as one he wants to share with. */
	@Test
	void secSignIdIsValidated() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-frank");
		// The answer gives existence as a boolean in element 2, and for an unknown ID element 3
		// echoes the name that was asked about.
		AsnSequence known = send(2043, body(sessionId, new AsnUtf8String("portal-proto-frank")), new ValidateSecSignIdResponse(0));
		assertEquals(true, ((AsnBoolean) known.get(2)).getValue());
		AsnSequence unknown = send(2043, body(sessionId, new AsnUtf8String("portal-proto-nobody")), new ValidateSecSignIdResponse(0));
		assertEquals(false, ((AsnBoolean) unknown.get(2)).getValue());
		assertEquals("portal-proto-nobody", unknown.get(3).toString());
	}

	/** A search by key words finds the user's folders and documents whose names hold one of them, case ignored. */
	@Test
	void searchFindsFoldersAndDocumentsByName() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-grace");
		Folder root = rootFolder(sessionId);
		// The folder name differs in case from the key word "INVOICE", so finding it proves the
		// search ignores case.
		send(2013, body(sessionId, new Asn1Integer(BigInteger.valueOf(root.getId())), new AsnUtf8String("Invoices")), new UpdateFolderMsg(0));
		SdeDocument document = new SdeDocument();
		document.setFolderId(root.getId());
		document.setName("invoice-1.pdf");
		// The root folder and this reference hold the user's name, which does not contain the key
		// word, so only the named items can match.
		document.setReference("portal-proto-grace");
		document.setCreationDate(new java.util.Date());
		document.setStatusId(0L);
		try (Connection con = server.db.connect()) {
			new SdeDocumentDao(null, null).insert(document, con);
		}
		AsnSequence keyWords = new AsnSequence(true);
		keyWords.add(new AsnUtf8String("INVOICE"));
		AsnSequence found = send(2107, body(sessionId, keyWords), new SearchResultMsg(0));
		// Element 3 of the search answer holds the folders and element 4 the documents, and
		// exactly one document must match.
		assertEquals("Invoices", AbstractMsg.decodeFolder((AsnSequence) ((AsnSequence) found.get(3)).get(0)).getDescription());
		assertEquals(document.getId(), AbstractMsg.decodeSdeDocument((AsnSequence) ((AsnSequence) found.get(4)).get(0)).getId());
		assertEquals(1, ((AsnSequence) found.get(4)).size());
	}

	/**
	 * A password-protected link is made to the user's document, its secret the password's SHA-256,
	 * then its password, retention and download permission are changed, then it is deleted; another
	 * user can delete no link to it.
	 */
	@Test
	void shareLinkIsCreatedAndDeleted() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-heidi");
		SdeDocument document = new SdeDocument();
		document.setFolderId(rootFolder(sessionId).getId());
		try (Connection con = server.db.connect()) {
			new SdeDocumentDao(null, null).insert(document, con);
		}
		// The link body holds the document ID, 0, the password and 7. Element 2 of the answer is
		// the new shared access.
		AsnSequence created = send(2029, body(sessionId, new Asn1Integer(BigInteger.valueOf(document.getId())), new Asn1Integer(BigInteger.ZERO),
				new AsnUtf8String("portal-proto-pwd"), new Asn1Integer(BigInteger.valueOf(7))), new SharedAccessMsg(0));
		welroren.mobile.portal.bo.SharedAccess access = AbstractMsg.decodeSharedAccess((AsnSequence) created.get(2));
		assertEquals(document.getId(), access.getDocumentId());
		// The stored secret must equal the SHA-256 digest of the password's UTF-8 bytes, wrapped
		// as a ByteKey, and not the password itself.
		Sha256Digest digest = new Sha256Digest();
		digest.update("portal-proto-pwd".getBytes(StandardCharsets.UTF_8));
		try (Connection con = server.db.connect()) {
			welroren.mobile.portal.bo.SharedAccess stored = new SharedAccessStore(null, null).findById(access.getId(), con);
			assertEquals(access.getShareReference(), stored.getShareReference());
			assertEquals(new ByteKey(digest.getDigestBytes()), stored.getSecret());
		}
		// The update body holds the link ID, a new password, 30 and a tagged false. Afterwards the
		// stored secret is the new password's digest, the valid-until value is 30 and export is
		// off, while read permission is unchanged.
		AsnSequence updated = send(2033, body(sessionId, new Asn1Integer(BigInteger.valueOf(access.getId())), new AsnUtf8String("portal-proto-new"),
				new Asn1Integer(BigInteger.valueOf(30)), new Asn1TaggedObject(AsnBoolean.valueOf(false), 0, false)), new UpdateSharedAccessLinkRequest(0));
		assertEquals(2033, ((Asn1Integer) updated.get(1)).getValue().intValue());
		digest = new Sha256Digest();
		digest.update("portal-proto-new".getBytes(StandardCharsets.UTF_8));
		try (Connection con = server.db.connect()) {
			welroren.mobile.portal.bo.SharedAccess stored = new SharedAccessStore(null, null).findById(access.getId(), con);
			assertEquals(new ByteKey(digest.getDigestBytes()), stored.getSecret());
			assertEquals(30, stored.getValidUntil());
			assertEquals(false, stored.getExportPermission());
			assertEquals(true, stored.getReadPermission());
		}
		BaseResponse refused = new BaseResponse(0, 1);
		// The other user's fresh session cannot delete the link, and is refused with code 2; the
		// owner's deletion that follows still finds it.
		send(2031, body(openPortalSession("portal-proto-ivan"), new Asn1Integer(BigInteger.valueOf(access.getId()))), refused);
		assertEquals(2, refused.getResultCode());
		// Element 1 of the delete answer echoes the link ID, and the row is gone afterwards.
		AsnSequence deleted = send(2031, body(sessionId, new Asn1Integer(BigInteger.valueOf(access.getId()))), new SharedAccessIdMsg(0));
		assertEquals(access.getId(), ((Asn1Integer) deleted.get(1)).getValue().longValue());
		try (Connection con = server.db.connect()) {
			assertEquals(null, new SharedAccessStore(null, null).findById(access.getId(), con));
		}
	}

	/** The user's address book: an entry is written, its note changed, listed, then deleted; others do not see it. */
	@Test
	void addressBookEntryIsWrittenListedAndDeleted() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-judy");
		send(2081, body(sessionId, new AsnUtf8String("portal-proto-kim"), new AsnUtf8String("colleague")), new AddressBookEntryMsg2(0));
		// Writing an entry for the same reference again replaces its note instead of adding a
		// second entry, so the book then holds one entry.
		AsnSequence changed = send(2081, body(sessionId, new AsnUtf8String("portal-proto-kim"), new AsnUtf8String("lawyer")), new AddressBookEntryMsg2(0));
		assertEquals("lawyer", AbstractMsg.decodeAddressBookEntry((AsnSequence) changed.get(2)).getNote());
		AsnSequence book = (AsnSequence) send(2079, body(sessionId), new AddressBookMsg(0)).get(1);
		assertEquals(1, book.size());
		assertEquals("portal-proto-kim", AbstractMsg.decodeAddressBookEntry((AsnSequence) book.get(0)).getReference());
		// Another user's address book is empty, so entries stay with their owner.
		assertEquals(0, ((AsnSequence) send(2079, body(openPortalSession("portal-proto-leo")), new AddressBookMsg(0)).get(1)).size());

		// Element 1 of the delete answer echoes the deleted reference, and the book is empty after
		// it.
		assertEquals("portal-proto-kim", send(2083, body(sessionId, new AsnUtf8String("portal-proto-kim")), new AddressBookEntryMsg(0)).get(1).toString());
		assertEquals(0, ((AsnSequence) send(2079, body(sessionId), new AddressBookMsg(0)).get(1)).size());
		BaseResponse refused = new BaseResponse(0, 1);
		// Deleting the same entry a second time is refused with code 2.
		send(2083, body(sessionId, new AsnUtf8String("portal-proto-kim")), refused);
		assertEquals(2, refused.getResultCode());
	}

	/**
	 * The user grants another SecSign ID access to his folder, changes its permissions, then takes it
	 * back; his folders that others have access to (donored) are listed while the access stands, and
	 * the other lists the folder among those shared with him, among his accepted ones once he accepts.
	 */
	@Test
	void folderAccessIsGrantedChangedAndRemoved() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-mia");
		long folderId = rootFolder(sessionId).getId();
		// Granting the same user twice, first without and then with the last permission, must
		// leave a single access row holding the later value.
		for (boolean canDelete : new boolean[] { false, true }) {
			AsnSequence granted = send(2037, body(sessionId, new Asn1Integer(BigInteger.valueOf(folderId)), new AsnUtf8String("portal-proto-ned"),
					new Asn1Integer(BigInteger.ZERO), AsnBoolean.valueOf(true), AsnBoolean.valueOf(true), AsnBoolean.valueOf(canDelete)), new FolderAccessMsg(0));
			assertEquals("portal-proto-ned", granted.get(2).toString());
		}
		// A tagged true under tag 0 narrows the list to the user's folders that others have access
		// to; without it, element 1 lists his folders as a whole.
		AsnSequence donored = (AsnSequence) send(2047, body(sessionId, new Asn1TaggedObject(AsnBoolean.valueOf(true), 0, true)), new FoldersMsg(0)).get(1);
		assertEquals(folderId, AbstractMsg.decodeFolder((AsnSequence) donored.get(0)).getId());
		byte[] nedSession = openPortalSession("portal-proto-ned");
		// The same tagged flag on the shared-folder list asks only for accepted folders. Before
		// acceptance it finds none, and without the flag it finds the one folder.
		Asn1TaggedObject acceptedOnly = new Asn1TaggedObject(AsnBoolean.valueOf(true), 0, true);
		assertEquals(0, ((AsnSequence) send(2095, body(nedSession, acceptedOnly), new FolderListMsg(0)).get(1)).size());
		assertEquals(1, ((AsnSequence) send(2095, body(nedSession), new FolderListMsg(0)).get(1)).size());
		// Accepting the invitation names the folder ID and 0, after which the folder appears among
		// the accepted ones.
		send(2035, body(nedSession, new Asn1Integer(BigInteger.valueOf(folderId)), new Asn1Integer(BigInteger.ZERO)), new AcceptFolderAccessInvitationRequest(0));
		AsnSequence accepted = (AsnSequence) send(2095, body(nedSession, acceptedOnly), new FolderListMsg(0)).get(1);
		assertEquals(folderId, AbstractMsg.decodeFolder((AsnSequence) accepted.get(0)).getId());
		welroren.mobile.portal.bo.FolderAccess pattern = new welroren.mobile.portal.bo.FolderAccess();
		pattern.setFolderId(folderId);
		try (Connection con = server.db.connect()) {
			java.util.List<welroren.mobile.portal.bo.FolderAccess> accesses = new FolderAccessStore(null, null).findByExample(pattern, con);
			// Exactly one access row exists for the folder, so the second grant changed the first
			// instead of adding another.
			assertEquals(1, accesses.size());
			assertEquals("portal-proto-ned", accesses.get(0).getExternalUserId());
			assertEquals(true, accesses.get(0).getChangePermission());
			assertEquals(true, accesses.get(0).getRemovePermission());
		}
		// Element 2 of the remove answer echoes the user whose access was removed, and no access
		// row remains afterwards.
		AsnSequence removed = send(2039, body(sessionId, new Asn1Integer(BigInteger.valueOf(folderId)), new AsnUtf8String("portal-proto-ned"), new Asn1Integer(BigInteger.ZERO)),
				new FolderAccessRemoveMsg(0));
		assertEquals("portal-proto-ned", removed.get(2).toString());
		try (Connection con = server.db.connect()) {
			assertEquals(0, new FolderAccessStore(null, null).findByExample(pattern, con).size());
		}
		assertEquals(0, ((AsnSequence) send(2047, body(sessionId, new Asn1TaggedObject(AsnBoolean.valueOf(true), 0, true)), new FoldersMsg(0)).get(1)).size());
		// Once the access is gone, the narrowed list is empty, but the unfiltered list still holds
		// the owner's root folder.
		assertEquals(1, ((AsnSequence) send(2047, body(sessionId), new FoldersMsg(0)).get(1)).size());
		BaseResponse refused = new BaseResponse(0, 1);
		// Removing an access that no longer exists is refused with code 2.
		send(2039, body(sessionId, new Asn1Integer(BigInteger.valueOf(folderId)), new AsnUtf8String("portal-proto-ned"), new Asn1Integer(BigInteger.ZERO)), refused);
		assertEquals(2, refused.getResultCode());
	}

	/** A message in the user's folder comes back with its subject (description) and text; another user's session gets none. */
	@Test
	void messageIsFetched() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-olga");
		welroren.mobile.portal.bo.SdeMessage message = new welroren.mobile.portal.bo.SdeMessage();
		message.setFolderId(rootFolder(sessionId).getId());
		message.setDescription("portal-proto-subject");
		message.setText("portal-proto-text");
		// The two bytes must come back unchanged, which checks that binary content travels apart
		// from the text.
		message.setBinaryContent(new byte[] { (byte) 0xFF, 0x00 });
		message.setContentId(0L);
		message.setCreationDate(new java.util.Date());
		try (Connection con = server.db.connect()) {
			new SdeMessageDao(null, null).insert(message, con);
		}
		// Element 2 of the answer holds the message with its description, text and binary content.
		AsnSequence fetched = send(2045, body(sessionId, new Asn1Integer(BigInteger.valueOf(message.getId()))), new GetMessageResultMsg(0));
		welroren.mobile.portal.bo.SdeMessage answer = AbstractMsg.decodeSdeMessage((AsnSequence) fetched.get(2));
		assertEquals("portal-proto-subject", answer.getDescription());
		assertEquals("portal-proto-text", answer.getText());
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x00 }, answer.getBinaryContent());
		BaseResponse refused = new BaseResponse(0, 1);
		// A fresh session of another user asking for the same message ID is refused with code 2.
		send(2045, body(openPortalSession("portal-proto-pete"), new Asn1Integer(BigInteger.valueOf(message.getId()))), refused);
		assertEquals(2, refused.getResultCode());
	}

	/** A draft body: its recipients, subject and text, no documents, no message, the draft's ID (0 for a new one). */
	private static AsnSequence draft(byte[] sessionId, String subject, long draftId, String... recipients) {
		AsnSequence to = new AsnSequence(true);
		for (String recipient : recipients)
			to.add(new AsnUtf8String(recipient));
		// The fields are the recipient sequence, the subject, a fixed text, an empty document
		// sequence, 0 and the draft's ID.
		return body(sessionId, to, new AsnUtf8String(subject), new AsnUtf8String("portal-proto-text"), new AsnSequence(true),
				new Asn1Integer(BigInteger.ZERO), new Asn1Integer(BigInteger.valueOf(draftId)));
	}

	/** A draft is stored, listed, changed, fetched and deleted; another user gets none of it. */
	@Test
	void draftIsStoredChangedAndDeleted() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-quinn");
		// Storing with draft ID 0 creates a draft, and element 2 of the answer gives its new ID
		// for later changes.
		long draftId = ((Asn1Integer) send(2069, draft(sessionId, "portal-proto-offer", 0, "portal-proto-a", "portal-proto-b"), new DraftIdMsg(0)).get(2)).getValue().longValue();
		AsnSequence drafts = (AsnSequence) send(2065, body(sessionId), new GetDraftListResultMsg(0)).get(2);
		assertEquals(1, drafts.size());
		welroren.mobile.portal.bo.MessageDraft listed = AbstractMsg.decodeMessageDraft((AsnSequence) drafts.get(0));
		assertEquals("portal-proto-offer", listed.getDescription());
		assertEquals(2, listed.getReceivers().length);

		// Storing again under the same ID replaces the subject and cuts the recipients to one.
		send(2069, draft(sessionId, "portal-proto-order", draftId, "portal-proto-b"), new DraftIdMsg(0));
		// The draft body has no field for binary content, so the test writes it with plain SQL to
		// check that the fetch returns it.
		try (Connection con = server.db.connect(); java.sql.PreparedStatement binary = con.prepareStatement("UPDATE MessageDraft SET binaryContent = ? WHERE MessageDraftId = ?")) {
			binary.setBytes(1, new byte[] { (byte) 0xFF, 0x00 });
			binary.setLong(2, draftId);
			binary.executeUpdate();
		}
		// Element 2 of the fetch answer is the draft, carrying the changed subject, the kept text,
		// the bytes written by SQL and one recipient.
		AsnSequence fetched = send(2067, body(sessionId, new Asn1Integer(BigInteger.valueOf(draftId))), new StoreDraftMsg(0));
		welroren.mobile.portal.bo.MessageDraft changed = AbstractMsg.decodeMessageDraft((AsnSequence) fetched.get(2));
		assertEquals("portal-proto-order", changed.getDescription());
		assertEquals("portal-proto-text", changed.getText());
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x00 }, changed.getBinaryContent());
		assertEquals("portal-proto-b", changed.getReceivers()[0].getAddress());
		assertEquals(1, changed.getReceivers().length);

		BaseResponse refused = new BaseResponse(0, 1);
		// Another user's session cannot fetch the draft, and is refused with code 2.
		send(2067, body(openPortalSession("portal-proto-rita"), new Asn1Integer(BigInteger.valueOf(draftId))), refused);
		assertEquals(2, refused.getResultCode());
		send(2071, body(sessionId, new Asn1Integer(BigInteger.valueOf(draftId))), new DraftRequestMsg(0));
		// After the delete, the draft list in element 2 is empty.
		assertEquals(0, ((AsnSequence) send(2065, body(sessionId), new GetDraftListResultMsg(0)).get(2)).size());
	}

	/**
	 * The user asks for the mail that confirms his e-mail address: it goes out with the confirmation
	 * link; an address that is not his is refused.
	 */
	@Test
	void confirmationMailIsSent() throws Exception {
		// A list that fills as the server sends mail; the loop below polls it because sending
		// happens after the answer.
		java.util.List<String> mails = server.mails();
		// Hands the service's e-mail validation tickets to the portal before the confirmation
		// request.
		portal.setEmailValidationTickets(service.getEmailValidationTickets());
		try (Connection con = server.db.connect()) {
			// When the organisation has no mail patterns of type 1, a mail group is created and
			// the default English patterns are loaded into it, so that a confirmation mail can be
			// built.
			if (new EMailPatternManager(null, null).getEmailPatternsByType(1, server.orgId, con).isEmpty()) {
				welroren.bo.EMailGroup group = new welroren.bo.EMailGroup();
				group.setOrgId(server.orgId);
				group.setGroupType(2L);
				group.setName("portal-proto-mails");
				group.setShortName("portal-proto-mails");
				new EMailGroupManager(null, null).insert(group, con);
				new EMailPatternManager(null, null).insertAll(DefaultEMailGroup.loadEmailPatterns(1, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
			}
		}
		welroren.user.bo.IdProfile profile = new welroren.user.bo.IdProfile();
		// The address is stored in the profile at registration, so the confirmation request for it
		// counts as the user's own.
		profile.setEmailAddress("portal-proto-sam@example.org");
		byte[] sessionId = openPortalSession("portal-proto-sam", profile);
		BaseResponse refused = new BaseResponse(0, 1);
		// An address other than the profile's is refused with code 2, and no mail is expected for
		// it.
		send(2091, body(sessionId, new AsnUtf8String("portal-proto-other@example.org")), refused);
		assertEquals(2, refused.getResultCode());
		assertEquals(2091, ((Asn1Integer) send(2091, body(sessionId, new AsnUtf8String("portal-proto-sam@example.org")), new AckMsg2(0)).get(1)).getValue().intValue());
		// Waits at most 100 rounds of 50 ms, about 5 seconds, for a mail that starts with the
		// user's address.
		for (int i = 0; i < 100 && mails.stream().noneMatch(m -> m.startsWith("portal-proto-sam@example.org")); i++)
			Thread.sleep(50);
		// Removing "=" followed by a line break undoes quoted-printable soft line breaks, so the
		// confirmation link path can be found even where the mail wrapped it.
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("portal-proto-sam@example.org") && m.replaceAll("=\r?\n", "").contains("/rest/v1/Ticket/EmailConfirmation/V/")), mails.toString());
	}

	/** The user's details from the portal's profile dialog give his profile its e-mail address and company. */
	@Test
	void secSignIdDetailsFillTheProfile() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-pia");
		UserProfile detail = new UserProfile();
		// An empty title is set so the profile encodes with that field present.
		detail.setTitle("");
		detail.setEmail("portal-proto-pia@example.org");
		detail.setFirmName("Portal Proto Ltd");
		// The details travel as an encoded user profile, and the stored profile then holds the
		// e-mail address and, as company name, the firm name.
		send(2089, body(sessionId, AbstractMsg.encodeUserProfile(detail)), new SecSignIdDetailsMsg(0));
		welroren.user.bo.IdProfile pattern = new welroren.user.bo.IdProfile();
		pattern.setSecSignId("portal-proto-pia");
		try (Connection con = server.db.connect()) {
			welroren.user.bo.IdProfile profile = new IdProfileDao(null, null).findFirst(pattern, con);
			assertEquals("portal-proto-pia@example.org", profile.getEmailAddress());
			assertEquals("Portal Proto Ltd", profile.getCompanyName());
		}
	}

	/** The user's encryption certificate is stored and then found for his SecSign ID; an ID without one is named apart. */
	@Test
	void encryptionCertificateIsSetAndFound() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-eve");
		// A test key pair supplies a certificate for the user, which is stored as its DER bytes.
		byte[] certificate = new PkiTestKeys("CN=portal-proto-eve").certificate.getEncoded();
		send(2111, body(sessionId, new Asn1OctetString(certificate)), new SetEncryptionCertificateResultMsg(0));
		AsnSequence ids = new AsnSequence(true);
		ids.add(new AsnUtf8String("portal-proto-eve"));
		ids.add(new AsnUtf8String("portal-proto-nobody"));
		// The override replaces the class's parse with one that only returns the body's size, and
		// the test reads the fields from the returned sequence instead.
		AsnSequence found = send(2109, body(sessionId, ids), new GetEncryptionCertificatesResultMsg(0) {
			@Override
			public int parse(AsnSequence seq) {
				return seq.size();
			}
		});
		// Element 2 lists the IDs that have certificates, element 3 their entries, whose element 6
		// holds the certificate bytes, and element 4 the IDs without one.
		assertEquals("portal-proto-eve", ((AsnSequence) found.get(2)).get(0).toString());
		assertArrayEquals(certificate, ((Asn1OctetString) ((AsnSequence) ((AsnSequence) found.get(3)).get(0)).get(6)).getOctets());
		assertEquals("portal-proto-nobody", ((AsnSequence) found.get(4)).get(0).toString());
	}

	/** The user's quota is answered: no store holds limits, so it names none. */
	@Test
	void quotaIsAnswered() throws Exception {
		// Element 2 of the quota answer holds the user's limits, and an available quota of 0 is
		// expected.
		QuotaInfo quota = AbstractMsg.decodeUserLimits((AsnSequence) send(2077, body(openPortalSession("portal-proto-quota")), new GetQuotaResultMsg(0)).get(2));
		assertEquals(0, quota.getAvailableQuota());
	}

	/** A search for a part of a name lists the SecSign IDs that hold it. */
	@Test
	void secSignIdsAreFoundByAPartOfTheirName() throws Exception {
		byte[] sessionId = openPortalSession("portal-proto-find-me");
		AsnSequence texts = new AsnSequence(true);
		// Part of the name is enough. Exactly one entry must match, and its title carries the full
		// ID.
		texts.add(new AsnUtf8String("proto-find"));
		AsnSequence entries = (AsnSequence) send(2085, body(sessionId, texts), new EntryListMsg(0)).get(1);
		assertEquals(1, entries.size());
		assertEquals("portal-proto-find-me", AbstractMsg.decodeUserProfile((AsnSequence) entries.get(0)).getTitle());
	}

	/** A message sent to a SecSign ID lies in its root folder with its subject and text; one to an unknown ID is refused. */
	@Test
	void messageIsSent() throws Exception {
		// The receiver logs in first, because his root folder, where the message is to lie, is
		// created at login.
		byte[] receiverSession = openPortalSession("portal-proto-receiver");
		byte[] sessionId = openPortalSession("portal-proto-sender");
		AsnSequence to = new AsnSequence(true);
		to.add(new AsnUtf8String("portal-proto-receiver"));
		// The fields are the recipients, subject, text, an empty document sequence and three
		// zeros. Element 1 of the answer echoes type 2049.
		AsnSequence message = body(sessionId, to, new AsnUtf8String("portal-proto-hello"), new AsnUtf8String("portal-proto-text"), new AsnSequence(true),
				new Asn1Integer(BigInteger.ZERO), new Asn1Integer(BigInteger.ZERO), new Asn1Integer(BigInteger.ZERO));
		assertEquals(2049, ((Asn1Integer) send(2049, message, new ConfirmMsg(0)).get(1)).getValue().intValue());
		AsnSequence content = send(2011, body(receiverSession, new Asn1Integer(BigInteger.valueOf(rootFolder(receiverSession).getId()))), new GetFolderContentResultMsg(0));
		// In the folder content, the second entry of element 3 is the message list, beside the
		// document list at position 0.
		AsnSequence messages = (AsnSequence) ((AsnSequence) content.get(3)).get(1);
		welroren.mobile.portal.bo.SdeMessage received = AbstractMsg.decodeSdeMessage((AsnSequence) messages.get(0));
		assertEquals("portal-proto-hello", received.getDescription());
		assertEquals("portal-proto-text", received.getText());

		// The same body is reused with only the first recipient replaced, so the refusal with code
		// 2 is due to the unknown ID alone.
		to.set(new AsnUtf8String("portal-proto-nobody"), 0);
		BaseResponse refused = new BaseResponse(0, 1);
		send(2049, message, refused);
		assertEquals(2, refused.getResultCode());
	}

	/**
	 * An object is uploaded in parts under the key the server gives and completed; its parts come
	 * back by number; another user's session gets none of them.
	 */
	@Test
	void objectIsUploadedAndDownloadedInParts() throws Exception {
		if (RequestContext.getInstance().getSettings().getTransferredFilesContentDir() == null)
			RequestContext.getInstance().getSettings().set("secsignidportal.transferredfiles.contentdir",
					java.nio.file.Files.createTempDirectory("portal-proto").toString());
		byte[] sessionId = openPortalSession("portal-proto-uploader");
		// An empty key with true asks the server for a new upload key, which element 1 of the
		// answer returns.
		String key = send(2056, body(sessionId, new AsnUtf8String(""), AsnBoolean.valueOf(true)), new UploadObjectRequest(0)).get(1).toString();
		// Parts 1 and 2 are sent under the key, and each answer echoes type 2062.
		for (int part = 1; part <= 2; part++)
			assertEquals(2062, ((Asn1Integer) send(2062, body(sessionId, new AsnUtf8String(key), new Asn1Integer(BigInteger.valueOf(part)),
					new Asn1OctetString(("portal-proto-part-" + part).getBytes(StandardCharsets.UTF_8))), new ConfirmMsg(0)).get(1)).getValue().intValue());
		// Completing the upload answers with the same key in element 2.
		assertEquals(key, send(2063, body(sessionId, new AsnUtf8String(key)), new ObjectKeyMsg(0)).get(2).toString());
		// The same message with the key and false is sent after completion; its answer only needs
		// to have the expected reply type.
		send(2056, body(sessionId, new AsnUtf8String(key), AsnBoolean.valueOf(false)), new UploadObjectRequest(0));
		// Asking for part 2 by its number returns exactly the bytes sent as part 2.
		AsnSequence chunk = send(2101, body(sessionId, new AsnUtf8String(key), new Asn1Integer(BigInteger.TWO)), new ContentChunkMsg(0));
		assertArrayEquals("portal-proto-part-2".getBytes(StandardCharsets.UTF_8), ((Asn1OctetString) chunk.get(1)).getOctets());

		BaseResponse refused = new BaseResponse(0, 1);
		// A fresh session of another user asking for the same key and part is refused with code 2.
		send(2101, body(openPortalSession("portal-proto-other-user"), new AsnUtf8String(key), new Asn1Integer(BigInteger.TWO)), refused);
		assertEquals(2, refused.getResultCode());
	}
}
