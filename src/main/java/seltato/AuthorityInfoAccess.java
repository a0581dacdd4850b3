package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Authority information access (RFC 5280 4.2.2.1): SEQUENCE OF { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }.
 */
public class AuthorityInfoAccess extends CertExtension {

    /** id-ad-caIssuers */
    private static final byte[] CA_ISSUERS = Asn1ObjectId.of("1.3.6.1.5.5.7.48.2").getEncoded();

    /** id-ad-ocsp */
    private static final byte[] OCSP = Asn1ObjectId.of("1.3.6.1.5.5.7.48.1").getEncoded();

    private final List<String> caIssuerUrls = new ArrayList<>();
    private final List<String> ocspUrls = new ArrayList<>();

    public AuthorityInfoAccess(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        AsnSequence seq = (AsnSequence) value;
        for (int i = 0; i < seq.size(); i++) {
            AsnSequence description = (AsnSequence) seq.get(i);
            GeneralName location = new GeneralName((Asn1TaggedObject) description.get(1));
            if (((Asn1ObjectId) description.get(0)).matches(CA_ISSUERS) && location.getUri() != null) {
                caIssuerUrls.add(location.getUri());
            } else if (((Asn1ObjectId) description.get(0)).matches(OCSP) && location.getUri() != null) {
                ocspUrls.add(location.getUri());
            }
        }
    }

    /**
     * Returns the URLs at which the certificate of the issuer can be fetched.
     */
    public List<String> getCaIssuerUrls() {
        return caIssuerUrls;
    }

    /**
     * Returns the URLs of the OCSP responders that answer for the certificate.
     */
    public List<String> getOcspUrls() {
        return ocspUrls;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
