package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Date;

/**
 * Issues X.509 certificates for RSA keys, signed with SHA-256 and RSA by the key of an issuing
 * certificate, such as the server's CA for the certificates of the SecSign ID app's keys.
 */
public final class CertificateSigner
{
    private CertificateSigner()
    {
    }

    /**
     * @param modulus the modulus of the key to certify
     * @param exponent the public exponent of the key to certify
     * @param issuerKey the private key of the issuing certificate
     * @param issuerCert the issuing certificate, whose subject becomes the issuer
     * @param subject the subject of the new certificate
     * @param signing true to mark the key for signatures (key usage digitalSignature and
     *        nonRepudiation)
     */
    public static CertificateParser sign(byte[] modulus, byte[] exponent, RsaPrivateKey issuerKey,
            CertificateParser issuerCert, DistinguishedName subject, Date notBefore, Date notAfter, boolean signing)
            throws GeneralSecurityException, java.text.ParseException, java.io.IOException
    {
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(Asn1ObjectId.of("1.2.840.113549.1.1.11"), Asn1Null.INSTANCE);

        AsnSequence validity = new AsnSequence(true);
        validity.add(new ASNGeneralizedTime(notBefore, false));
        validity.add(new ASNGeneralizedTime(notAfter, false));

        AsnSequence rsaKey = new AsnSequence(true);
        rsaKey.add(new Asn1Integer(new BigInteger(1, modulus)));
        rsaKey.add(new Asn1Integer(new BigInteger(1, exponent)));
        AsnSequence publicKeyInfo = new AsnSequence(true);
        publicKeyInfo.add(new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.RSA_ENCRYPTION), Asn1Null.INSTANCE));
        publicKeyInfo.add(new BitStringValue((byte) 0, rsaKey.getEncoded()));

        byte[] serial = new byte[8];
        RequestContext.getRandom().nextBytes(serial);

        AsnSequence tbs = new AsnSequence(true);
        tbs.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(2)), 0, false));
        tbs.add(new Asn1Integer(new BigInteger(1, serial)));
        tbs.add(sha256WithRsa);
        tbs.add(issuerCert.getSubject());
        tbs.add(validity);
        tbs.add(subject);
        tbs.add(publicKeyInfo);
        if (signing)
        {
            AsnSequence keyUsage = new AsnSequence(true);
            keyUsage.add(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
            keyUsage.add(AsnBoolean.of(true));
            keyUsage.add(new Asn1OctetString(new BitStringValue((byte) 6, new byte[] { (byte) 0xC0 }).getEncoded()));
            AsnSequence extensions = new AsnSequence(true);
            extensions.add(keyUsage);
            tbs.add(new Asn1TaggedObject(extensions, 3, false));
        }

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(issuerKey.toPrivateKey(), RequestContext.getRandom());
        signer.update(tbs.getEncoded());

        AsnSequence certificate = new AsnSequence(true);
        certificate.add(tbs);
        certificate.add(sha256WithRsa);
        certificate.add(new BitStringValue((byte) 0, signer.sign()));
        return new CertificateParser(certificate.getEncoded());
    }
}
