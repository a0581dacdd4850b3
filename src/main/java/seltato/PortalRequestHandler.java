/*
 * Reads the portal client's messages from a request body and writes one reply per message to the
 * output buffer that PortalHandler sends back. createMessage picks the message class by its tag
 * and parses it; handleMessage switches on the parsed message's tag and answers it. Except for the
 * authentication and session check messages, each handled message first resolves the logged-in
 * portal session from its header, then checks that the folder, document, message, draft, link or
 * object it names belongs to that session's login identifier. Only then does it read or write the
 * database over the shared connection and the content directory on disk. A caught failure rolls
 * back the connection's work and is answered with a result code instead of a reply.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocumentFlags;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;

/**
 * The portal client's messages on a portal connection, sent as the app sends its own (a POST of
 * gzipped DER, application/gzip;secsignmobile=v1): each message is read with its portal message
 * class by its type and answered with the portal reply. The authentication session messages work
 * in the connection's session of its cookie; once the app has confirmed the authentication, the
 * session is logged in and its ID is the portal desktop session ID that the later messages carry in
 * their header.
 */
public class PortalRequestHandler extends SocketSession
{
    /** The certificate type of encryption certificates (as AttributeCertPanel stores them). */
    private static final int ENCRYPTION_CERTIFICATE = 2;

    /**
     * The HTTP handler of the portal request; every session lookup, the creation of authentication
     * sessions, the org ID and the SecSign ID existence check go through it.
     */
    private final PortalHandler web;
    /**
     * The request's connection, shared by every DAO call here and rolled back through the context
     * when a message fails; it is not closed in this class.
     */
    private final Connection con;

    public PortalRequestHandler(PortalHandler web, Connection con, InputStream input, OutputStream output)
    {
        // The first two constructor arguments are left null; messages are read only from input and
        // replies are written only to output.
        super(null, null, input, output);
        this.web = web;
        this.con = con;
    }

    /** A request's type is the one just below its reply's type. */
    @Override
    public ProtocolElement createMessage(int id, int version, AsnSequence seq) throws ParseException
    {
        // Chosen by tag first and parsed afterwards, so the class alone decides how the DER
        // sequence is read.
        AbstractMsg msg;
        // Each request tag maps to exactly one message class; a tag without a case ends reading
        // with a ParseException before anything is parsed.
        switch (id) {
        case 2000:
            msg = new RequestAuthSessionMsg(id, version);
            break;
        case 2002:
            msg = new GetAuthSessionStateMsg(id, version);
            break;
        case 2004:
            msg = new RequestApplicationAuthSessionMsg(id, version);
            break;
        case 2006:
            msg = new CancelAuthSessionMsg(id, version);
            break;
        case 2009:
            msg = new GetFoldersMsg(id, version);
            break;
        case 2011:
            msg = new GetFolderContentMsg(id, version);
            break;
        case 2013:
            msg = new CreateFolderMsg(id, version);
            break;
        case 2015:
            msg = new DeleteItemMsg(id, version);
            break;
        case 2023:
            msg = new SetDeletedFlagMsg(id, version);
            break;
        case 2025:
            msg = new GetDeletedItemsMsg(id, version);
            break;
        case 2029:
            msg = new CreateSharedAccessLinkMsg(id, version);
            break;
        case 2031:
            msg = new DeleteSharedAccessLinkMsg(id, version);
            break;
        case 2033:
            msg = new UpdateSharedAccessLinkMsg(id, version);
            break;
        case 2037:
            msg = new CreateUpdateFolderAccessMsg(id, version);
            break;
        case 2039:
            msg = new DeleteFolderAccessMsg(id, version);
            break;
        // Unlike the others, this class gets only the tag and, per its comment, then carries its
        // reply's type, which is why handleMessage matches 2018 for a rename rather than 2017.
        case 2017:
            // read by its reply's class, whose type it then carries
            msg = new RenameFolderMsg(id);
            break;
        case 2035:
            msg = new AcceptFolderAccessInvitationMsg(id, version);
            break;
        case 2041:
            // Read the same way as the rename request, so handleMessage sees it under 2042.
            msg = new AckMsg(id);
            break;
        case 2051:
            // Read the same way, so handleMessage sees it under 2052.
            msg = new PlainAckMsg(id);
            break;
        case 2043:
            msg = new ValidateSecSignIdMsg(id, version);
            break;
        case 2045:
            msg = new GetMessageMsg(id, version);
            break;
        case 2047:
            msg = new GetDonoredFoldersMsg(id, version);
            break;
        case 2053:
            msg = new UploadSmallDocMsg(id, version);
            break;
        case 2060:
            msg = new DownloadSmallDocMsg(id, version);
            break;
        case 2065:
            msg = new GetDraftListMsg(id, version);
            break;
        case 2067:
            msg = new GetDraftMsg(id, version);
            break;
        case 2069:
            msg = new StoreUpdateDraftMsg(id, version);
            break;
        case 2071:
            msg = new DeleteDraftMsg(id, version);
            break;
        case 2073:
            msg = new GetRecursiveDocListMsg(id, version);
            break;
        case 2075:
            msg = new CreateFolderHierarchyMsg(id, version);
            break;
        case 2079:
            msg = new GetAddressBookMsg(id, version);
            break;
        case 2081:
            msg = new CreateAddressBookEntryMsg(id, version);
            break;
        case 2083:
            msg = new DeleteAddressBookEntryMsg(id, version);
            break;
        case 2087:
            msg = new CreateUpdateDeleteNoteMsg(id, version);
            break;
        case 2089:
            msg = new UpdateSecSignIdDetailsMsg(id, version);
            break;
        case 2091:
            msg = new SendConfirmEmailMsg(id, version);
            break;
        case 2095:
            msg = new GetAcceptedFoldersMsg(id, version);
            break;
        case 2097:
            msg = new ChangeFolderSortingMsg(id, version);
            break;
        case 2099:
            msg = new CheckSessionMsg(id, version);
            break;
        case 2103:
            msg = new GetDocumentVersionsMsg(id, version);
            break;
        case 2107:
            msg = new SearchMsg(id, version);
            break;
        case 2109:
            msg = new GetEncryptionCertificatesMsg(id, version);
            break;
        case 2111:
            msg = new SetEncryptionCertificateMsg(id, version);
            break;
        case 2077:
            msg = new GetQuotaMsg(id, version);
            break;
        case 2085:
            msg = new FindSecSignIdLikeMatchMsg(id, version);
            break;
        case 2049:
            msg = new SendMessageMsg(id, version);
            break;
        case 2056:
            msg = new UploadObjectMsg(id, version);
            break;
        case 2062:
            msg = new UploadPartMsg(id, version);
            break;
        case 2063:
            msg = new CompleteUploadMsg(id, version);
            break;
        case 2101:
            msg = new DownloadPartMsg(id, version);
            break;
        default:
            // The error offset is 0 because the tag, not a position in the input, is what failed.
            throw new ParseException("Unknown portal message type " + id, 0);
        }
        // Fills the chosen message from the sequence; a malformed body throws ParseException here,
        // after the class was chosen.
        msg.parseAll(seq);
        return msg;
    }

