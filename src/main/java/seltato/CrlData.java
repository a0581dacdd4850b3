/*
 * Pulls the issuer, thisUpdate and revoked entries out of a parsed TBSCertList by position,
 * skipping the signature algorithm and nextUpdate; any cast, index or encoding error becomes a
 * ParseException with offset 0.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The content of an X.509 CRL (TBSCertList): issuer, update times and the revoked certificates.
 */
public class CrlData {

    private final DistinguishedName issuer;
    private final Date thisUpdate;
    private final List<RevokedCertificateEntry> revokedCertificates = new ArrayList<>();

    public CrlData(AsnSequence tbsCertList) throws ParseException {
        try {
            // A version INTEGER appears only in v2 lists; with it the issuer sits at index 2,
            // without it at index 1.
            int i = tbsCertList.get(0) instanceof Asn1Integer ? 1 : 0;
            i++; // signature algorithm
            issuer = new DistinguishedName((AsnSequence) tbsCertList.get(i++));
            thisUpdate = ((ASNGeneralizedTime) tbsCertList.get(i++)).getDate();
            // Times are read only as GeneralizedTime, so a thisUpdate of another type fails the
            // cast and ends in the ParseException.
            if (i < tbsCertList.size() && tbsCertList.get(i) instanceof ASNGeneralizedTime) {
                i++; // nextUpdate
            }
            if (i < tbsCertList.size() && tbsCertList.get(i) instanceof AsnSequence) {
                AsnSequence list = (AsnSequence) tbsCertList.get(i);
                for (int j = 0; j < list.size(); j++) {
                    revokedCertificates.add(new RevokedCertificateEntry((AsnSequence) list.get(j)));
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("Invalid CRL: " + e, 0);
        }
    }

    public DistinguishedName getIssuer() {
        return issuer;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    public List<RevokedCertificateEntry> getRevokedCertificates() {
        // Returns the list itself, so every caller shares the same instance.
        return revokedCertificates;
    }
}
