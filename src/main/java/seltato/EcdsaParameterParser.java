package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Verifies ECDSA signatures over a given hash on the curve of its domain parameters; the JDK's provider computes.
 */
public class EcdsaParameterParser {

    private final DomainParams domainParams;

    public EcdsaParameterParser(DomainParams domainParams) {
        this.domainParams = domainParams;
    }

    /**
     * Verifies the signature given by its values r and s.
     */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcKey key) {
        AsnSequence signature = new AsnSequence(true);
        signature.add(new Asn1Integer(r));
        signature.add(new Asn1Integer(s));
        return verify(signature, hash, key);
    }

    /**
     * @param signature Ecdsa-Sig-Value ::= SEQUENCE { r INTEGER, s INTEGER }
     * @param hash the hash of the signed data
     * @param key the public key, on the curve of this parser
     * @return true if the signature is valid
     */
    public boolean verify(AsnSequence signature, byte[] hash, EcKey key) {
        if (!domainParams.getSpec().getCurve().equals(key.getDomainParams().getSpec().getCurve())) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("NONEwithECDSA");
            verifier.initVerify(key.toPublicKey());
            verifier.update(hash);
            return verifier.verify(signature.getEncoded());
        } catch (GeneralSecurityException e) {
            Log.warn("Cannot verify an ECDSA signature: " + e.getMessage());
            return false;
        }
    }
}