    /**
     * Answers the message (the reply names the request by its type), or, its work rolled back, with
     * the error's result code.
     */
    @Override
    public boolean handleMessage(ProtocolElement element) throws ServiceException
    {
        // Safe to cast since createMessage builds only AbstractMsg subclasses.
        AbstractMsg msg = (AbstractMsg) element;
        // The parsed tag, not the wire tag, selects the case: for the rename and the two
        // acknowledgements it is one above the request's tag.
        int id = msg.getTag();
        Log.debug("Received the portal message " + msg.getMessageName() + " (" + id + ").");
        // Only the exception types caught below turn into result codes; anything else leaves this
        // method uncaught.
        try {
            switch (id) {
            case 2000:
            case 2004: {
                // 2004 is the request of a registered portal API application, 2000 the plain one;
                // both share the code below.
                boolean app = id == 2004;
                String userId = app ? ((RequestApplicationAuthSessionMsg) msg).getUserId() : ((RequestAuthSessionMsg) msg).getUserId();
                // The plain request names a fixed service for the authentication session; the
                // application request names the application.
                String serviceName = app ? ((RequestApplicationAuthSessionMsg) msg).getApplicationName() : "SecSign ID Server";
                // An unknown application ID is refused with code 2 before any authentication
                // session exists, so nothing is created for it.
                if (app && new PortalApiAppDao(getContext(), null).findByApplicationId(((RequestApplicationAuthSessionMsg) msg).getApplicationId(), con) == null)
                    throw new ServiceException(2, "There is no portal API application '" + ((RequestApplicationAuthSessionMsg) msg).getApplicationId() + "'.");
                SessionData authSession = web.createAuthSession(userId, serviceName, "", null, null, true, true, false, null, 0, null, null, con);
                // The web handler's session for this user is looked up or created and given the
                // new authentication session; the later state and cancel messages compare against
                // exactly this session's authentication session ID.
                web.getOrCreateSession(null, userId, 4, true).setAuthSession(authSession);
                AuthSessionResponse response = new AuthSessionResponse(id);
                // The reply carries the ID that the client must send back in its state and cancel
                // messages, together with the expiry and pass icons of the same session.
                response.setAuthSessionId(authSession.getId());
                response.setExpirationDate(authSession.getExpiration());
                response.setPassIcons(authSession.getPassIcons());
                sendResponse(response);
                break;
            }
            case 2002:
            case 2006: {
                // The connection's own session, not one named in the message header, since the
                // client holds no portal desktop session ID yet.
                AbstractServerSession session = web.getSession();
                long authSessionId = id == 2002 ? ((GetAuthSessionStateMsg) msg).getAuthSessionId() : ((CancelAuthSessionMsg) msg).getAuthSessionId();
                // A missing session and a mismatching ID both give code 22; e.g. a state request
                // for 17 while the session holds 16 is refused.
                if (session == null || session.getAuthSessionId() != authSessionId)
                    throw new ServiceException(22, "The authentication session " + authSessionId + " is not the one of this connection's session.");
                if (id == 2006) {
                    // A cancel is passed to the web handler and answered with a cancel reply
                    // carrying the request's version; no state is read.
                    web.processAuthCancelRequest(session, con);
                    sendResponse(new CancelAuthSessionRequest(msg.getVersionNumber()));
                    break;
                }
                Map<String, Object> state = web.processAuthStateRequest(session, con);
                AuthSessionStateMsg response = new AuthSessionStateMsg(msg.getVersionNumber());
                // Copies the state value from the map under the key authsessionstate; the equals
                // test below also copes with the key being absent.
                response.setAuthSessionState((Integer) state.get("authsessionstate"));
                // Only state 3 turns the session into a logged-in portal session; the
                // isAuthenticated test keeps repeated state polls after that from logging in
                // again.
                if (Integer.valueOf(3).equals(state.get("authsessionstate"))) {
                    if (!session.isAuthenticated())
                        session.login(con);
                    response.setSecSignIdUserName(session.getLoginIdentifier());
                    // The session ID is sent as UTF-8 bytes, which findPortalSession decodes with
                    // the same charset when later messages carry it in their header.
                    response.setPortalDesktopSessionId(session.getSessionId().getBytes(StandardCharsets.UTF_8));
                }
                sendResponse(response);
                break;
            }
            case 2099: {
                CheckSessionResponse response = new CheckSessionResponse(msg.getVersionNumber());
                // The only session-bound message that needs no session: an unknown, logged-out or
                // inactive ID answers false instead of code 21.
                response.setSessionValid(findPortalSession(((CheckSessionMsg) msg).getPortalDesktopSessionId()) != null);
                sendResponse(response);
                break;
            }
            case 2009: {
                // Folders belong to a user through their reference holding his login identifier,
                // so this pattern finds all his folders at any depth.
                Folder pattern = new Folder();
                pattern.setReference(portalSession(msg).getLoginIdentifier());
                GetFoldersResultMsg response = new GetFoldersResultMsg(id);
                for (Folder folder : new FolderStore(getContext(), null).findByExample(pattern, con))
                    response.addFolder(folder);
                sendResponse(response);
                break;
            }
            case 2011: {
                // The ownership check runs before any content is read; the listing then covers
                // only the folder's direct documents, messages and subfolders.
                long folderId = ownFolder(portalSession(msg), ((GetFolderContentMsg) msg).getFolderId()).getId();
                GetFolderContentResultMsg response = new GetFolderContentResultMsg(id);
                response.setFolderId(folderId);
                for (SdeDocument document : new SdeDocumentDao(getContext(), null).findByForeignKey(folderId, "folderId", con))
                    response.addDocument(document);
                for (SdeMessage message : new SdeMessageDao(getContext(), null).findByForeignKey(folderId, "folderId", con))
                    response.addMessage(message);
                for (Folder folder : new FolderStore(getContext(), null).findByForeignKey(folderId, "parentId", con))
                    response.addFolder(folder);
                sendResponse(response);
                break;
            }
            case 2013: {
                CreateFolderMsg request = (CreateFolderMsg) msg;
                UpdateFolderMsg response = new UpdateFolderMsg(id);
                // The parent must be the user's own folder; createFolder copies its reference so
                // the new folder belongs to the same user.
                response.setFolder(createFolder(ownFolder(portalSession(msg), request.getParentFolderId()), request.getFolderName()));
                sendResponse(response);
                break;
            }
            case 2018: { // the rename request 2017
                RenameFolderMsg request = (RenameFolderMsg) msg;
                Folder folder = ownFolder(portalSession(msg), request.getFolderId());
                // Name and description are both set to the new name, as createFolder does for new
                // folders.
                folder.setName(request.getNewName());
                folder.setDescription(request.getNewName());
                new FolderStore(getContext(), null).update(folder, con);
                // The reply is built from 2017, the same way the request was read.
                RenameFolderMsg response = new RenameFolderMsg(2017);
                response.setFolderId(folder.getId());
                response.setNewName(request.getNewName());
                sendResponse(response);
                break;
            }
            case 2097: {
                ChangeFolderSortingMsg request = (ChangeFolderSortingMsg) msg;
                ChangeFolderSortingRequest response = new ChangeFolderSortingRequest(msg.getVersionNumber());
                // Checks ownership and echoes the sort settings; nothing is stored.
                response.setFolderId(ownFolder(portalSession(msg), request.getFolderId()).getId());
                response.setSortType(request.getSortType());
                response.setSortOrderType(request.getSortOrderType());
                sendResponse(response);
                break;
            }
            case 2042:
                // the acknowledgements 2041 and 2051, read by their replies' classes
                sendResponse(new AckMsg(2041));
                break;
            case 2052:
                sendResponse(new PlainAckMsg(2051));
                break;
            case 2075: {
                CreateFolderHierarchyMsg request = (CreateFolderHierarchyMsg) msg;
                // The list starts with the checked parent so that each new name nests under the
                // folder created just before it.
                List<Folder> folders = new ArrayList<>(List.of(ownFolder(portalSession(msg), request.getParentFolderId())));
                for (String name : request.getFolderSeq())
                    folders.add(createFolder(folders.get(folders.size() - 1), name));
                UpdateFoldersMsg response = new UpdateFoldersMsg(id);
                // The reply leaves out the parent at index 0 and lists only the created folders,
                // in order.
                response.setFolders(folders.subList(1, folders.size()));
                sendResponse(response);
                break;
            }
            case 2015: {
                DeleteItemMsg request = (DeleteItemMsg) msg;
                PortalSession session = portalSession(msg);
                // The i-th type goes with the i-th ID: 0 a document, 1 a message, any other value
                // a folder with everything below it. Each item is checked just before it is
                // deleted, so a later item that is not the user's stops the loop, and the catch
                // rolls back the earlier deletions.
                for (int i = 0; i < request.getItemIds().size(); i++) {
                    if (request.getTypeOfItems().get(i) == 0)
                        deleteDocument(ownDocument(session, request.getItemIds().get(i)));
                    else if (request.getTypeOfItems().get(i) == 1)
                        new SdeMessageDao(getContext(), null).deleteById(ownMessage(session, request.getItemIds().get(i)).getId(), con);
                    else
                        deleteFolder(ownFolder(session, request.getItemIds().get(i)));
                }
                // The reply echoes the request's flag and both lists, not what was deleted.
                ItemFilterMsg response = new ItemFilterMsg(msg.getVersionNumber());
                response.setIsDocument(request.isDocument());
                response.setItemIds(request.getItemIds());
                response.setTypeOfItems(request.getTypeOfItems());
                sendResponse(response);
                break;
            }
            case 2023: {
                SetDeletedFlagMsg request = (SetDeletedFlagMsg) msg;
                PortalSession session = portalSession(msg);
                AbstractDao<? extends Entity> store;
                Entity flags;
                // Type 0, 1 and any other value choose the document, message or folder flags, as
                // in the delete message; the pattern holds only the item's key.
                if (request.getType() == 0) {
                    store = new DocumentFlagsDao(getContext(), null);
                    flags = new DocumentFlags();
                    flags.setAttribute("sdeDocumentId", ownDocument(session, request.getItemId()).getId());
                } else if (request.getType() == 1) {
                    store = new MessageFlagsDao(getContext(), null);
                    flags = new MessageFlags();
                    flags.setAttribute("sdeMessageId", ownMessage(session, request.getItemId()).getId());
                } else {
                    store = new FolderFlagsStore(getContext(), null);
                    flags = new FolderFlags();
                    flags.setAttribute("folderId", ownFolder(session, request.getItemId()).getId());
                }
                Entity stored = store.findFirst(flags, con);
                // The stored row, where one exists, replaces the pattern so that the update
                // carries its ID.
                if (stored != null)
                    flags = stored;
                flags.setAttribute("deleted", request.getDeleted());
                // One flags row per item: inserted on first use, updated afterwards.
                if (stored == null)
                    store.save(flags, con);
                else
                    store.update(flags, con);
                SetItemFlagMsg response = new SetItemFlagMsg(id);
                response.setItemId(request.getItemId());
                response.setFlag(request.getDeleted());
                response.setType(request.getType());
                sendResponse(response);
                break;
            }
            case 2025: {
                Folder pattern = new Folder();
                pattern.setReference(portalSession(msg).getLoginIdentifier());
                // The user's folders by ID, so that flagged items of other users can be filtered
                // out below.
                Map<Long, Folder> own = new HashMap<>();
                for (Folder folder : new FolderStore(getContext(), null).findByExample(pattern, con))
                    own.put(folder.getId(), folder);
                List<Folder> folders = new ArrayList<>();
                FolderFlags folderFlags = new FolderFlags();
                folderFlags.setDeleted(true);
                // The deleted-flag query is not limited to the user; only flags of folders in his
                // own map are kept.
                for (FolderFlags flags : new FolderFlagsStore(getContext(), null).findByExample(folderFlags, con))
                    if (own.containsKey(flags.getFolderId()))
                        folders.add(own.get(flags.getFolderId()));
                List<SdeDocument> documents = new ArrayList<>();
                DocumentFlags documentFlags = new DocumentFlags();
                documentFlags.setDeleted(true);
                for (DocumentFlags flags : new DocumentFlagsDao(getContext(), null).findByExample(documentFlags, con)) {
                    SdeDocument document = new SdeDocumentDao(getContext(), null).findById(flags.getSdeDocumentId(), con);
                    // A flagged document or message counts only if it still exists and lies in one
                    // of the user's folders.
                    if (document != null && own.containsKey(document.getFolderId()))
                        documents.add(document);
                }
                List<SdeMessage> messages = new ArrayList<>();
                MessageFlags messageFlags = new MessageFlags();
                messageFlags.setDeleted(true);
                for (MessageFlags flags : new MessageFlagsDao(getContext(), null).findByExample(messageFlags, con)) {
                    SdeMessage message = new SdeMessageDao(getContext(), null).findById(flags.getSdeMessageId(), con);
                    if (message != null && own.containsKey(message.getFolderId()))
                        messages.add(message);
                }
                SyncContentMsg response = new SyncContentMsg(msg.getVersionNumber());
                response.setDocuments(documents);
                response.setMessages(messages);
                response.setFolders(folders);
                sendResponse(response);
                break;
            }
            case 2029: {
                CreateSharedAccessLinkMsg request = (CreateSharedAccessLinkMsg) msg;
                PortalSession session = portalSession(msg);
                SharedAccess access = new SharedAccess();
                if (request.getTypeOfItem() == 0)
                    access.setDocumentId(ownDocument(session, request.getItemId()).getId());
                else if (request.getTypeOfItem() == 1)
                    access.setMessageId(ownMessage(session, request.getItemId()).getId());
                else
                    access.setFolderId(ownFolder(session, request.getItemId()).getId());
                // The random share reference is what PortalHandler looks a shared-content link up
                // by, given as its secret parameter.
                access.setShareReference(java.util.UUID.randomUUID().toString());
                access.setCreationDate(new Date());
                // New links allow preview and download and deny removal and propagation; the
                // update message can change only the first two.
                access.setReadPermission(true);
                access.setExportPermission(true);
                access.setRemovePermission(false);
                access.setPropagatePermission(false);
                // Validity runs from 0 to the retention period as sent; no conversion is applied.
                access.setValidFrom(0);
                access.setValidUntil(request.getRetentionPeriod());
                // Only the SHA-256 of the password is stored; PortalHandler compares the hash of
                // the pwd parameter with it.
                access.setSecret(passwordSecret(request.getPassword()));
                new SharedAccessStore(getContext(), null).insert(access, con);
                SharedAccessMsg response = new SharedAccessMsg(id);
                response.setSharedAccess(access);
                sendResponse(response);
                break;
            }
            case 2031: {
                long accessId = ((DeleteSharedAccessLinkMsg) msg).getSharedAccessId();
                // Ownership is checked through the linked item before the link is deleted; the
                // returned access is not needed.
                ownSharedAccess(portalSession(msg), accessId);
                new SharedAccessStore(getContext(), null).deleteById(accessId, con);
                SharedAccessIdMsg response = new SharedAccessIdMsg(msg.getVersionNumber());
                response.setSharedAccessId(accessId);
                sendResponse(response);
                break;
            }
            case 2033: {
                UpdateSharedAccessLinkMsg request = (UpdateSharedAccessLinkMsg) msg;
                SharedAccess access = ownSharedAccess(portalSession(msg), request.getSharedAccessId());
                // Retention period and password are replaced on each update, while download and
                // preview change only where the request gives a value.
                access.setValidUntil(request.getRetentionPeriod());
                access.setSecret(passwordSecret(request.getPassword()));
                if (request.getDownloadAllowed() != null)
                    access.setExportPermission(request.getDownloadAllowed());
                if (request.getPreviewAllowed() != null)
                    access.setReadPermission(request.getPreviewAllowed());
                new SharedAccessStore(getContext(), null).update(access, con);
                UpdateSharedAccessLinkRequest response = new UpdateSharedAccessLinkRequest(id);
                response.setSharedAccessId(access.getId());
                response.setPassword(request.getPassword());
                response.setRetentionPeriod(request.getRetentionPeriod());
                response.setDownloadAllowed(access.getExportPermission());
                // Upload permission is echoed from the request; no field of the access holds it.
                response.setUploadAllowed(request.getUploadAllowed());
                response.setPreviewAllowed(access.getReadPermission());
                sendResponse(response);
                break;
            }
            case 2037:
            case 2039: {
                boolean delete = id == 2039;
                long folderId = delete ? ((DeleteFolderAccessMsg) msg).getFolderId() : ((CreateUpdateFolderAccessMsg) msg).getFolderId();
                FolderAccess access = new FolderAccess();
                // The folder must be the requesting user's; the row is keyed by folder and the
                // invited SecSign ID.
                access.setFolderId(ownFolder(portalSession(msg), folderId).getId());
                access.setExternalUserId(delete ? ((DeleteFolderAccessMsg) msg).getSecSignIdToRemove() : ((CreateUpdateFolderAccessMsg) msg).getRcvSecSignId());
                FolderAccessStore store = new FolderAccessStore(getContext(), null);
                FolderAccess stored = store.findFirst(access, con);
                if (delete) {
                    // Removing an invitation that does not exist is refused with code 2.
                    if (stored == null)
                        throw new ServiceException(2, "'" + access.getExternalUserId() + "' has no access to the folder " + folderId + ".");
                    store.deleteById(stored.getId(), con);
                    FolderAccessRemoveMsg response = new FolderAccessRemoveMsg(msg.getVersionNumber());
                    response.setFolderId(folderId);
                    response.setSecSignIdToRemove(access.getExternalUserId());
                    response.setSecSignIdGroupId(((DeleteFolderAccessMsg) msg).getSecSignIdGroupId());
                    sendResponse(response);
                    break;
                }
                CreateUpdateFolderAccessMsg request = (CreateUpdateFolderAccessMsg) msg;
                if (stored != null)
                    access = stored;
                access.setReadPermission(request.getCanRead());
                // One write flag grants both adding and changing.
                access.setAddPermission(request.getCanWrite());
                access.setChangePermission(request.getCanWrite());
                access.setRemovePermission(request.getCanDelete());
                // Only new rows get the creation date and a denied propagation; an update keeps
                // what they hold.
                if (stored == null) {
                    access.setPropagatePermission(false);
                    access.setCreationDate(new Date());
                    store.insert(access, con);
                } else {
                    store.update(access, con);
                }
                FolderAccessMsg response = new FolderAccessMsg(msg.getVersionNumber());
                response.setFolderId(folderId);
                response.setRcvSecSignId(request.getRcvSecSignId());
                response.setRcvSecSignIdGroupId(request.getRcvSecSignIdGroupId());
                response.setCanRead(request.getCanRead());
                response.setCanWrite(request.getCanWrite());
                response.setCanDelete(request.getCanDelete());
                sendResponse(response);
                break;
            }
            case 2035: {
                AcceptFolderAccessInvitationMsg request = (AcceptFolderAccessInvitationMsg) msg;
                PortalSession session = portalSession(msg);
                FolderAccess access = new FolderAccess();
                // The folder is not checked against the user's own folders here: the invitee is
                // the external user, and the invitation row naming his login identifier is what
                // grants the acceptance.
                access.setFolderId(request.getFolderId());
                access.setExternalUserId(session.getLoginIdentifier());
                FolderAccessStore store = new FolderAccessStore(getContext(), null);
                access = store.findFirst(access, con);
                if (access == null)
                    throw new ServiceException(2, "'" + session.getLoginIdentifier() + "' has no access to the folder " + request.getFolderId() + ".");
                // an accepted invitation names the user
                access.setUserId(session.getUserId().getId());
                store.update(access, con);
                // The reply echoes the folder and group ID of the request.
                AcceptFolderAccessInvitationRequest response = new AcceptFolderAccessInvitationRequest(msg.getVersionNumber());
                response.setFolderId(request.getFolderId());
                response.setSecSignIdGroupId(request.getSecSignIdGroupId());
                sendResponse(response);
                break;
            }
            case 2095: {
                FolderAccess pattern = new FolderAccess();
                pattern.setExternalUserId(portalSession(msg).getLoginIdentifier());
                List<Folder> folders = new ArrayList<>();
                for (FolderAccess access : new FolderAccessStore(getContext(), null).findByExample(pattern, con)) {
                    Folder folder = new FolderStore(getContext(), null).findById(access.getFolderId(), con);
                    // With the accepted flag only invitations already accepted through the
                    // acceptance message, which sets the user ID, are listed; without it every
                    // invitation is. Rows whose folder no longer exists are skipped.
                    if (folder != null && (!((GetAcceptedFoldersMsg) msg).getAcceptedFlag() || access.getUserId() != null))
                        folders.add(folder);
                }
                FolderListMsg response = new FolderListMsg(msg.getVersionNumber());
                response.setFolders(folders);
                sendResponse(response);
                break;
            }
            case 2079:
            case 2081:
            case 2083: {
                AddressBookEntryDao entries = new AddressBookEntryDao(getContext(), null);
                AddressBookEntry pattern = new AddressBookEntry();
                // Address book entries belong to the user through the owner attribute holding his
                // login identifier.
                pattern.setAttribute("owner", portalSession(msg).getLoginIdentifier());
                if (id == 2079) {
                    AddressBookMsg response = new AddressBookMsg(msg.getVersionNumber());
                    response.setAddressBookEntries(new ArrayList<>(entries.findByExample(pattern, con)));
                    sendResponse(response);
                    break;
                }
                // The described SecSign ID is the entry's reference, so owner and reference
                // together find one entry.
                pattern.setReference(id == 2081 ? ((CreateAddressBookEntryMsg) msg).getDescribedSecSignId() : ((DeleteAddressBookEntryMsg) msg).getDescribedSecSignId());
                AddressBookEntry entry = entries.findFirst(pattern, con);
                if (id == 2083) {
                    if (entry == null)
                        throw new ServiceException(2, "There is no address book entry '" + pattern.getReference() + "'.");
                    entries.deleteById(entry.getId(), con);
                    AddressBookEntryMsg response = new AddressBookEntryMsg(msg.getVersionNumber());
                    response.setDescribedSecSignId(entry.getReference());
                    sendResponse(response);
                    break;
                }
                // A new entry is the pattern itself, which already holds owner and reference; its
                // null ID then selects the insert.
                if (entry == null)
                    entry = pattern;
                entry.setNote(((CreateAddressBookEntryMsg) msg).getNote());
                if (entry.getId() == null)
                    entries.insert(entry, con);
                else
                    entries.update(entry, con);
                AddressBookEntryMsg2 response = new AddressBookEntryMsg2(id);
                response.setEntry(entry);
                sendResponse(response);
                break;
            }
            case 2043: {
                // Called only to require a logged-in portal session; its result is not used.
                portalSession(msg);
                String secSignId = ((ValidateSecSignIdMsg) msg).getSecSignId();
                ValidateSecSignIdResponse response = new ValidateSecSignIdResponse(id);
                // The web handler answers false when the check itself fails, so an error at the
                // lookup reads as an invalid ID, not as an error reply.
                response.setValid(web.checkSecSignIdExists(secSignId, con));
                response.setSecSignId(secSignId);
                sendResponse(response);
                break;
            }
            case 2045: {
                GetMessageResultMsg response = new GetMessageResultMsg(id);
                response.setMessage(ownMessage(portalSession(msg), ((GetMessageMsg) msg).getMsgId()));
                sendResponse(response);
                break;
            }
            case 2047: {
                Folder pattern = new Folder();
                pattern.setReference(portalSession(msg).getLoginIdentifier());
                List<Folder> folders = new ArrayList<>();
                for (Folder folder : new FolderStore(getContext(), null).findByExample(pattern, con))
                    if (!((GetDonoredFoldersMsg) msg).getDonoredFlag() || !new FolderAccessStore(getContext(), null).findByForeignKey(folder.getId(), "folderId", con).isEmpty())
                        folders.add(folder);
                FoldersMsg response = new FoldersMsg(msg.getVersionNumber());
                response.setFolders(folders);
                sendResponse(response);
                break;
            }
            case 2089: {
                UserProfile detail = ((UpdateSecSignIdDetailsMsg) msg).getDetail();
                IdProfile profile = new IdProfile();
                profile.setSecSignId(portalSession(msg).getLoginIdentifier());
                IdProfileDao profiles = new IdProfileDao(getContext(), null);
                IdProfile stored = profiles.findFirst(profile, con);
                // the portal keeps its own profile of the SecSign ID, created where it has none yet (a portal
                // server's users stand at the SecSign ID server); it reads its e-mail address and company (S3Config.loadPortalFolders)
                if (stored != null)
                    profile = stored;
                // Only the given fields overwrite the profile; absent ones keep their stored
                // value.
                if (detail.getEmail() != null)
                    profile.setEmailAddress(detail.getEmail());
                if (detail.getFirmName() != null)
                    profile.setCompanyName(detail.getFirmName());
                if (stored == null)
                    profiles.insert(profile, con);
                else
                    profiles.update(profile, con);
                SecSignIdDetailsMsg response = new SecSignIdDetailsMsg(id);
                // The reply echoes the details as sent, not the stored profile.
                response.setDetail(detail);
                sendResponse(response);
                break;
            }
            case 2091: {
                PortalSession session = portalSession(msg);
                try {
                    // The e-mail address is passed as its SecPkiService hash together with the
                    // user's login identifier and the handler's org.
                    getContext().getService().resendConfirmEmail(session.getLoginIdentifier(), web.getOrgId(), SecPkiService.emailHash(((SendConfirmEmailMsg) msg).getEmail()), con);
                } catch (SeltaToException e) {
                    // A status of 0 is replaced by -1 so that the error reply never carries the
                    // success code.
                    throw new ServiceException(e.getStatusCode() != 0 ? e.getStatusCode() : -1, e.getMessage());
                }
                sendResponse(new AckMsg2(id));
                break;
            }
            case 2053: {
                UploadSmallDocMsg request = (UploadSmallDocMsg) msg;
                PortalSession session = portalSession(msg);
                SdeDocument document = new SdeDocument();
                document.setFolderId(ownFolder(session, request.getFolderId()).getId());
                // A base document ID of 0 means a new document; any other value makes it a version
                // of that document, which the versions message lists.
                if (request.getBaseSdeDocumentId() != 0)
                    document.setParentId(request.getBaseSdeDocumentId());
                document.setName(request.getFilename());
                document.setReference(session.getLoginIdentifier());
                document.setSize(request.getFilesize());
                document.setCreationDate(new Date());
                document.setStatusId(0L);
                // The insert comes first because the content file is named by the new document ID;
                // a failed write is caught below and rolls the insert back.
                new SdeDocumentDao(getContext(), null).insert(document, con);
                Files.write(contentFile(document), request.getContent());
                SdeDocumentRequest response = new SdeDocumentRequest(msg.getVersionNumber());
                response.setDocument(document);
                sendResponse(response);
                break;
            }
            case 2060: {
                SdeDocument document = ownDocument(portalSession(msg), ((DownloadSmallDocMsg) msg).getDocId());
                ContentUploadMsg response = new ContentUploadMsg(msg.getVersionNumber());
                // The whole content file is read into the reply at once.
                response.setContent(Files.readAllBytes(contentFile(document)));
                sendResponse(response);
                break;
            }
            case 2065: {
                MessageDraft pattern = new MessageDraft();
                pattern.setAttribute("owner", portalSession(msg).getLoginIdentifier());
                List<MessageDraft> drafts = new MessageDraftFactory(getContext(), null).findByExample(pattern, con);
                for (MessageDraft draft : drafts)
                    draft.setReceivers(new DraftReceiverStore(getContext(), null).findByForeignKey(draft.getId(), "messageDraftId", con).toArray(new DraftReceiver[0]));
                GetDraftListResultMsg response = new GetDraftListResultMsg(id);
                response.setDrafts(drafts.toArray(new MessageDraft[0]));
                sendResponse(response);
                break;
            }
            case 2067: {
                StoreDraftMsg response = new StoreDraftMsg(id);
                response.setDraft(ownDraft(portalSession(msg), ((GetDraftMsg) msg).getDraftId()));
                sendResponse(response);
                break;
            }
            case 2069: {
                StoreUpdateDraftMsg request = (StoreUpdateDraftMsg) msg;
                PortalSession session = portalSession(msg);
                // A draft ID of 0 starts a new draft; any other value must name one of the user's
                // drafts.
                MessageDraft draft = request.getDraftId() == 0 ? new MessageDraft() : ownDraft(session, request.getDraftId());
                draft.setDescription(request.getSubject());
                draft.setText(new String(request.getTextNote(), StandardCharsets.UTF_8));
                DraftReceiverStore receivers = new DraftReceiverStore(getContext(), null);
                // A new draft is inserted first so that its ID exists for the receiver rows below.
                if (draft.getId() == null) {
                    draft.setAttribute("owner", session.getLoginIdentifier());
                    draft.setCreationDate(new Date());
                    new MessageDraftFactory(getContext(), null).insert(draft, con);
                } else {
                    new MessageDraftFactory(getContext(), null).update(draft, con);
                    // The receivers that ownDraft loaded are deleted, then rewritten from the
                    // request, so the stored recipients end up as exactly those sent.
                    for (DraftReceiver receiver : draft.getReceivers())
                        receivers.deleteById(receiver.getId(), con);
                }
                for (String address : request.getRecipients()) {
                    DraftReceiver receiver = new DraftReceiver();
                    receiver.setMessageDraftId(draft.getId());
                    receiver.setAddress(address);
                    receivers.insert(receiver, con);
                }
                DraftIdMsg response = new DraftIdMsg(id);
                response.setDraftId(draft.getId());
                sendResponse(response);
                break;
            }
            case 2071: {
                MessageDraft draft = ownDraft(portalSession(msg), ((DeleteDraftMsg) msg).getDraftId());
                // Receivers are deleted before the draft that they reference.
                for (DraftReceiver receiver : draft.getReceivers())
                    new DraftReceiverStore(getContext(), null).deleteById(receiver.getId(), con);
                new MessageDraftFactory(getContext(), null).deleteById(draft.getId(), con);
                DraftRequestMsg response = new DraftRequestMsg(msg.getVersionNumber());
                response.setDraftId(draft.getId());
                sendResponse(response);
                break;
            }
            case 2073: {
                // The folder list starts with the checked folder and grows while it is walked,
                // which gives a breadth-first walk of the whole subtree.
                List<Folder> tree = new ArrayList<>(List.of(ownFolder(portalSession(msg), ((GetRecursiveDocListMsg) msg).getFolderId())));
                GetRecursiveDocListResultMsg response = new GetRecursiveDocListResultMsg(id);
                response.setFolderId(tree.get(0).getId());
                for (int i = 0; i < tree.size(); i++) {
                    // E.g. from folder 1 with children 2 and 3 and a grandchild 4 below 2, the
                    // list becomes 1, 2, 3, 4 and the documents of all four are added.
                    tree.addAll(new FolderStore(getContext(), null).findByForeignKey(tree.get(i).getId(), "parentId", con));
                    for (SdeDocument document : new SdeDocumentDao(getContext(), null).findByForeignKey(tree.get(i).getId(), "folderId", con))
                        response.addDocument(document);
                }
                // The reply's folders leave out the start folder, whose ID is set separately.
                response.setFolders(tree.subList(1, tree.size()));
                sendResponse(response);
                break;
            }
            case 2087: {
                CreateUpdateDeleteNoteMsg request = (CreateUpdateDeleteNoteMsg) msg;
                PortalSession session = portalSession(msg);
                NoteDao notes = new NoteDao(getContext(), null);
                // Without a note ID a new note is made for the request's item; with one, the
                // stored note must exist or code 2 is sent.
                Note note = request.getNoteId() == null ? new Note() : notes.findById(request.getNoteId(), con);
                if (note == null)
                    throw new ServiceException(2, "There is no note " + request.getNoteId() + ".");
                // Ownership is checked on the request's item for a new note and on the note's own
                // document for an existing one.
                ownDocument(session, request.getNoteId() == null ? request.getItemId() : note.getSdeDocumentId());
                NoteDetailMsg response = new NoteDetailMsg(msg.getVersionNumber());
                response.setDelete(request.isDelete());
                if (request.isDelete()) {
                    notes.deleteById(note.getId(), con);
                } else {
                    note.setData(request.getContent());
                    // The length is the content's byte count, or null when no content is sent.
                    note.setLength(request.getContent() == null ? null : Long.valueOf(request.getContent().length));
                    note.setTimestamp(System.currentTimeMillis());
                    if (note.getId() == null) {
                        note.setSdeDocumentId(request.getItemId());
                        note.setCreationDate(new Date());
                        notes.insert(note, con);
                    } else {
                        notes.update(note, con);
                    }
                    // The description is cleared only on the object sent back, after it was
                    // stored.
                    note.setDescription("");
                    response.setNote(note);
                }
                response.setNoteId(note.getId());
                response.setItemId(note.getSdeDocumentId());
                sendResponse(response);
                break;
            }
            case 2103: {
                SdeDocument base = ownDocument(portalSession(msg), ((GetDocumentVersionsMsg) msg).getBaseDocumentId());
                DocumentsListMsg response = new DocumentsListMsg(msg.getVersionNumber());
                response.addDocument(base);
                // Only the documents whose parent is the base are listed, one level deep, after
                // the base itself.
                for (SdeDocument document : new SdeDocumentDao(getContext(), null).findByForeignKey(base.getId(), "parentId", con))
                    response.addDocument(document);
                sendResponse(response);
                break;
            }
            case 2109: {
                portalSession(msg);
                List<String> ids = new ArrayList<>();
                List<UserCertificate> certificates = new ArrayList<>();
                List<String> extraIds = new ArrayList<>();
                // Each requested ID lands either in the ids list with its certificate at the same
                // index, or in extraIds when no certificate is found; the request's order is kept.
                for (String secSignId : ((GetEncryptionCertificatesMsg) msg).getSecSignIds()) {
                    UserCertificate certificate = encryptionCertificate(secSignId);
                    if (certificate == null) {
                        extraIds.add(secSignId);
                    } else {
                        ids.add(secSignId);
                        certificates.add(certificate);
                    }
                }
                GetEncryptionCertificatesResultMsg response = new GetEncryptionCertificatesResultMsg(id);
                response.setIds(ids);
                response.setCertificates(certificates);
                response.setExtraIds(extraIds);
                sendResponse(response);
                break;
            }
            case 2111: {
                PortalSession session = portalSession(msg);
                UserCertificateUpdate update = new UserCertificateUpdate();
                update.setCertificate(((SetEncryptionCertificateMsg) msg).getCertificate());
                // The update is stored with the encryption certificate type defined above.
                update.setKeyTypeId(ENCRYPTION_CERTIFICATE);
                try {
                    // the session's user is the one its login found (at the SecSign ID server on a portal server)
                    new DataPermissionChecker(getContext(), null).saveUserCertificate(session.getUserId(), update, false, con);
                } catch (IllegalArgumentException e) {
                    // A rejected certificate becomes code 2 and rolls back the connection's work.
                    throw new ServiceException(2, e.getMessage());
                }
                SetEncryptionCertificateResultMsg response = new SetEncryptionCertificateResultMsg(id);
                // The reply reads the certificate back through the same lookup that the
                // certificates request uses.
                response.setUserCertificate(encryptionCertificate(session.getLoginIdentifier()));
                sendResponse(response);
                break;
            }
            case 2077: {
                portalSession(msg);
                // no store or setting holds a user's limits: the quota answers none
                GetQuotaResultMsg response = new GetQuotaResultMsg(id);
                response.setQuota(new QuotaInfo());
                sendResponse(response);
                break;
            }
            case 2085: {
                portalSession(msg);
                List<UserProfile> entries = new ArrayList<>();
                // the portal's users are the SecSign IDs whose root folders it keeps (reference and name: the ID)
                for (String text : ((FindSecSignIdLikeMatchMsg) msg).getSecSignIdMatches()) {
                    Folder pattern = new Folder();
                    // Each text is wrapped in % for a LIKE match anywhere in the reference.
                    pattern.addCondition("reference", Entity.LIKE, "%" + text + "%");
                    for (Folder root : new FolderStore(getContext(), null).findByExample(pattern, con))
                        if (root.getParentId() == null) {
                            UserProfile entry = new UserProfile();
                            entry.setTitle(root.getReference());
                            entries.add(entry);
                        }
                }
                EntryListMsg response = new EntryListMsg(msg.getVersionNumber());
                response.setEntries(entries);
                sendResponse(response);
                break;
            }
            case 2049: {
                SendMessageMsg request = (SendMessageMsg) msg;
                portalSession(msg);
                S3Config portal = (S3Config) getContext().getService();
                // Each recipient must be an existing SecSign ID; an unknown one gives code 2, and
                // the copies stored for earlier recipients are rolled back.
                for (String recipient : request.getRecipients()) {
                    if (!web.checkSecSignIdExists(recipient, con))
                        throw new ServiceException(2, "There is no SecSign ID '" + recipient + "'.");
                    // the message goes into the recipient's root folder
                    portal.ensureDirectories(recipient, null, con);
                    SdeMessage message = new SdeMessage();
                    // Per the comment above, the message goes into the recipient's root folder,
                    // whose ID this call returns after ensureDirectories made sure it exists.
                    message.setFolderId(portal.loadTimestamp(recipient, con));
                    message.setDescription(request.getSubject());
                    message.setText(new String(request.getTextNote(), StandardCharsets.UTF_8));
                    message.setContentId(0L);
                    message.setCreationDate(new Date());
                    new SdeMessageDao(getContext(), null).insert(message, con);
                    // Each recipient's copy lists all recipients; e.g. two recipients give two
                    // messages with two receiver rows each.
                    for (String address : request.getRecipients()) {
                        MessageReceiver receiver = new MessageReceiver();
                        receiver.setSdeMessageId(message.getId());
                        receiver.setAddress(address);
                        new MessageReceiverDao(getContext(), null).insert(receiver, con);
                    }
                }
                sendResponse(new ConfirmMsg(id));
                break;
            }
            case 2056: {
                UploadObjectMsg request = (UploadObjectMsg) msg;
                // an upload gets a new object, a download names one of the user's
                String key = request.isUpload() ? java.util.UUID.randomUUID().toString() : request.getObjectKey();
                // For an upload this creates the object's directory and fails if it already
                // exists; for a download the key must name an existing directory of the user.
                ownObject(portalSession(msg), key, request.isUpload());
                UploadObjectRequest response = new UploadObjectRequest(msg.getVersionNumber());
                response.setObjectKey(key);
                response.setUpload(request.isUpload());
                sendResponse(response);
                break;
            }
            case 2062: {
                UploadPartMsg request = (UploadPartMsg) msg;
                // Each part is a file named by its part number in the object's directory; sending
                // the same number again overwrites it.
                Files.write(ownObject(portalSession(msg), request.getObjectKey(), false).resolve(String.valueOf(request.getPartNo())), request.getContent());
                sendResponse(new ConfirmMsg(id));
                break;
            }
            case 2063: {
                String key = ((CompleteUploadMsg) msg).getObjectKey();
                // Completion only checks that the user's object exists and echoes its key.
                ownObject(portalSession(msg), key, false);
                ObjectKeyMsg response = new ObjectKeyMsg(id);
                response.setObjectKey(key);
                sendResponse(response);
                break;
            }
            case 2101: {
                DownloadPartMsg request = (DownloadPartMsg) msg;
                Path part = ownObject(portalSession(msg), request.getObjectKey(), false).resolve(String.valueOf(request.getPartNo()));
                // A missing part gives code 2 instead of an IOException and its -1.
                if (!Files.isRegularFile(part))
                    throw new ServiceException(2, "There is no part " + request.getPartNo() + " of the object '" + request.getObjectKey() + "'.");
                ContentChunkMsg response = new ContentChunkMsg(msg.getVersionNumber());
                response.setContent(Files.readAllBytes(part));
                sendResponse(response);
                break;
            }
            case 2107: {
                Folder pattern = new Folder();
                pattern.setReference(portalSession(msg).getLoginIdentifier());
                List<Folder> folders = new ArrayList<>();
                List<SdeDocument> documents = new ArrayList<>();
                for (Folder folder : new FolderStore(getContext(), null).findByExample(pattern, con)) {
                    // Folders and documents match by name alone, against any of the key words.
                    if (matches(folder.getName(), ((SearchMsg) msg).getKeyWords()))
                        folders.add(folder);
                    // Only documents directly in the user's folders are searched, and every folder
                    // of his is listed.
                    for (SdeDocument document : new SdeDocumentDao(getContext(), null).findByForeignKey(folder.getId(), "folderId", con))
                        if (matches(document.getName(), ((SearchMsg) msg).getKeyWords()))
                            documents.add(document);
                }
                SearchResultMsg response = new SearchResultMsg(id);
                response.setKeyWords(((SearchMsg) msg).getKeyWords());
                response.setFolders(folders);
                response.setDocuments(documents);
                sendResponse(response);
                break;
            }
            }
        } catch (SQLException | RestException | FieldValidationException | IOException e) {
            Log.error(e);
            // Rolls back everything this message wrote on the shared connection before the error
            // is answered.
            getContext().rollback(con, e);
            // the refusal of the server that holds the authentication sessions keeps its code
            sendResultCode(e.getCause() instanceof SeltaToException ? ((SeltaToException) e.getCause()).getStatusCode() : -1,
                    "Cannot handle the portal message " + msg.getMessageName() + ": " + e.getMessage());
        } catch (ServiceException e) {
            Log.error(e);
            getContext().rollback(con, e);
            // Service errors keep their own code, e.g. 2 for a missing item or 21 for a missing
            // session.
            sendResultCode(e.getCode(), e.getMessage());
        }
        // Every tag and every caught failure ends here with true, including a tag that matched no
        // case and sent nothing.
        return true;
    }

