package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * CRL distribution points (RFC 5280 4.2.1.13): SEQUENCE OF DistributionPoint { [0] distributionPoint { [0] fullName GeneralNames } OPTIONAL, ... }.
 */
public class CRLDistributionPoints extends CertExtension {

    private final List<String> uris = new ArrayList<>();

    public CRLDistributionPoints(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        AsnSequence seq = (AsnSequence) value;
        for (int i = 0; i < seq.size(); i++) {
            AsnSequence point = (AsnSequence) seq.get(i);
            if (point.size() == 0 || ((Asn1TaggedObject) point.get(0)).getTag() != 0) {
                continue;
            }
            Asn1TaggedObject pointName = (Asn1TaggedObject) ((Asn1TaggedObject) point.get(0)).getObject();
            if (pointName.getTag() != 0) {
                continue;
            }
            AsnSequence fullName = (AsnSequence) pointName.getObject(16);
            for (int j = 0; j < fullName.size(); j++) {
                String uri = new GeneralName((Asn1TaggedObject) fullName.get(j)).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
    }

    /**
     * Returns the URIs of the full names of the distribution points.
     */
    public List<String> getUris() {
        return uris;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return (addIndent ? indent : "") + String.join("\n" + indent, uris);
    }
}
