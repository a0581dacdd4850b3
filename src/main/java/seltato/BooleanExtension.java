/*
 * Holds a certificate extension whose value is an ASN.1 boolean; the constructor keeps the OID,
 * critical flag and raw value, and unpacks the boolean once for getValue and the text form.
 */
package seltato;

public class BooleanExtension extends CertExtension {
  private boolean value2;

  public BooleanExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    // The cast throws ClassCastException unless the value is an AsnBoolean.
    this.value2 = ((AsnBoolean)value).getValue();
  }

  @Override
  public Asn1ObjectId getOid() { return Asn1ObjectId.of(Asn1ObjectId.BOOLEAN_EXTENSION); }

  public boolean getValue() { return this.value2; }

  @Override
  public String toIndentString(String indent, boolean indentFirst) {
    StringBuilder buffer = new StringBuilder();
    if(indentFirst) buffer.append(indent);
    buffer.append(value2);
    return buffer.toString();
  }
}