    /**
     * No per-message state is kept, so there is nothing to reset.
     */
    @Override
    public void reset()
    {
    }

    /** A new folder of the name below the parent folder, its owner's. */
    private Folder createFolder(Folder parent, String name) throws ServiceException, FieldValidationException, SQLException
    {
        Folder folder = new Folder();
        // The copied reference makes the new folder its parent's owner's, so ownFolder accepts it.
        folder.setReference(parent.getReference());
        folder.setName(name);
        folder.setDescription(name);
        folder.setAttribute("parentId", parent.getId());
        folder.setCreationDate(new Date());
        folder.setStatus(0L);
        // The insert assigns the ID that the hierarchy message uses as the next folder's parent.
        new FolderStore(getContext(), null).insert(folder, con);
        return folder;
    }

    /** Deletes the document with its notes and its content file. */
    private void deleteDocument(SdeDocument document) throws ServiceException, SQLException, IOException
    {
        // Notes are removed before the document that they reference.
        for (Note note : new NoteDao(getContext(), null).findByForeignKey(document.getId(), "sdeDocumentId", con))
            new NoteDao(getContext(), null).deleteById(note.getId(), con);
        new SdeDocumentDao(getContext(), null).deleteById(document.getId(), con);
        // The content file is touched only when a content directory is set, since contentFile
        // cannot build a path without one.
        if (getContext().getSettings().getTransferredFilesContentDir() != null)
            Files.deleteIfExists(contentFile(document));
    }

