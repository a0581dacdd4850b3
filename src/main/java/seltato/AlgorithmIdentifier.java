/*
 * Represents an algorithm identifier as an OID plus optional parameters, held in an AsnSequence to
 * which every encoding method delegates. An identifier is built from parts, parsed from a decoded
 * sequence, or chosen by forSignature for a key type and hash. verifySignature then runs a JCA
 * verifier named by the OID. For an RSASSA-PSS identifier, the DER parameters are first decoded
 * back into a PSSParameterSpec.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class AlgorithmIdentifier extends Asn1Object {

    /**
     * Holds the encoded form; a parsed sequence is kept as read, so re-encoding reproduces its
     * elements.
     */
    private final AsnSequence sequence;
    private final Asn1ObjectId algorithm;
    private final Asn1Object parameters;

    /**
     * @param parameters the parameters, null when absent
     */
    public AlgorithmIdentifier(Asn1ObjectId algorithm, Asn1Object parameters) {
        this.algorithm = algorithm;
        this.parameters = parameters;
        sequence = new AsnSequence(true);
        sequence.add(algorithm);
        if (parameters != null) {
            // Absent parameters give a one-element sequence, as forSignature builds for EC; PKCS#1
            // v1.5 instead passes an explicit NULL.
            sequence.add(parameters);
        }
    }

    public AlgorithmIdentifier(AsnSequence sequence) throws ParseException {
        // Accepts one or two elements with an OID first; anything else is rejected with offset 0.
        if (sequence.size() < 1 || sequence.size() > 2 || !(sequence.get(0) instanceof Asn1ObjectId)) {
            throw new ParseException("Invalid AlgorithmIdentifier", 0);
        }
        this.sequence = sequence;
        this.algorithm = (Asn1ObjectId) sequence.get(0);
        this.parameters = sequence.size() > 1 ? sequence.get(1) : null;
    }

    /**
     * Returns the signature algorithm for a key of keyAlgorithm ("RSA" or "EC") with the hash: RSASSA-PSS with MGF1
     * and a salt of the hash's length, PKCS#1 v1.5 or ECDSA.
     */
    public static AlgorithmIdentifier forSignature(String keyAlgorithm, HashAlgorithm hash, boolean pss) throws ParseException {
        String name = hash.getAlgorithmName();
        try {
            if ("EC".equals(keyAlgorithm)) {
                // SHA-1 selects its own identifier; otherwise the arc ends in 2 for SHA-256, 3 for
                // SHA-384 and 4 for any other hash name.
                String id = "SHA-1".equals(name) ? "1.2.840.10045.4.1" : "1.2.840.10045.4.3." + ("SHA-256".equals(name) ? 2 : "SHA-384".equals(name) ? 3 : 4);
                return new AlgorithmIdentifier(Asn1ObjectId.of(id), null);
            }
            if (!pss) {
                return new AlgorithmIdentifier(hash.getSignatureAlgorithmId(), Asn1Null.INSTANCE);
            }
            AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
            // The salt length equals the digest length, e.g. 32 bytes for SHA-256, with MGF1 over
            // the same hash and trailer field 1; the provider's DER encoding is parsed into the
            // parameters object.
            params.init(new PSSParameterSpec(name, "MGF1", new MGF1ParameterSpec(name), hash.getDigestLength(), 1));
            return new AlgorithmIdentifier(Asn1ObjectId.of("1.2.840.113549.1.1.10"), Asn1Parser.parse(params.getEncoded()));
        } catch (GeneralSecurityException | IOException e) {
            // A provider without RSASSA-PSS support, or an encoding that cannot be parsed, is
            // reported as a ParseException at offset 0.
            throw new ParseException("No signature algorithm for " + keyAlgorithm + " with " + name + ": " + e.getMessage(), 0);
        }
    }

    /**
     * Checks a signature made with this signature algorithm (its identifier names the hash too) over data.
     *
     * @return false if the signature does not match or the algorithm is unknown
     */
    public boolean verifySignature(PublicKey key, byte[] data, byte[] signature) {
        try {
            // The verifier is looked up with the OID string as the algorithm name.
            Signature verifier = Signature.getInstance(algorithm.getIdString());
            if ("1.2.840.113549.1.1.10".equals(algorithm.getIdString())) {
                AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm.getIdString());
                // The stored parameters are decoded by the provider and set before initVerify, so
                // hash, MGF and salt length come from the identifier itself.
                params.init(parameters.getEncoded());
                verifier.setParameter(params.getParameterSpec(PSSParameterSpec.class));
            }
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IOException e) {
            // Unknown algorithms, unusable keys or parameters and malformed signatures all end
            // here and count as a failed check.
            Log.warn("Cannot verify a " + algorithm.getIdString() + " signature: " + e.getMessage());
            return false;
        }
    }

    public Asn1ObjectId getAlgorithm() {
        return algorithm;
    }

    public Asn1ObjectId getAlgorithmOid() {
        return algorithm;
    }

    /**
     * Returns the parameters, null when absent.
     */
    public Asn1Object getParameters() {
        return parameters;
    }

    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public byte[] getEncoded() {
        return sequence.getEncoded();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        sequence.encode(out);
    }

    @Override
    public long getLength() {
        return sequence.getLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append(algorithm.toIndentString(ind, false));
        // NULL parameters, as forSignature sets for PKCS#1 v1.5, are not printed; others go on the
        // next line, indented four more spaces.
        if (parameters != null && parameters != Asn1Null.INSTANCE) {
            sb.append('\n').append(parameters.toIndentString(ind + "    ", true));
        }
        return sb.toString();
    }
}
