/*
 * Exercises the portal's storage paths: download grace lookups, round trips of every portal store
 * against a test database, and encrypted uploads that land either in an emulated S3 bucket or in
 * the content directory. The tests share no state; each object-store test starts its own
 * S3ObjectStore, reads its port back through getPort, and stops it in a finally block.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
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
        // Two grants for the same link and client differ only by label, one of them null, so a
        // null label must act as a key of its own.
        granter.addGrant("link-1", "doc", client, access);
        granter.addGrant("link-1", null, client, access);

        // Adding a grant marks the shared access itself as granted, not only the granter's table.
        assertTrue(access.getGraceGranted());
        // A freshly resolved InetAddress for the same address still matches, so lookup compares
        // addresses by value rather than by instance.
        assertSame(access, granter.findGrant("link-1", "doc", InetAddress.getByName("127.0.0.2")));
        assertSame(access, granter.findGrant("link-1", null, client));
        // Each of these three lookups changes one part of the key (client, label, link) and must
        // miss.
        assertNull(granter.findGrant("link-1", "doc", InetAddress.getByName("127.0.0.3")));
        assertNull(granter.findGrant("link-1", "other", client));
        assertNull(granter.findGrant("link-2", "doc", client));
    }

    /** A folder is found again by its reference, and every other portal store reads back what it wrote to its table. */
    @Test
    void portalStoresWriteAndReadTheirTables() throws Exception {
        // Resources close in reverse order, so the connection is released before the test
        // database.
        try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
            FolderStore folders = new FolderStore(null, null);
            Folder folder = new Folder();
            folder.setReference("ref-4");
            folder.setName("Contracts");
            folders.insert(folder, con);
            // The pattern sets only the reference, and findFirst must find the stored folder from
            // that field alone.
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
                // Each store creates its own entity, so the entity type always fits the store, and
                // insert assigns the id that findById then uses; the store's class name labels a
                // failing case.
                Entity entity = store.create();
                store.insert(entity, con);
                assertNotNull(store.findById(entity.getId(), con), store.getClass().getSimpleName());
            }
        }
    }

    /** An upload past one 5 MiB part goes to the object store in parts that join to its GCM ciphertext. */
    @Test
    void uploadIsStreamedEncryptedInPartsIntoTheObjectStore() throws Exception {
        S3ObjectStore store = new S3ObjectStore(0);
        try {
            AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + store.getPort(), "us-east-1"))
                    .withPathStyleAccessEnabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("portal", "secret")))
                    .build();
            // A 32-byte key makes SecretKeySpec below an AES-256 key.
            byte[] key = new byte[32];
            key[3] = 9;
            // The IV length comes from CryptoKey, and the same array is handed to the decrypt
            // spec, so upload and check use one IV.
            byte[] iv = new byte[new CryptoKey(key).getIvLength()];
            // 6 MiB + 17 = 6291473 bytes, i.e. one full 5 MiB part of 5242880 bytes and a second
            // of 1048593.
            byte[] content = new byte[6 * 1024 * 1024 + 17];
            for (int i = 0; i < content.length; i++) {
                // 251 is prime, so the byte pattern does not line up with the part boundaries and
                // a shifted or swapped part changes the bytes.
                content[i] = (byte) (i % 251);
            }
            Path tempDir = Files.createTempDirectory("s3upload");
            S3MultipartUploadPart part = new S3MultipartUploadPart(new RequestMessage("file", "application/pdf"),
                    tempDir.toString(), new CryptoKey(key), iv, s3, "portal", "temp-upload-1");
            part.streamContent(new BufferedInputStream(new ByteArrayInputStream(content)), null);

            // Count and digest are over the plaintext, not the ciphertext that was stored.
            assertEquals(content.length, part.getByteCount());
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), part.getDigest());
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag means the stored object is 16 bytes longer than the content.
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // Decrypting the joined object as one GCM message fails its tag check unless the parts
            // were stored in order.
            assertArrayEquals(content, gcm.doFinal(store.getObject("portal", "temp-upload-1")));
            // The S3 client's view of the object matches the store's direct bytes.
            assertArrayEquals(store.getObject("portal", "temp-upload-1"), s3.getObject("portal", "temp-upload-1").getObjectContent().readAllBytes());
            // The local spool directory must be empty once the upload has finished.
            assertEquals(0, tempDir.toFile().list().length);
        } finally {
            // Stopping in finally frees the emulator even when an assertion fails.
            store.stop();
        }
    }

    /**
     * The upload factory streams a part into the S3 bucket the portal configuration names (its object
     * encrypted), and without a bucket into an encrypted file of the content directory.
     */
    @Test
    void uploadGoesToTheConfiguredBucketElseToTheContentDirectory() throws Exception {
        S3ObjectStore store = new S3ObjectStore(0);
        try {
            Path contentDir = Files.createTempDirectory("portal-content");
            Properties p = new Properties();
            p.setProperty("secsignidportal.transferredfiles.contentdir", contentDir.toString());
            RequestContext context = new RequestContext(new ConfigProperties(p));
            byte[] content = "portal upload".getBytes();
            // No bucket is configured yet, so the factory must choose a file in the content
            // directory.
            ResponseMessage file = new UploadStreamFactory(context, new S3Config(context.getConfig()))
                    .handle(new RequestMessage("file", "text/plain"), null);
            file.streamContent(new BufferedInputStream(new ByteArrayInputStream(content)), null);
            byte[] stored = Files.readAllBytes(((FilePart) file.toUploadPart()).getFile().toPath());
            // "portal upload" is 13 bytes, so 13 + 16 = 29 stored bytes, the extra 16 being the
            // GCM tag.
            assertEquals(content.length + 16, stored.length);
            // The plaintext must not appear in the stored file.
            assertTrue(!new String(stored).contains("portal upload"));

            p.setProperty("secsignidportal.s3.bucket", "portal");
            p.setProperty("secsignidportal.s3.url", "http://127.0.0.1:" + store.getPort());
            // A new S3Config is built from the updated properties, as the first one was created
            // before the bucket was set.
            ResponseMessage object = new UploadStreamFactory(context, new S3Config(new ConfigProperties(p)))
                    .handle(new RequestMessage("file", "text/plain"), null);
            object.streamContent(new BufferedInputStream(new ByteArrayInputStream(content)), null);
            // The object in the bucket also holds 13 + 16 = 29 bytes, so it is encrypted the same
            // way as the file.
            assertEquals(content.length + 16, store.getObject("portal", ((S3Part) object.toUploadPart()).getObjectKey()).length);
        } finally {
            store.stop();
        }
    }
}
