/*
 * Takes the first key entry of a PKCS#12 store and builds a TSTInfo holding a hash of the data. It
 * wraps the TSTInfo in a CMS SignedData with one SignerInfo, whose signed attributes (content
 * type, message digest, signing certificate) are signed with SHA256withRSA. The DER of the
 * resulting ContentInfo is returned with the generation time, serial and signer certificate used
 * to build it. Only the signer's own certificate goes into the token, not its chain.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Makes RFC 3161 time stamp tokens of the registry's objects, signed (SHA-256 with RSA) with the
 * key of an uploaded PKCS#12 soft key, which so acts as the time-stamping authority.
 */
public final class TimestampGenerator {

	private static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
	private static final String TST_INFO = "1.2.840.113549.1.9.16.1.4";
	private static final String CONTENT_TYPE = "1.2.840.113549.1.9.3";
	private static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
	private static final String SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
	/** Policy of the tokens, under the arc the project uses for its own identifiers. */
	private static final String TSA_POLICY = "1.3.6.1.4.1.0.100";

	private static final SecureRandom RANDOM = new SecureRandom();

	private TimestampGenerator() {
	}

	/**
	 * @param data the object to time-stamp
	 * @param hashAlgorithm the hash of the message imprint
	 * @param softKeyPkcs12 the PKCS#12 file with the signing key and its certificate
	 * @param password the password of the PKCS#12 file
	 * @param connection the registry's database connection (not used to make the token)
	 * @return the token and its values
	 */
	public static TimestampResult generate(byte[] data, HashAlgorithm hashAlgorithm, byte[] softKeyPkcs12,
			String password, Connection connection) throws IOException, ParseException, GeneralSecurityException {
		// Both are checked before the store is opened, so a missing key or password fails with
		// this message rather than inside KeyStore.load.
		if (null == softKeyPkcs12 || null == password) {
			throw new GeneralSecurityException("A soft key in PKCS#12 format and its password are needed to sign a timestamp.");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(softKeyPkcs12), password.toCharArray());
		PrivateKey key = null;
		X509Certificate cert = null;
		// The first alias that is a key entry is taken and the rest are ignored. The store
		// password also unlocks the key.
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias)) {
				key = (PrivateKey) store.getKey(alias, password.toCharArray());
				cert = (X509Certificate) store.getCertificate(alias);
				break;
			}
		}
		// Reached with both null when no alias is a key entry.
		if (null == key || null == cert) {
			throw new GeneralSecurityException("The soft key contains no private key with a certificate.");
		}

		// One Date goes into both the TSTInfo and the result, so the stored time equals the
		// token's genTime.
		Date genTime = new Date();
		// 63 random bits give a non-negative serial from 0 to 2^63-1, which also fits in a long.
		BigInteger serial = new BigInteger(63, RANDOM);
		// Reset first so the digest covers only this data, even if the same HashAlgorithm object
		// was used before.
		hashAlgorithm.reset();
		hashAlgorithm.update(data);
		// Only the message imprint uses the caller's hash algorithm. The attribute digests and the
		// signature always use SHA-256.
		AsnSequence imprint = new AsnSequence(true);
		imprint.add(hashAlgorithm.getAlgorithmIdentifier());
		imprint.add(new Asn1OctetString(hashAlgorithm.digest()));
		AsnSequence tstInfo = new AsnSequence(true);
		// The version comes first, then policy, imprint, serial and time, the positions
		// TimeStampInfo reads them from. No optional fields are written.
		tstInfo.add(new Asn1Integer(BigInteger.ONE));
		tstInfo.add(Asn1ObjectId.of(TSA_POLICY));
		tstInfo.add(imprint);
		tstInfo.add(new Asn1Integer(serial));
		tstInfo.add(new ASNGeneralizedTime(genTime, false));
		// Encoded once: these same bytes are both hashed into the message digest attribute and
		// embedded as the content, so the digest matches what a reader finds.
		byte[] tstInfoDer = tstInfo.getEncoded();

		byte[] certDer = cert.getEncoded();
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		AsnSequence signedAttrs = new AsnSequence(false);
		signedAttrs.add(attribute(CONTENT_TYPE, Asn1ObjectId.of(TST_INFO)));
		signedAttrs.add(attribute(MESSAGE_DIGEST, new Asn1OctetString(sha256.digest(tstInfoDer))));
		AsnSequence essCertId = new AsnSequence(true);
		// The certificate hash has no algorithm identifier beside it, which leaves SHA-256, the
		// default for a signing certificate v2 ID.
		essCertId.add(new Asn1OctetString(sha256.digest(certDer)));
		AsnSequence certIds = new AsnSequence(true);
		certIds.add(essCertId);
		AsnSequence signingCertificate = new AsnSequence(true);
		signingCertificate.add(certIds);
		signedAttrs.add(attribute(SIGNING_CERTIFICATE_V2, signingCertificate));

		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		// The signature covers the encoding of the attributes themselves, not the TSTInfo. The
		// same attribute object is then placed in the SignerInfo under tag 0.
		signer.update(signedAttrs.getEncoded());
		byte[] signature = signer.sign();

		AsnSequence issuerAndSerial = new AsnSequence(true);
		// The issuer name's DER from the certificate is inserted unchanged through Der, not
		// rebuilt.
		issuerAndSerial.add(new Der(cert.getIssuerX500Principal().getEncoded()));
		issuerAndSerial.add(new Asn1Integer(cert.getSerialNumber()));
		AsnSequence signerInfo = new AsnSequence(true);
		// Version 1 goes with naming the signer by issuer and serial number.
		signerInfo.add(new Asn1Integer(BigInteger.ONE));
		signerInfo.add(issuerAndSerial);
		signerInfo.add(new AlgorithmIdentifier(Asn1ObjectId.of(SHA256), Asn1Null.INSTANCE));
		signerInfo.add(new Asn1TaggedObject(signedAttrs, 0, true));
		signerInfo.add(new AlgorithmIdentifier(Asn1ObjectId.of(RSA_ENCRYPTION), Asn1Null.INSTANCE));
		signerInfo.add(new Asn1OctetString(signature));

		AsnSequence digestAlgorithms = new AsnSequence(false);
		digestAlgorithms.add(new AlgorithmIdentifier(Asn1ObjectId.of(SHA256), Asn1Null.INSTANCE));
		AsnSequence encapContent = new AsnSequence(true);
		encapContent.add(Asn1ObjectId.of(TST_INFO));
		encapContent.add(new Asn1TaggedObject(new Asn1OctetString(tstInfoDer), 0, false));
		AsnSequence certificates = new AsnSequence(false);
		certificates.add(new Der(certDer));
		AsnSequence signerInfos = new AsnSequence(false);
		signerInfos.add(signerInfo);
		AsnSequence signedData = new AsnSequence(true);
		// Version 3, because the content type is a TSTInfo rather than plain data.
		signedData.add(new Asn1Integer(BigInteger.valueOf(3)));
		signedData.add(digestAlgorithms);
		signedData.add(encapContent);
		// Holds only the signing certificate, the same bytes returned in the result.
		signedData.add(new Asn1TaggedObject(certificates, 0, true));
		signedData.add(signerInfos);
		AsnSequence token = new AsnSequence(true);
		token.add(Asn1ObjectId.of(SIGNED_DATA));
		token.add(new Asn1TaggedObject(signedData, 0, false));

		return new TimestampResult(token.getEncoded(), genTime, serial, certDer);
	}

	/** A value given in its DER form, written as it is. */
	private static final class Der extends Asn1Object {

		/**
		 * Written as given, with no check that the bytes are valid DER.
		 */
		private final byte[] der;

		Der(byte[] der) {
			this.der = der;
		}

		@Override
		public void encode(OutputStream out) throws IOException {
			out.write(der);
		}
	}

	/**
	 * An attribute is its type ID followed by a collection holding just the one value.
	 */
	private static AsnSequence attribute(String oid, Asn1Object value) {
		AsnSequence values = new AsnSequence(false);
		values.add(value);
		AsnSequence attribute = new AsnSequence(true);
		attribute.add(Asn1ObjectId.of(oid));
		attribute.add(values);
		return attribute;
	}
}
