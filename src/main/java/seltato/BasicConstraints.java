package seltato;


/**
 * Basic constraints (RFC 5280 4.2.1.9): SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }.
 */
public class BasicConstraints extends CertExtension {

    private boolean ca;
    private int pathLength = -1;

    public BasicConstraints(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        AsnSequence seq = (AsnSequence) value;
        for (int i = 0; i < seq.size(); i++) {
            if (seq.get(i) instanceof AsnBoolean) {
                ca = ((AsnBoolean) seq.get(i)).getValue();
            } else {
                pathLength = ((Asn1Integer) seq.get(i)).getValue().intValue();
            }
        }
    }

    public boolean isCa() {
        return ca;
    }

    /**
     * Returns the maximum number of intermediate certificates below this one, -1 when unlimited.
     */
    public int getPathLength() {
        return pathLength;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) {
        return (addIndent ? indent : "") + "cA = " + ca + (pathLength >= 0 ? ", pathLength = " + pathLength : "");
    }
}
