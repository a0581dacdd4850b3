package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * A certificate as the chain validation sees it: names, validity, key and extensions.
 */
public abstract class Certificate extends Asn1Object {

    private Date revocationDate;

    public abstract BigInteger getSerialNumber();

    public abstract DistinguishedName getSubjectName();

    public abstract DistinguishedName getIssuerDN();

    public DistinguishedName getIssuerDn() {
        return getIssuerDN();
    }

    public abstract Date getNotBefore();

    public abstract Date getNotAfter();

    /**
     * Returns the time at which the issuer of this certificate must have been valid: the time of issuance.
     */
    public Date getValidityDate() {
        return getNotBefore();
    }

    /**
     * Returns the date of a revocation known for this certificate, null if none is known.
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * Records the revocation of this certificate, as the certificate store knows it.
     */
    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * Returns the CRL reason code of a known revocation, null if none is known.
     */
    public Integer getRevocationReason() {
        return null;
    }

    /**
     * Returns the issuer name, the key under which the status of the issuing CA is known.
     */
    public DistinguishedName getIssuerHash() {
        return getIssuerDN();
    }

    /**
     * Returns the DER encoded SubjectPublicKeyInfo.
     */
    public abstract byte[] getEncodedKey();

    /**
     * Returns the extensions with the identifier, an empty array if there are none.
     */
    public abstract CertExtension[] getExtensions(Asn1ObjectId oid);

    /**
     * Returns true if the signature of this certificate verifies with the public key of issuer.
     */
    public abstract boolean isSignedBy(CertificateParser issuer);

    @Override
    public abstract String toIndentString(String ind, boolean newLine) throws ParseException;
}
