package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashSet;

/**
 * CertificateSet is a list of multiple Certificates.
 */
public class CertificateSet extends Asn1Object implements Asn1Encodable {
  private AsnSequence entries = null;
  private HashSet<Certificate> certificateCache = null;

  /**
   * Construct a new set of certificates.
   */
  public CertificateSet() {
    entries = new AsnSequence(false);
  }

  /**
   * Save a parsed certificate set.
   * @param sequence the sequence holding the certificates.
   */
  public CertificateSet(AsnSequence sequence) {
    entries = sequence;
  }

  /**
   * Add a certificate to this set, unless it is already contained.
   */
  public void add(Certificate certificate) throws ParseException {
    if(null == certificateCache) {
      certificateCache = new HashSet<Certificate>();
      for(int i = 0; i < entries.size(); i++) {
        certificateCache.add(getCertificate(i));
      }
    }
    if(!certificateCache.contains(certificate)) {
      entries.add(certificate);
      certificateCache.add(certificate);
    }
  }

  /**
   * Get the i'th certificate in the set. The returned certificates are
   * parsed so it is easy to get the components without decoding the ASN.1
   */
  public Certificate getCertificate(int i) throws ParseException {
    Asn1Object object = entries.get(i);
    if(object instanceof AsnSequence) {
      return parseCertificate((AsnSequence)object, i);
    }
    else if(object instanceof Asn1TaggedObject) {
      return parseCertificate((AsnSequence)((Asn1TaggedObject)object).getImplicitObject(
          16), i);
    }
    else {
      return (Certificate)object;
    }
  }

  /**
   * Attempt to parse a sequence as a parsed certificate, or else as an
   * attribute certificate.
   * @param sequence bytes of a certificate or attribute certificate.
   * @param i index of certificate for error messages.
   * @return the parsed certificate.
   * @throws ParseException if the sequence is neither a cert nor an attr cert.
   */
  private static Certificate parseCertificate(AsnSequence sequence, int i)
      throws ParseException {
    try {
      return new CertificateParser(sequence);
    }
    catch(Exception e) {
      try {
        return new AttributeCertificate(sequence);
      }
      catch(Exception e2) {
        Log.exception(e);
        Log.exception(e2);
        Log.info(HexEncoder.encode(sequence.toBytes()));
        throw new ParseException("unknown certificate type in Certificates.", i);
      }
    }
  }

  /**
   * Get how many certificates are stored in this object.
   */
  public int size() { return entries.size(); }

  /**
   * Get the DER encoding of these certificates.
   */
  @Override
  public byte[] getEncoded() { return entries.getEncoded(); }

  /**
   * Encode the list of certificates to output.
   */
  @Override
  public void encode(OutputStream output) throws IOException {
    entries.encode(output);
  }

  /**
   * Get the ASN.1 DER encoded header length of this certificate.
   */
  @Override
  public long getHeaderLength() { return entries.getHeaderLength(); }

  /**
   * Get the ASN.1 DER encoded content length of this certificate.
   */
  @Override
  public long getLength() { return entries.getContentLength(); }

  /**
   * Print the certificates contained in this set.
   */
  @Override
  public String toIndentString(String indent, boolean indentFirst)
      throws ParseException {
    String lastIndent = indent + "    ";
    StringBuilder buffer = new StringBuilder();
    if(indentFirst) buffer.append(indent);
    buffer.append("{\n");
    for(int i = 0; i < size(); i++) {
      buffer.append(getCertificate(i).toIndentedString(lastIndent, true) + '\n');
    }
    buffer.append(indent + "}");
    return buffer.toString();
  }
}