    /** Deletes the folder with its documents, messages and subfolders. */
    private void deleteFolder(Folder folder) throws ServiceException, SQLException, IOException
    {
        // Depth first: subfolders are emptied and removed before the documents, messages and the
        // folder itself.
        for (Folder subfolder : new FolderStore(getContext(), null).findByForeignKey(folder.getId(), "parentId", con))
            deleteFolder(subfolder);
        for (SdeDocument document : new SdeDocumentDao(getContext(), null).findByForeignKey(folder.getId(), "folderId", con))
            deleteDocument(document);
        for (SdeMessage message : new SdeMessageDao(getContext(), null).findByForeignKey(folder.getId(), "folderId", con))
            new SdeMessageDao(getContext(), null).deleteById(message.getId(), con);
        new FolderStore(getContext(), null).deleteById(folder.getId(), con);
    }

        /** The session user's draft of the ID with its receivers; error code 2 if he has no such draft. */
    private MessageDraft ownDraft(PortalSession session, long draftId) throws ServiceException, SQLException
    {
        MessageDraft draft = new MessageDraftFactory(getContext(), null).findById(draftId, con);
        // Drafts belong to the user through their owner attribute; a missing draft and another
        // user's draft both give code 2.
        if (draft == null || !session.getLoginIdentifier().equals(draft.getAttribute("owner")))
            throw new ServiceException(2, "There is no draft " + draftId + " of '" + session.getLoginIdentifier() + "'.");
        draft.setReceivers(new DraftReceiverStore(getContext(), null).findByForeignKey(draftId, "messageDraftId", con).toArray(new DraftReceiver[0]));
        return draft;
    }

