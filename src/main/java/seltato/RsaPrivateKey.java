package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;

/**
 * An RSA private key given by modulus, private exponent and the two primes; the public exponent and the CRT values
 * follow from them. The private operation hands on to the JDK's provider.
 */
public class RsaPrivateKey implements PrivateKeySpec {

    private final BigInteger modulus;
    private final BigInteger privateExponent;
    private final BigInteger primeP;
    private final BigInteger primeQ;

    public RsaPrivateKey(BigInteger modulus, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ) {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
        this.primeP = primeP;
        this.primeQ = primeQ;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPrimeP() {
        return primeP;
    }

    public BigInteger getPrimeQ() {
        return primeQ;
    }

    /**
     * Returns the public exponent, the inverse of the private exponent modulo lcm(p-1, q-1).
     */
    public BigInteger getPublicExponent() {
        BigInteger p1 = primeP.subtract(BigInteger.ONE);
        BigInteger q1 = primeQ.subtract(BigInteger.ONE);
        BigInteger lcm = p1.divide(p1.gcd(q1)).multiply(q1);
        return privateExponent.modInverse(lcm);
    }

    public BigInteger getPrimeExponentP() {
        return privateExponent.mod(primeP.subtract(BigInteger.ONE));
    }

    public BigInteger getPrimeExponentQ() {
        return privateExponent.mod(primeQ.subtract(BigInteger.ONE));
    }

    public BigInteger getCrtCoefficient() {
        return primeQ.modInverse(primeP);
    }

    /**
     * Returns the key in the JDK's form.
     */
    public PrivateKey toPrivateKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(modulus, getPublicExponent(),
                privateExponent, primeP, primeQ, getPrimeExponentP(), getPrimeExponentQ(), getCrtCoefficient()));
    }

    /**
     * Applies the private key to a block that is already padded to the modulus length (RSA without padding).
     */
    public byte[] rawSign(byte[] paddedBlock) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, toPrivateKey());
        return cipher.doFinal(paddedBlock);
    }
}
