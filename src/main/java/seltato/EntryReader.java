package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Per-index access to the entries of signed data. ReaderFactory chooses which implementation is
 * returned for a given byte array.
 */
public interface EntryReader {
  /**
   * Checks the entry at idx against the given validator. The two flags choose whether revocation
   * is checked by CRL and by OCSP.
   */
  public boolean verifyWithValidator(int idx, Date when, CertificateChainValidator validator, boolean crl, boolean ocsp,
      List<VerificationMessage> certs)
      throws IOException, ParseException, CertificateValidationException;

  public boolean verifyWithData(int idx, byte[] data, Date when, boolean checkRevocation, List<VerificationMessage> certs)
      throws IOException, ParseException, CertificateValidationException;

  /**
   * Takes two separate dates: when, and providedTime. isSeal is passed in by the caller rather
   * than read from the entry.
   */
  boolean verifyDigest(int idx, byte[] data, TimestampDigest digest, byte[] signature, Date when, Date providedTime,
      boolean isSeal, List<VerificationMessage> certificates)
      throws IOException, ParseException, CertificateValidationException;

  /**
   * Number of entries that the per-index methods work over.
   */
  int getCount();

  void setCertificateParser(CertificateParser parser);

  CertificateParser getCertificate(int idx)
      throws ParseException;

  Date getDate(int idx)
      throws ParseException;

  default CertificateParser getSignerCertificate(int idx) throws ParseException {
    return getCertificate(idx);
  }

  default Date getSigningTime(int idx) throws ParseException {
    return getDate(idx);
  }

  default String getSignerName(int idx) throws ParseException {
    return getName(idx);
  }

  default List<AttributeCertificate> getAttributeCertificates(CertificateParser cert, int idx) throws ParseException {
    return getAttributes(cert, idx);
  }

  default int getSignerCount() {
    return getCount();
  }

  default byte[] getSignatureValue(int idx) throws IOException, ParseException {
    return getSignature(idx);
  }

  default HashAlgorithm getDigestAlgorithm(int idx) throws ParseException {
    return getHashAlgorithm(idx);
  }

  /** The bytes that the signature timestamps of the entry stamp: its signature value. */
  default byte[] getTimeStampBytes(int idx) throws IOException {
    return getSignature(idx);
  }

  default TimeStampToken[] getSignatureTimeStamps(int idx) {
    return getTimeStamps(idx);
  }

  default TimeStampToken[] getArchiveTimeStampsV3(int idx) {
    return getArchiveTimeStamps(idx);
  }

  default boolean verifySignature(int idx, Date when, CertificateChainValidator validator, boolean crl, boolean ocsp,
      List<VerificationMessage> certs) throws IOException, ParseException, CertificateValidationException {
    return verifyWithValidator(idx, when, validator, crl, ocsp, certs);
  }

  default boolean verifyTimestamp(int idx, byte[] data, TimestampDigest digest, byte[] signature, Date when,
      Date providedTime, boolean isSeal, List<VerificationMessage> certificates)
      throws IOException, ParseException, CertificateValidationException {
    return verifyDigest(idx, data, digest, signature, when, providedTime, isSeal, certificates);
  }

  /** The e-mail address in the signer's certificate, null if it names none. */
  default String getSignerContact(int idx) throws ParseException {
    return getSignerCertificate(idx).getSubject().getEmail();
  }

  /** The reason for signing that the signature states, null if it states none. */
  default String getSignatureReason(int idx) throws ParseException {
    return null;
  }

  default boolean hasSignatureReason(int idx) throws ParseException {
    return getSignatureReason(idx) != null;
  }

  /** The place of signing that the signature states, null if it states none. */
  default String getSignatureLocation(int idx) throws ParseException {
    return null;
  }

  /** The signer's contact information that the signature states, null if it states none. */
  default String getSignatureContactInfo(int idx) throws ParseException {
    return null;
  }

  /** Makes the certificate of a signer known that the signature does not carry. */
  default void addCertificate(CertificateParser cert) {
    setCertificateParser(cert);
  }

  /** The certificates that the signature carries, for building the chain of its signer. */
  default CertificateParser[] getTrustAnchors(int idx) throws ParseException {
    return getCertificates(idx);
  }

