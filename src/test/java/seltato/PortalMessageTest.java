/*
 * Checks the DER encoding of portal business objects without a server: a folder-list reply is
 * built, encoded, parsed back and re-encoded byte for byte, a shared access with no target must
 * fail to encode, and a status-history entry must decode to the same subclass it was encoded from.
 * A shared-access fixture supplies the same field values to every test that needs one.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;

class PortalMessageTest {

    /**
     * Builds a shared access whose reference is derived from the ID, so the decoded copy can be
     * matched by reference (ID 9 gives "share-9"). It points at folder 5, which satisfies the rule
     * that an access needs a document, message or folder.
     */
    private static SharedAccess sharedAccess(long id) {
        SharedAccess access = new SharedAccess();
        access.setId(id);
        access.setShareReference("share-" + id);
        access.setCreationDate(new Date(1700000000000L));
        access.setFolderId(5L);
        access.setReadPermission(true);
        access.setExportPermission(false);
        access.setRemovePermission(false);
        access.setPropagatePermission(true);
        access.setValidFrom(0);
        access.setValidUntil(3600);
        access.setSecret(new ByteKey(new byte[] { 1, 2, 3 }));
        return access;
    }

    /** A portal reply with a folder encodes to DER and parses back into the same message and folder. */
    @Test
    void folderMessageRoundTrip() throws Exception {
        Folder folder = new Folder();
        folder.setId(5L);
        folder.setCreationDate(new Date(1700000000000L));
        folder.setStatus(2L);
        folder.setDescription("Contracts");
        folder.setReference("ref-5");
        folder.setStartDate(1234L);
        folder.addSharedAccess(sharedAccess(9));
        // The constructor argument is the message ID, which the parsed copy must report back as
        // 17.
        GetFoldersResultMsg sent = new GetFoldersResultMsg(17);
        sent.addFolder(folder);
        sent.addSharedAccess(sharedAccess(10));
        // The reply carries two shared accesses: one nested in the folder and one attached
        // directly to the message.
        byte[] der = sent.toAsn().getEncoded();

        AsnSequence message = (AsnSequence) Asn1Parser.parse(der);
        // The top-level sequence holds a header and a body; the header's first element is the
        // enumerated message type.
        assertEquals(2010, ((ASNEnumerated) ((AsnSequence) message.get(0)).get(0)).getValue().intValue());
        AsnSequence body = (AsnSequence) message.get(1);
        // The receiving side starts with message ID 0, so the 17 it reports afterwards can only
        // have come from parseAll.
        GetFoldersResultMsg received = new GetFoldersResultMsg(0);
        received.parseAll(body);

        assertEquals(17, received.getMessageId());
        assertEquals(AbstractMsg.DEFAULT_VERSION, received.getVersionNumber());
        // Re-encoding the parsed message must give exactly the bytes that were sent, so no field
        // is lost or reordered in the round trip.
        assertArrayEquals(der, received.toAsn().getEncoded());
        // Body element 2 is the sequence of folders; its first entry is decoded on its own to
        // check the nested fields.
        Folder decoded = AbstractMsg.decodeFolder((AsnSequence) ((AsnSequence) body.get(2)).get(0));
        assertEquals("Contracts", decoded.getDescription());
        assertEquals(1234L, decoded.getStartDate());
        assertEquals("share-9", decoded.getSharedAccessList().get(0).getShareReference());
        assertEquals(3600, decoded.getSharedAccessList().get(0).getValidUntil());
    }

    /** A shared access without a document, message or folder cannot be encoded. */
    @Test
    void sharedAccessWithoutTargetIsRefused() {
        SharedAccess access = sharedAccess(1);
        // Clearing the folder ID leaves no document, message or folder for the access to point to,
        // so encoding fails with a ParseException.
        access.setFolderId(null);
        assertThrows(ParseException.class, () -> AbstractMsg.encodeSharedAccess(access));
    }

    /** The type of a status history entry selects the folder or the document history on decoding. */
    @Test
    void statusHistoryTypeSelectsClass() throws Exception {
        DocStatusHstry doc = new DocStatusHstry();
        doc.setObjectId(3L);
        doc.setDescription("moved");
        doc.setChangeDate(new Date(1700000000000L));
        doc.setReference("doc-3");
        doc.setOldStatusId(1L);
        doc.setOldFolderId(4L);
        doc.setStatusId(2L);
        doc.setRole(7L);
        // Encoding and then decoding must preserve the subclass, so the document-specific old
        // folder and role fields survive the trip.
        StatusHstry decoded = AbstractMsg.decodeStatusHistory(AbstractMsg.encodeStatusHistory(doc));
        assertInstanceOf(DocStatusHstry.class, decoded);
        assertEquals(4L, ((DocStatusHstry) decoded).getOldFolderId());
        assertEquals(7L, ((DocStatusHstry) decoded).getRole());

        FolderStatusHstry folder = new FolderStatusHstry();
        folder.setObjectId(5L);
        folder.setDescription("closed");
        folder.setChangeDate(new Date(1700000000000L));
        folder.setReference("folder-5");
        folder.setOldStatusId(1L);
        // The folder history's status ID is set as an int here and is compared as an int after
        // decoding.
        folder.setStatusId(3);
        decoded = AbstractMsg.decodeStatusHistory(AbstractMsg.encodeStatusHistory(folder));
        assertInstanceOf(FolderStatusHstry.class, decoded);
        assertEquals(3, ((FolderStatusHstry) decoded).getStatusId());
    }
}
