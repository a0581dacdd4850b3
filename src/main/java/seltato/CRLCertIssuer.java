package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Certificate issuer of a CRL entry (RFC 5280 5.3.3): the general names of the issuer of the revoked certificate.
 */
public class CRLCertIssuer extends CertExtension {

    private final List<GeneralName> names = new ArrayList<>();

    public CRLCertIssuer(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        AsnSequence seq = (AsnSequence) value;
        for (int i = 0; i < seq.size(); i++) {
            names.add(new GeneralName((Asn1TaggedObject) seq.get(i)));
        }
    }

    /**
     * Returns the first directory name among the issuer names, null if there is none.
     */
    public DistinguishedName getIssuerName() {
        for (GeneralName name : names) {
            if (name.getDirectoryName() != null) {
                return name.getDirectoryName();
            }
        }
        return null;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        StringBuilder sb = new StringBuilder();
        for (GeneralName name : names) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(name.toIndentString(indent, addIndent || sb.length() > 0));
        }
        return sb.toString();
    }
}
