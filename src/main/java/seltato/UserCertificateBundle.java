package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A user certificate together with an optional sequence of CA
 * certificates.
 */
public class UserCertificateBundle extends Asn1Object implements Asn1Encodable {
  // The sequence.
  private AsnSequence sequence;

  // Lazy parsing boolean.
  private boolean needsParse;

  // User cert is always in index 0.
  private CertificateParser userCertificate;

  // CA certs are in index 1.
  private AsnSequence caCertificates;

  /**
   * Wrap a bundle sequence; it is parsed on first access.
   * @param sequence the user certificate followed by an optional sequence of CA certificates.
   */
  public UserCertificateBundle(AsnSequence sequence) {
    this.sequence = sequence;
    this.needsParse = true;
  }

  /**
   * Parse the certificates in this bundle.
   * @throws ParseException if the bundle could not be parsed.
   */
  public void parse() throws ParseException {
    userCertificate = new CertificateParser((AsnSequence)sequence.get(0));
    if(this.size() > 1) {
      caCertificates = (AsnSequence)sequence.get(1);
    }
    needsParse = false;
  }

  /**
   * Get the user certificate from this bundle.
   * @return the parsed user certificate.
   * @throws ParseException if the bundle could not be parsed.
   */
  public CertificateParser getUserCertificate() throws ParseException {
    if(needsParse) { parse(); }
    return userCertificate;
  }

  /**
   * Get the CA certificates from this bundle.
   * @return a sequence of cross certificate pairs.
   * @throws ParseException if the bundle could not be parsed.
   */
  public AsnSequence getCaCertificates() throws ParseException {
    if(needsParse) { parse(); }
    return caCertificates;
  }

  /**
   * Get the size of this sequence.
   * @return how many ASN.1 objects are loaded into this sequence.
   */
  public int size() {
    return sequence.size();
  }

  /**
   * Get the DER encoded bytes of this sequence.
   * @return this sequence in encoded form.
   */
  @Override
  public byte[] getEncoded() {
    return sequence.getEncoded();
  }

  /**
   * Encode this sequence to the output stream.
   * @param output place to store the encoded bytes.
   * @throws IOException if there was an I/O error writing to the output.
   */
  @Override
  public void encode(OutputStream output) throws IOException {
    sequence.encode(output);
  }

  /**
   * Get the header length of the DER encoding of this object.
   * @return bytes of encoded ASN.1 header.
   */
  @Override
  public long getHeaderLength() {
    return sequence.getHeaderLength();
  }

  /**
   * Get contents length of this ASN.1 sequence.
   * @return bytes of contents.
   */
  @Override
  public long getLength() {
    return sequence.getContentLength();
  }

  /**
   * Return human readable string.
   * @param indent indentation for new lines.
   * @param indentFirst true to indent the first line, false to not.
   * @return human readable format of this bundle.
   * @throws ParseException if the certificates could not be parsed.
   */
  @Override
  public String toIndentString(String indent, boolean indentFirst)
      throws ParseException {
    String lastIndent = indent + "    ";
    StringBuilder buffer = new StringBuilder();
    if(indentFirst) buffer.append(indent);
    buffer.append("{\n");
    buffer.append(lastIndent + "user certificate =\n");
    buffer.append(getUserCertificate().toIndentedString(
        lastIndent, true) + '\n');
    if(getCaCertificates() != null) {
      buffer.append(lastIndent + "CA certifcates =\n");
      buffer.append(lastIndent + "{\n");
      AsnSequence sequence2 = getCaCertificates();
      String lastIndent2 = indent + "        ";
      for(int k = 0; k < sequence2.size(); k++) {
        buffer.append(new CrossCertificatePair(
            (AsnSequence)sequence2.get(k)).toIndentedString(lastIndent2, true) + '\n');
      }
      buffer.append(lastIndent + "}\n");
    }
    buffer.append(indent);
    buffer.append("}");
    return buffer.toString();
  }
}