        /** The message in a folder of the session user; error code 2 if there is none. */
    private SdeMessage ownMessage(PortalSession session, long messageId) throws ServiceException, SQLException
    {
        SdeMessage message = new SdeMessageDao(getContext(), null).findById(messageId, con);
        if (message == null)
            throw new ServiceException(2, "There is no message " + messageId + ".");
        // A message is the user's exactly when its folder is; ownFolder throws code 2 otherwise.
        ownFolder(session, message.getFolderId());
        return message;
    }

    /** The document in a folder of the session user; error code 2 if there is none. */
    private SdeDocument ownDocument(PortalSession session, Long documentId) throws ServiceException, SQLException
    {
        // A null ID gives code 2 without a query.
        SdeDocument document = documentId == null ? null : new SdeDocumentDao(getContext(), null).findById(documentId, con);
        if (document == null)
            throw new ServiceException(2, "There is no document " + documentId + ".");
        ownFolder(session, document.getFolderId());
        return document;
    }

    /** The user's shared access link of the ID (to his document, message or folder); error code 2 if there is none. */
    private SharedAccess ownSharedAccess(PortalSession session, long accessId) throws ServiceException, SQLException
    {
        SharedAccess access = new SharedAccessStore(getContext(), null).findById(accessId, con);
        // A link must point at some item; one with none is treated like a missing link.
        if (access == null || access.getDocumentId() == null && access.getMessageId() == null && access.getFolderId() == null)
            throw new ServiceException(2, "There is no shared access " + accessId + ".");
        // Ownership is checked on the first of document, message and folder that is set, in that
        // order.
        if (access.getDocumentId() != null)
            ownDocument(session, access.getDocumentId());
        else if (access.getMessageId() != null)
            ownMessage(session, access.getMessageId());
        else
            ownFolder(session, access.getFolderId());
        return access;
    }

