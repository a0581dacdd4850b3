/*
 * Builds one revoked-certificate record from its decoded ASN.1 sequence: the constructor reads the
 * serial number and revocation date by position and parses each element of an optional third
 * element as an extension, and getExtension then scans that list by OID.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of a CRL: serial number, revocation date and the entry's extensions.
 */
public class RevokedCertificateEntry {

    private final BigInteger serialNumber;
    private final Date revocationDate;
    private final List<CertExtension> extensions = new ArrayList<>();

    public RevokedCertificateEntry(AsnSequence entry) throws ParseException, IOException {
        serialNumber = ((Asn1Integer) entry.get(0)).getValue();
        revocationDate = ((ASNGeneralizedTime) entry.get(1)).getDate();
        // Extensions are optional, so a two-element entry leaves the list empty and getExtension
        // returns null for every OID.
        if (entry.size() > 2) {
            AsnSequence list = (AsnSequence) entry.get(2);
            for (int i = 0; i < list.size(); i++) {
                extensions.add(CertExtension.parse((AsnSequence) list.get(i)));
            }
        }
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    /** The entry's extension with the OID, or null. */
    public CertExtension getExtension(Asn1ObjectId oid) {
        for (CertExtension extension : extensions) {
            // The first match in parse order wins, so a later extension with a duplicate OID is
            // never returned.
            if (extension.getOid().matches(oid)) {
                return extension;
            }
        }
        return null;
    }
}
