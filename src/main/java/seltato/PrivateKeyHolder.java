package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECPrivateKeySpec;
import java.text.ParseException;

/**
 * A private key that the program holds itself and signs with: an RSA key (PKCS#1 v1.5) or an elliptic curve key
 * (ECDSA), both over a given hash.
 */
public class PrivateKeyHolder implements SignatureProvider {

    private final PrivateKeySpec key;
    private final SecureRandom random;

    /**
     * @throws CipherKeyException if there is no key or the RSA values do not form a key
     */
    public PrivateKeyHolder(PrivateKeySpec key, SecureRandom random) throws CipherKeyException {
        if (key == null) {
            throw new CipherKeyException("No private key to hold");
        }
        if (key instanceof RsaPrivateKey) {
            try {
                ((RsaPrivateKey) key).toPrivateKey();
            } catch (GeneralSecurityException | ArithmeticException e) {
                throw new CipherKeyException("Invalid RSA private key: " + e.getMessage());
            }
        }
        this.key = key;
        this.random = random;
    }

    /**
     * @param encryptedPkcs8 a PKCS#8 EncryptedPrivateKeyInfo
     */
    public PrivateKeyHolder(byte[] encryptedPkcs8, String password, SecureRandom random)
            throws ParseException, IOException, CipherKeyException {
        this(PrivateKeyInfoCodec.decodePrivateKey(
                PrivateKeyInfoCodec.decryptPrivateKeyInfoFromStream(new ByteArrayInputStream(encryptedPkcs8), password)), random);
    }

    /**
     * Returns the public key of an RSA key.
     */
    public RsaPublicKey getPublicKey() {
        RsaPrivateKey rsa = (RsaPrivateKey) key;
        return new RsaPublicKey(rsa.getModulus(), rsa.getPublicExponent());
    }

    public boolean isEcc() {
        return key instanceof EcPrivateKey;
    }

    /**
     * The key comes without certificates.
     */
    @Override
    public CertificateParser[] getCertificates() {
        return new CertificateParser[0];
    }

    /**
     * @param dtbs the hash to sign
     * @param digestInfo the DigestInfo of the hash, which an RSA key signs
     * @param usePss RSASSA-PSS, which this holder does not make
     */
    @Override
    public byte[] sign(byte[] dtbs, byte[] digestInfo, HashAlgorithm hashObj, boolean usePss, boolean cmsDtbs)
            throws ServiceException {
        try {
            if (key instanceof EcPrivateKey) {
                EcPrivateKey ec = (EcPrivateKey) key;
                Signature signer = Signature.getInstance("NONEwithECDSA");
                signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                        new ECPrivateKeySpec(ec.getPrivateValue(), ec.getDomainParams().getSpec())), random);
                signer.update(dtbs);
                return signer.sign();
            }
            if (usePss) {
                throw new ServiceException("The held RSA key signs with PKCS#1 v1.5 padding only");
            }
            RsaPrivateKey rsa = (RsaPrivateKey) key;
            return rsa.rawSign(DigestInfoEncoder.pad(digestInfo, (rsa.getModulus().bitLength() + 7) / 8, (byte) 1));
        } catch (GeneralSecurityException | ParseException e) {
            throw new ServiceException("Signing with the held key failed: " + e.getMessage(), e);
        }
    }

    /**
     * The held key is always there.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }
}
