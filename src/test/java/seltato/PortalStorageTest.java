package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SharedAccess;

class PortalStorageTest {

    /** A download grace holds for the same link, label and client only, a null label included. */
    @Test
    void downloadGraceIsGrantedPerLinkLabelAndClient() throws Exception {
        DownloadGraceGranter granter = new DownloadGraceGranter();
        InetAddress client = InetAddress.getByName("127.0.0.2");
        SharedAccess access = new SharedAccess();
        granter.addGrant("link-1", "doc", client, access);
        granter.addGrant("link-1", null, client, access);

        assertTrue(access.getGraceGranted());
        assertSame(access, granter.findGrant("link-1", "doc", InetAddress.getByName("127.0.0.2")));
        assertSame(access, granter.findGrant("link-1", null, client));
        assertNull(granter.findGrant("link-1", "doc", InetAddress.getByName("127.0.0.3")));
        assertNull(granter.findGrant("link-1", "other", client));
        assertNull(granter.findGrant("link-2", "doc", client));
    }

    /** A folder is found again by its reference, and every other portal store reads back what it wrote to its table. */
    @Test
    void portalStoresWriteAndReadTheirTables() throws Exception {
        try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
            FolderStore folders = new FolderStore(null, null);
            Folder folder = new Folder();
            folder.setReference("ref-4");
            folder.setName("Contracts");
            folders.insert(folder, con);
            Folder pattern = new Folder();
            pattern.setReference("ref-4");
            assertEquals("Contracts", folders.findFirst(pattern, con).getName());

            for (AbstractDao<?> store : List.of(
                new AddressBookEntryDao(null, null), new DocHashSigDao(null, null), new DocStatusDao(null, null),
                new DocStatusHstryDao(null, null), new DocumentFlagsDao(null, null), new DraftDocumentDao(null, null),
                new DraftReceiverStore(null, null), new EncrDocReceiverStore(null, null),
                new FolderAccessStore(null, null), new FolderFlagsStore(null, null),
                new FolderStatusHstryStore(null, null), new FolderStatusStore(null, null),
                new HttpReferrerStore(null, null), new LastPortalLoginDao(null, null),
                new MessageDraftFactory(null, null), new MessageFlagsDao(null, null),
                new MessageReceiverDao(null, null), new NoteDao(null, null), new NoteFlagsDao(null, null),
                new PortalApiAppDao(null, null), new PortalLoginDao(null, null), new PortalOptionsDao(null, null),
                new SdeDocumentDao(null, null), new SdeMessageDao(null, null), new SecSignIdGroupStore(null, null),
                new SecSnIdGroupMbrStore(null, null), new SharedAccessStore(null, null))) {
                Entity entity = store.create();
                store.insert(entity, con);
                assertNotNull(store.findById(entity.getId(), con), store.getClass().getSimpleName());
            }
        }
    }
}
