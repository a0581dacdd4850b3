package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * An X.509 CRL (RFC 5280): CertificateList ::= SEQUENCE { tbsCertList, signatureAlgorithm, signatureValue BIT STRING
 * }. Builds an empty version 2 CRL with a CRL number to be signed, or reads an encoded one.
 */
public class CertificateRevocationListBuilder {

    private final AsnSequence tbs;
    private final AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;
    private final CrlData content;

    /**
     * @param crlNumber the value of the CRL number extension
     */
    public CertificateRevocationListBuilder(AlgorithmIdentifier signatureAlgorithm, DistinguishedName issuer,
            Date thisUpdate, Date nextUpdate, BigInteger crlNumber) throws ParseException {
        this.signatureAlgorithm = signatureAlgorithm;
        tbs = new AsnSequence(true);
        tbs.add(new Asn1Integer(BigInteger.ONE));
        tbs.add(signatureAlgorithm);
        tbs.add(issuer);
        tbs.add(new ASNGeneralizedTime(thisUpdate, false));
        if (nextUpdate != null) {
            tbs.add(new ASNGeneralizedTime(nextUpdate, false));
        }
        AsnSequence extension = new AsnSequence(true);
        extension.add(Asn1ObjectId.of(Asn1ObjectId.CRL_NUMBER));
        extension.add(new Asn1OctetString(new Asn1Integer(crlNumber).getEncoded()));
        AsnSequence extensions = new AsnSequence(true);
        extensions.add(extension);
        tbs.add(new Asn1TaggedObject(extensions, 0, false));
        content = new CrlData((AsnSequence) Asn1Parser.parse(tbs.getEncoded()));
    }

    public CertificateRevocationListBuilder(AsnSequence certificateList) throws ParseException {
        try {
            tbs = (AsnSequence) certificateList.get(0);
            signatureAlgorithm = new AlgorithmIdentifier((AsnSequence) certificateList.get(1));
            signature = ((BitStringValue) certificateList.get(2)).getContent();
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid CRL: " + e, 0);
        }
        content = new CrlData(tbs);
    }

    /**
     * Returns issuer, update times and revoked certificates.
     */
    public CrlData getContent() {
        return content;
    }

    public CrlData build() {
        return content;
    }

    /**
     * Returns the DER encoding of the TBSCertList, which the signature covers.
     */
    public byte[] getTbsEncoded() {
        return tbs.getEncoded();
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getEncoded() {
        AsnSequence list = new AsnSequence(true);
        list.add(tbs);
        list.add(signatureAlgorithm);
        list.add(new BitStringValue((byte) 0, signature));
        return list.getEncoded();
    }

    /**
     * Checks the signature with the key of the issuer's certificate.
     *
     * @param at the time for checkIssuerValidity, null for now
     * @param checkIssuerValidity whether the issuer's certificate must be valid at that time
     * @param errors receives the reasons of a failed check
     */
    public boolean verifySignature(CertificateParser issuer, Date at, boolean checkIssuerValidity, List<String> errors)
            throws ParseException {
        Date time = at == null ? new Date() : at;
        if (checkIssuerValidity && (time.before(issuer.getNotBefore()) || time.after(issuer.getNotAfter()))) {
            errors.add("The certificate of the CRL issuer is not valid at " + time);
            return false;
        }
        if (signature == null || !signatureAlgorithm.verifySignature(issuer.getCertificate().getPublicKey(), getTbsEncoded(), signature)) {
            errors.add("The signature of the CRL does not match the key of " + issuer.getSubject());
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        try {
            return tbs.toIndentString("", false);
        } catch (ParseException e) {
            return "CRL: " + e.getMessage();
        }
    }
}