    /** A share link's secret: the SHA-256 of its password. */
    private static ByteKey passwordSecret(String password)
    {
        Sha256Digest digest = new Sha256Digest();
        // String.valueOf keeps a null password from throwing before hashing; the bytes are UTF-8,
        // as in PortalHandler's check.
        digest.update(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
        return new ByteKey(digest.getDigestBytes());
    }

    /** The encryption certificate of the SecSign ID (type 2, assigned to its user; the last one), or null. */
    private UserCertificate encryptionCertificate(String secSignId) throws ServiceException, SQLException
    {
        // the SecSign ID's user where the portal's login finds it (ReqGetUser: at the SecSign ID server on a portal server)
        welroren.secpki.bo.ReqGetUser query = new welroren.secpki.bo.ReqGetUser();
        query.setSecSignIds(new String[] { secSignId });
        // The user of the SecSign ID, found through the SecPKI service as the portal's login finds
        // it.
        SecSignIdRecordSet user = getContext().getSecPkiService().getUser(query);
        // Status 2 means no such user and yields null, so that the caller puts the ID into its
        // extra list; any other non-zero status is an error.
        if (user.getStatusCode() == 2)
            return null;
        if (user.getStatusCode() != 0)
            throw new ServiceException(user.getStatusCode(), user.getStatusMsg());
        CertificateDao certificates = new CertificateDao(getContext(), null);
        UserCrtBelongsTo assignment = new UserCrtBelongsTo();
        assignment.setUserIdId(user.getUserId(0));
        List<Object> hashes = new ArrayList<>();
        // The hashes of the certificates assigned to the first user record found.
        for (UserCrtBelongsTo assigned : certificates.findCertificates(assignment, con))
            hashes.add(assigned.getAttribute("hashCertificate"));
        UserCertificate pattern = new UserCertificate();
        pattern.setCertificateTypeId(Long.valueOf(ENCRYPTION_CERTIFICATE));
        UserCertificate found = null;
        // Every certificate of the encryption type is scanned; the last whose hash is assigned to
        // the user wins.
        for (UserCertificate certificate : certificates.findCertificates(pattern, con))
            if (hashes.contains(Base64Util.hashCertificate(certificate)))
                found = certificate;
        return found;
    }

    /** The file of the document's content in the content directory (secsignidportal.transferredfiles.contentdir). */
    static Path contentFile(SdeDocument document)
    {
        // E.g. document 42 maps to sde-document-42 in the content directory; PortalHandler also
        // uses this for shared downloads.
        return Path.of(getContext().getSettings().getTransferredFilesContentDir(), "sde-document-" + document.getId());
    }

    /**
     * The directory of the session user's object of the key (its parts, by number) in the content
     * directory, created if asked; error code 2 if there is none.
     */
    private Path ownObject(PortalSession session, String key, boolean create) throws ServiceException, SQLException, IOException
    {
        Path object;
        try {
            // UUID.fromString throws for a key that is not a UUID, which is answered with code 2
            // below.
            object = Path.of(getContext().getSettings().getTransferredFilesContentDir(), "object-"
                    + ((S3Config) getContext().getService()).loadTimestamp(session.getLoginIdentifier(), con) + "-" + java.util.UUID.fromString(key));
        } catch (IllegalArgumentException e) {
            throw new ServiceException(2, "There is no object '" + key + "'.");
        }
        // createDirectory fails when the directory already exists, and that IOException is
        // answered with -1 by handleMessage.
        if (create)
            Files.createDirectory(object);
        else if (!Files.isDirectory(object))
            throw new ServiceException(2, "There is no object '" + key + "' of '" + session.getLoginIdentifier() + "'.");
        return object;
    }

    /** Whether the name holds one of the key words, case ignored. */
    private static boolean matches(String name, List<String> keyWords)
    {
        // A null name never matches, and no key words mean no match.
        for (String keyWord : keyWords)
            if (name != null && name.toLowerCase().contains(keyWord.toLowerCase()))
                return true;
        return false;
    }

    /** The logged-in portal session of the ID, or null. */
    private PortalSession findPortalSession(byte[] sessionId)
    {
        // A null ID finds nothing; otherwise the bytes are decoded as UTF-8, as the state reply
        // encoded them.
        AbstractServerSession session = sessionId == null ? null : web.findSession(new String(sessionId, StandardCharsets.UTF_8), web.getOrgId());
        // Only a portal session that is both logged in and still active counts.
        return session instanceof PortalSession && session.isAuthenticated() && session.isActive() ? (PortalSession) session : null;
    }

    /** The logged-in portal session that the message's header names; error code 21 if there is none. */
    private PortalSession portalSession(AbstractMsg msg) throws ServiceException
    {
        // The ID comes from the message header, unlike the check-session message, which carries it
        // in its body.
        PortalSession session = findPortalSession(msg.getSessionId());
        if (session == null)
            throw new ServiceException(21, "The portal message " + msg.getMessageName() + " names no logged-in portal session.");
        return session;
    }

    /** The session user's folder of the ID; error code 2 if he has no such folder. */
    private Folder ownFolder(PortalSession session, long folderId) throws ServiceException, SQLException
    {
        Folder folder = new FolderStore(getContext(), null).findById(folderId, con);
        // A folder is the user's only when its reference equals his login identifier; a missing
        // folder and another user's folder give the same code 2.
        if (folder == null || !session.getLoginIdentifier().equals(folder.getReference()))
            throw new ServiceException(2, "There is no folder " + folderId + " of '" + session.getLoginIdentifier() + "'.");
        return folder;
    }
}