  /** The bytes that the signature time stamps of the entry cover. */
  default byte[] getTimestampedHash(int idx) throws IOException {
    return getTimeStampBytes(idx);
  }

  /** The hash of the signature value of the entry, with its digest algorithm. */
  default byte[] getSignatureHash(int idx) throws IOException {
    return transform(getSignature(idx), idx);
  }

  /** The digest of the signed content that the first entry signs. */
  default byte[] getDigestValue() throws ParseException {
    return getDigest(0);
  }

  /** Reads signer certificate, signature value and digest algorithm of every entry; throws if one is damaged. */
  default void checkIntegrity() throws ParseException, IOException {
    for (int i = 0; i < getCount(); i++) {
      getSignerCertificate(i);
      getSignatureValue(i);
      getDigestAlgorithm(i);
    }
  }

  /** Whether the signature leaves out the content that it signs. */
  boolean isDetachedSignature();

  /**
   * Whether the ats-hash-index-v3 of archive time stamp V3 number archiveIndex still finds every certificate, CRL
   * and unsigned attribute that it lists in the entry idx.
   */
  boolean isHashIndexValid(int idx, int archiveIndex) throws ParseException, IOException;

  /** The hash that archive time stamp V3 number archiveIndex of entry idx must stamp, for the signed content. */
  byte[] computeDocumentHash(int archiveIndex, byte[] content, int idx) throws ParseException, IOException;

  /** The encoded OCSP response that the entry carries for the certificate with the encoded key, null if none. */
  byte[] findOcspResponse(byte[] encodedKey, int idx) throws ParseException, IOException;

  /**
   * The signature policy of the entry: its identifier and the texts of its qualifiers; an empty array for an implied
   * policy, null if the entry names none.
   */
  String[] getNotices(int idx) throws ParseException, IOException;

  String getName(int idx)
      throws ParseException;

  String getIssuer(int idx)
      throws ParseException;

  String getSerial(int idx)
      throws ParseException;

  String getHash(int idx)
      throws ParseException;

  String[] getNames(int idx);

  String getDescription(int idx)
      throws ParseException;

  List<AttributeCertificate> getAttributes(CertificateParser cert, int idx)
      throws ParseException;

  CertificateParser[] getCertificates(int idx)
      throws ParseException;

  void setCertificate(Certificate cert, int idx)
      throws ParseException;

  byte[] getData()
      throws IOException;

  byte[] getBytes(int idx)
      throws IOException;

  byte[] getRawBytes(int idx)
      throws IOException, ParseException;

  byte[] getSignature(int idx)
      throws IOException;

  boolean hasNext();

  boolean isValid(int idx);

  Date getTime(int idx);

  void setTimeStamp(TimeStampToken tst, int idx)
      throws ParseException;

  TimeStampToken[] getTimeStamps(int idx);

  TimeStampToken[] getTimeStampChain(int idx);

  void addTimeStamp(TimeStampToken ts, int idx)
      throws ParseException;

  TimeStampToken[] getArchiveTimeStamps(int idx);

  /**
   * Takes an index plus a second int bound called safe; may throw while parsing the entry.
   */
  boolean checkRange(int idx, int safe)
      throws ParseException;

  EncryptionContext getEncryptionContext()
      throws ParseException;

  /**
   * Per-entry decryption starting at offset. decryptWith takes the context explicitly.
   */
  byte[] decrypt(int idx, byte[] p, int offset)
      throws ParseException;

  byte[] decryptWith(EncryptionContext encCtx, byte[] p, int offset)
      throws ParseException, IOException;

  boolean isMarked(int i);

  void setResponse(OcspBasicResponse response, int idx)
      throws ParseException;

  byte[] transform(byte[] signature, int idx);

  byte[][] getChunks(int idx);

  CertificateRevocationListBuilder[] getRevocationLists(int idx);

  void reset()
      throws ParseException;

  byte[] readAll()
      throws IOException, ParseException;

  byte[] getPayload(int idx)
      throws ParseException;

  HashAlgorithm getHashAlgorithm(int idx)
      throws ParseException;

  byte[] getDigest(int idx)
      throws ParseException;

  TimeStampInfo getTimeStampInfo(int idx)
      throws ParseException;

  void close();

  Integer getVersion();
}
