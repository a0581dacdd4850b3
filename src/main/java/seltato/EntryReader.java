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
      List<Certificate2> certs)
      throws IOException, ParseException, CertificateValidationException;

  public boolean verifyWithData(int idx, byte[] data, Date when, boolean checkRevocation, List<Certificate2> certs)
      throws IOException, ParseException, CertificateValidationException;

  /**
   * Takes two separate dates: when, and providedTime. isSeal is passed in by the caller rather
   * than read from the entry.
   */
  boolean verifyDigest(int idx, byte[] data, TimestampDigest digest, byte[] signature, Date when, Date providedTime,
      boolean isSeal, List<Certificate2> certificates)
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

  default byte[] getSignatureValue(int idx) throws IOException {
    return getSignature(idx);
  }

  default HashAlgorithm getDigestAlgorithm(int idx) throws ParseException {
    return getHashAlgorithm(idx);
  }

  /** The bytes that the signature timestamps of the entry stamp: its signature value. */
  default byte[] getTimeStampBytes(int idx) throws IOException {
    return getSignatureValue(idx);
  }

  default TimeStampToken[] getSignatureTimeStamps(int idx) {
    return getTimeStamps(idx);
  }

  default TimeStampToken[] getArchiveTimeStampsV3(int idx) {
    return getArchiveTimeStamps(idx);
  }

  default boolean verifySignature(int idx, Date when, CertificateChainValidator validator, boolean crl, boolean ocsp,
      List<Certificate2> certs) throws IOException, ParseException, CertificateValidationException {
    return verifyWithValidator(idx, when, validator, crl, ocsp, certs);
  }

  default boolean verifyTimestamp(int idx, byte[] data, TimestampDigest digest, byte[] signature, Date when,
      Date providedTime, boolean isSeal, List<Certificate2> certificates)
      throws IOException, ParseException, CertificateValidationException {
    return verifyDigest(idx, data, digest, signature, when, providedTime, isSeal, certificates);
  }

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
