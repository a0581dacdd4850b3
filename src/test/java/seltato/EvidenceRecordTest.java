package seltato;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An evidence record (RFC 4998) over two documents: a hash tree whose root a TSA time-stamped, read
 * from its encoding and verified for one document's hash.
 */
class EvidenceRecordTest {

	@Test
	void recordProvesADocumentOfItsHashTree() throws Exception {
		PkiTestKeys tsa = new PkiTestKeys("CN=pki Archive TSA", "BC=ca:true", "EKU:critical=timeStamping");
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] first = sha256.digest("first document".getBytes());
		byte[] second = sha256.digest("second document".getBytes());
		Asn1ObjectId oid = Asn1ObjectId.of(Asn1ObjectId.DEFAULT_DIGEST_OID);
		List<HashTreeNode> leaves = new ArrayList<>();
		HashTreeLevel root = new HashTreeLevel(leaves, null, oid);
		leaves.add(new HashTreeLeaf(first, root, oid));
		leaves.add(new HashTreeLeaf(second, root, oid));
		// the root hash is the hash of the binary sorted leaf hashes, which the TSA hashes in turn
		ByteArrayOutputStream sorted = new ByteArrayOutputStream();
		boolean firstIsLower = new ByteKey(first).compareTo(new ByteKey(second)) < 0;
		sorted.write(firstIsLower ? first : second);
		sorted.write(firstIsLower ? second : first);
		TimestampResult token = TimestampGenerator.generate(sorted.toByteArray(), new Sha256Digest(), tsa.pkcs12, PkiTestKeys.PASSWORD, null);
		byte[] encoded = new EvidenceRecord(new ArchiveTimeStamp[] {
				new ArchiveTimeStamp(root, new TimestampToken((AsnSequence) Asn1Parser.parse(token.getTimestampToken()))) }).getEncoded();

		Map<IssuerKey, List<CertificateParser>> anchors = new HashMap<>();
		TrustAnchorTable.addTrustAnchor(anchors, new CertificateParser(tsa.certificate.getEncoded(), true), null, null, null);
		CertificateChainValidator validator = new CertificateChainValidator(new KeyUsageUtils(anchors, null, null));
		EvidenceRecord record = new EvidenceRecord(new ByteArrayInputStream(encoded));
		EvidenceRecordResult result = record.verify(new Date(), null, 0, first, null, null, null, validator, 0, new ArrayList<>());
		assertTrue(result.isValid(), result.getError());
		// a hash that is no leaf of the tree is refused
		assertFalse(assertThrowsOrInvalid(record, sha256.digest("other".getBytes()), validator));
		// a signature without a time stamp is refused as such
		java.text.ParseException noTimeStamp = org.junit.jupiter.api.Assertions.assertThrows(java.text.ParseException.class,
				() -> record.verify(new Date(), token.getTimestampToken(), 0, null, null, null, null, validator, 0, new ArrayList<>()));
		assertTrue(noTimeStamp.getMessage().endsWith("carries no time stamp"), noTimeStamp.getMessage());
	}

	private static boolean assertThrowsOrInvalid(EvidenceRecord record, byte[] hash, CertificateChainValidator validator) {
		try {
			return record.verify(new Date(), null, 0, hash, null, null, null, validator, 0, new ArrayList<>()).isValid();
		} catch (java.text.ParseException e) {
			return false;
		}
	}
}
