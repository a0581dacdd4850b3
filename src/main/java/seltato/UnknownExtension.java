package seltato;

/**
 * UnknownExtension is used as the default extension type for unknown
 * extensions that can be present in X509Certificates. This class
 * displays the contents of its data.
 */
public class UnknownExtension extends CertExtension {
  private String text;

  /**
   * Construct an unknown extension from its OID, critical flag and ASN
   * data.
   */
  public UnknownExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    this.text = value.toString();
  }

  /**
   * Get the OID that this class handles.
   */
  @Override
  public Asn1ObjectId getOid() { return Asn1ObjectId.of(Asn1ObjectId.UNKNOWN_EXTENSION); }

  /**
   * Returns the unknown extension as a string.
   */
  @Override
  public String toIndentString(String indent, boolean indentFirst) {
    StringBuilder buffer = new StringBuilder();
    if(indentFirst) buffer.append(indent);
    buffer.append(text);
    return buffer.toString();
  }

}
