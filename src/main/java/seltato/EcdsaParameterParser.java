package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Verifies ECDSA signatures over a given hash on the curve of its domain parameters; the JDK's provider computes.
 */
public class EcdsaParameterParser {

    private final DomainParams domainParams;

    /** End of the suitability of ECDSA keys for qualified signatures by key length in bits, as the algorithm catalog sets it. */
    private static final Map<Integer, Date> VALID_UNTIL = new TreeMap<>();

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

    /**
     * Takes the end-of-life dates of ECDSA keys from the parameter entries of the algorithm catalog.
     */
    public static void parse(ParsedSignature[] parameterEntries) throws ParseException {
        parseKeyLengths("ECDSA", parameterEntries, VALID_UNTIL);
    }

    /**
     * Reads each entry's KeyLength (bits) and ValidUntil (yyyy-MM-dd) into the table, which it replaces as a whole
     * once all entries are read.
     */
    static void parseKeyLengths(String algorithm, ParsedSignature[] parameterEntries, Map<Integer, Date> table)
            throws ParseException {
        Map<Integer, Date> dates = new TreeMap<>();
        for (ParsedSignature entry : parameterEntries) {
            ParsedSignature keyLength = entry.getChild("KeyLength");
            ParsedSignature validUntil = entry.getChild("ValidUntil");
            if (null == keyLength || null == validUntil)
                throw new ParseException("KeyLength or ValidUntil missing in the " + algorithm + " parameters of the algorithm catalog", 0);
            try {
                dates.put(Integer.valueOf(keyLength.getText().trim()), new SimpleDateFormat("yyyy-MM-dd").parse(validUntil.getText()));
            } catch (RuntimeException | ParseException e) {
                throw new ParseException("Invalid " + algorithm + " parameters '" + keyLength.getText() + "', '" + validUntil.getText()
                        + "' in the algorithm catalog: " + e.getMessage(), 0);
            }
        }
        synchronized (table) {
            table.clear();
            table.putAll(dates);
        }
    }
}
