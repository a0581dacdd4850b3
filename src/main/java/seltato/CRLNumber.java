package seltato;

import java.math.BigInteger;

/**
 * CRL number (RFC 5280 5.2.3): an INTEGER.
 */
public class CRLNumber extends CertExtension {

    public CRLNumber(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public BigInteger getNumber() {
        return ((Asn1Integer) value).getValue();
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) {
        return (addIndent ? indent : "") + getNumber();
    }
}
