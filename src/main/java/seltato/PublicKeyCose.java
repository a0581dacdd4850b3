package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Supports parsing and verifying coseKeys (cose public keys) and signatures.
 * Calling "verifyWithKey(coseKeyMap, dataAsBytes, signatureAsBytes)" will verify the signature.
 */
public class PublicKeyCose {
    /**
     * Label for mandatory key type (kty) parameter: 1
     */
    public static final Long KEY_TYPE_LABEL = 1L;
    /**
     * Label for mandatory algorithm (alg) type (e.g: rsa, ecdsa): 3
     */
    public static final Long ALG_LABEL = 3L;
    /**
     * Label for ECC curve type: -1
     */
    public static final Long CURVE_LABEL = -1L;
    /**
     * Label for ECC x-coordinate: -2
     */
    public static final Long X_COORD_LABEL = -2L;
    /**
     * Label for ECC y-coordinate: -3
     */
    public static final Long Y_COORD_LABEL = -3L;
    /**
     * Label for RSA modulus: -1
     */
    public static final Long RSA_MODULUS_LABEL = -1L;
    /**
     * Label for RSA public exponent: -2
     */
    public static final Long RSA_EXPONENT_LABEL = -2L;

    /**
     * Parse a CBOR Map from a byte array
     *
     * @param cborMap The byte array
     * @return a CBOR Map as a java Map
     * @throws IOException While parsing the byte array
     */
    public static Map<Long, Object> parseCborMap(byte[] cborMap) throws IOException {
        // An empty input gives no valid CBOR header, so the read fails with the reader's exception
        // rather than returning an empty map.
        ByteArrayInputStream bais = new ByteArrayInputStream(cborMap);
        CborReader r = new CborReader(bais);
        return readCborMap(r);
    }

    /**
     * Reads data from the CBOR-Reader "r" and returns a CBOR Map as a java Map
     *
     * @param r The CBOR-Reader
     * @return a CBOR Map as a java Map
     * @throws IOException While reading from the CBOR-Reader
     */
    public static Map<Long, Object> readCborMap(CborReader r) throws IOException {
        long mapSize = r.readMapLength();
        // A CBOR map of size 0 yields an empty HashMap.
        Map<Long, Object> cborMap = new HashMap<>();

        for (int i = 0; i < mapSize; i++) {
            // Keys must be integers. The label constants above use both positive and negative
            // values.
            Long curCborKey = r.readLong(); // must be long, no bignums!
            CborHeader valueHeader = r.readHeader();
            // Only integer values (major types 0 and 1) and byte strings (major type 2) are
            // accepted. Text strings, arrays or nested maps raise IllegalArgumentException, not
            // IOException.
            if (valueHeader.getMajorType() == 0 || valueHeader.getMajorType() == 1) {
                Long curCborValue = r.readLong(); // cur cbor value is long, is not UInt or BigNum
                // A repeated key replaces the earlier value, so only the last occurrence is kept.
                cborMap.put(curCborKey, curCborValue);
            } else if (valueHeader.getMajorType() == 2) {
                byte[] curCborValue = r.readByteString();
                cborMap.put(curCborKey, curCborValue);
            } else {
                throw new IllegalArgumentException("Can't parse public Key because type for value " + curCborKey + " is not implemented: " + CborHeader.majorTypeToString(valueHeader.getMajorType()));
            }
        }
        return cborMap;
    }

    /**
     * Returns a human readable description of the key from the given key map.
     *
     * @param keyMap The key as a CBOR Map
     * @return A human readable description of that key
     */
    public static String describeKey(Map<Long, Object> keyMap) {
        // Both kty and alg must be present as Long. A missing entry throws NullPointerException
        // and a byte-string entry throws ClassCastException.
        int kty = ((Long) keyMap.get(KEY_TYPE_LABEL)).intValue();
        int alg = ((Long) keyMap.get(ALG_LABEL)).intValue();

        String result = "Algorithm: ";
        if (alg == CoseAlgorithm.ES256.getValue())
            result += "ECDSA w/ SHA-256";
        else if (alg == CoseAlgorithm.ES384.getValue())
            result += "ECDSA w/ SHA-384";
        else if (alg == CoseAlgorithm.ES512.getValue())
            result += "ECDSA w/ SHA-512";
        else if (alg == CoseAlgorithm.PS256.getValue())
            result += "RSASSA-PSS w/ SHA-256";
        else if (alg == CoseAlgorithm.PS384.getValue())
            result += "RSASSA-PSS w/ SHA-384";
        else if (alg == CoseAlgorithm.PS512.getValue())
            result += "RSASSA-PSS w/ SHA-512";
        else if (alg == CoseAlgorithm.RS256.getValue())
            result += "RSASSA-PKCS1-v1_5 w/ SHA-256";
        else if (alg == CoseAlgorithm.RS384.getValue())
            result += "RSASSA-PKCS1-v1_5 w/ SHA-384";
        else if (alg == CoseAlgorithm.RS512.getValue())
            result += "RSASSA-PKCS1-v1_5 w/ SHA-512";
        else if (alg == CoseAlgorithm.RS1.getValue())
            result += "RSASSA-PKCS1-v1_5 w/ SHA-1";
        else if (alg == CoseAlgorithm.EdDSA.getValue())
            result += "EdDSA";
        else
            result += "Unknown (" + alg + ")";
        result += ", Type: ";

        switch (kty) {
            case 1:
                // handle okp
                result += "Elliptic Curve (OKP)";
                // Label -1 is shared. For OKP and EC2 keys it holds the curve as a Long, and for
                // RSA keys it holds the modulus as a byte array, so its type must be read
                // according to kty.
                int curve = ((Long) keyMap.get(CURVE_LABEL)).intValue();
                if (curve == 6)
                    result += ", Scheme: Ed25519 (Curve25519 w/ SHA-512)";
                else
                    result += ", Curve: Unknown (" + curve + ")";
                // OKP keys carry only an x coordinate, no y.
                byte[] x = (byte[]) keyMap.get(X_COORD_LABEL);
                result += ", X-Pos: " + Base64Codec.encode(x);
                break;
            case 2:
                // handle ec2
                result += "Elliptic Curve (EC2)";
                curve = ((Long) keyMap.get(CURVE_LABEL)).intValue();
                switch (curve) {
                    case 1:
                        result += ", Curve: secp256r1 (NIST P-256)";
                        break;
                    case 2:
                        result += ", Curve: secp384r1 (NIST P-384)";
                        break;
                    case 3:
                        result += ", Curve: secp521r1 (NIST P-521)";
                        break;
                    case 8:
                        result += ", Curve: secp256k1";
                        break;
                    default:
                        result += ", Curve: Unknown (" + curve + ")";
                        break;
                }
                x = (byte[]) keyMap.get(X_COORD_LABEL);
                byte[] y = (byte[]) keyMap.get(Y_COORD_LABEL);
                result += ", X-Pos: " + Base64Codec.encode(x);
                result += ", Y-Pos: " + Base64Codec.encode(y);
                break;
            case 3:
                // handle rsa
                result += "RSA";
                byte[] n = (byte[]) keyMap.get(RSA_MODULUS_LABEL);
                byte[] e = (byte[]) keyMap.get(RSA_EXPONENT_LABEL);
                result += ", Modulus: " + Base64Codec.encode(n);
                result += ", Exponent: " + Base64Codec.encode(e);
                break;
            default:
                result += "Unknown (" + kty + ")";
                break;
        }
        return result;
    }

    /**
     * Get the HashAlgorithm used in the given COSE algorithm
     *
     * @param alg The COSE algorithm
     * @return the HashAlgorithm used in the given COSE algorithm
     */
    public static HashAlgorithm getHashAlgorithm(CoseAlgorithm alg) {
        if (alg == null) throw new IllegalArgumentException("Can't get hash algorithm because COSE alg is null");
        switch (alg) {
            case ES256:
            case RS256:
            case PS256:
                // Each call returns a new digest instance, so a caller can update it without
                // sharing state with other callers. EdDSA is mapped to SHA-512 below.
                return new Sha256Digest();
            case ES384:
            case RS384:
            case PS384:
                return new Sha384Digest();
            case ES512:
            case RS512:
            case PS512:
            case EdDSA:
                return new Sha512Digest();
            case RS1:
                return new CipherDigest();
            default:
                throw new IllegalArgumentException("Can't get hash algorithm because COSE alg has the unknown value " + alg);
        }
    }

    /**
     * verify the given signature with the given data using the cose algorithm
     *
     * @param alg      The cose algorithm
     * @param ecc      The ecc key (x,y), is null if RSA is used
     * @param n        the RSA modulus, is null if ecc is used
     * @param e        the RSA exponent, is null if ecc is used
     * @param rawData  The data
     * @param rawSig   The sig
     * @return true if signature is valid
     * @throws ParseException While parsing the signature objects
     */
    public static boolean verifySignature(CoseAlgorithm alg, EcKey ecc, byte[] n, byte[] e, byte[] rawData, byte[] rawSig) throws ParseException {
        if (alg == null) throw new IllegalArgumentException("Can't verify COSE signature because alg is null");
        HashAlgorithm hashAlgorithm = getHashAlgorithm(alg);
        // The data is hashed here and only the digest reaches the ECDSA and RSA verifiers.
        // pubKeyHash holds the digest of rawData.
        hashAlgorithm.update(rawData);
        byte[] pubKeyHash = hashAlgorithm.digest();

        boolean sigVerified;
        if (alg == CoseAlgorithm.ES256 || alg == CoseAlgorithm.ES384 || alg == CoseAlgorithm.ES512) {
            EcdsaParameterParser ecdsaParameterParser = new EcdsaParameterParser(ecc.getDomainParams());
            // ECDSA signatures must arrive as a DER ASN.1 SEQUENCE; any other top-level ASN.1 type
            // fails the cast with ClassCastException. ecc must be non-null on this path.
            AsnSequence sequence = (AsnSequence) Asn1Parser.parse(rawSig);
            sigVerified = ecdsaParameterParser.verify(sequence, pubKeyHash, ecc);
        } else if (alg == CoseAlgorithm.PS256 || alg == CoseAlgorithm.PS384 || alg == CoseAlgorithm.PS512 || alg == CoseAlgorithm.RS256 || alg == CoseAlgorithm.RS384 || alg == CoseAlgorithm.RS512 || alg == CoseAlgorithm.RS1) {
            // PSS signatures use a salt as long as the digest, e.g. 32 bytes for PS256 and 64
            // bytes for PS512. The PKCS#1 v1.5 variants keep 0.
            int saltLength = 0;
            if (alg == CoseAlgorithm.PS256 || alg == CoseAlgorithm.PS384 || alg == CoseAlgorithm.PS512) {
                saltLength = hashAlgorithm.getDigestLength();
            }
            // Signum 1 reads the bytes as unsigned big-endian, so a leading byte of 0x80 or more
            // does not give a negative modulus or exponent. n and e must be non-null here.
            RsaPublicKey rsaPublicKey = new RsaPublicKey(new BigInteger(1, n), new BigInteger(1, e));
            sigVerified = RsaParameterParser.verify(rawSig, pubKeyHash, saltLength, hashAlgorithm.getAlgorithmId(), rsaPublicKey);
        } else {
            throw new IllegalArgumentException("Can't verify COSE signature because alg has the unknown value " + alg);
        }

        // A mismatch is logged and reported as false. Only malformed input or an unsupported alg
        // throws.
        if (!sigVerified) {
            Log.error("Can't verify signature because the sig " + HexEncoder.toHexString(rawSig) + " doesn't match the expected hash " + HexEncoder.toHexString(pubKeyHash));
        }

        return sigVerified;
    }

    /**
     * Verify the signature of the data using the provided public key.
     *
     * @param publicKey The map with the detail about the public key
     * @param data      The data as byte array
     * @param signature The signature as byte array
     * @return true if the signature is valid
     * @throws ParseException Vaildation error or exception
     */
    public static boolean verifyWithKey(Map<Long, Object> publicKey, byte[] data, byte[] signature) throws ParseException {
        // Only kty and alg are checked up front. A missing curve, coordinate, modulus or exponent
        // surfaces later as an exception from the cast or the BigInteger conversion.
        if (publicKey == null || !publicKey.containsKey(KEY_TYPE_LABEL) || !publicKey.containsKey(ALG_LABEL)) {
            throw new IllegalArgumentException("Can't parse COSE public key because it's null or missing the kty or alg parameter");
        }

        int keyType = ((Long) publicKey.get(KEY_TYPE_LABEL)).intValue();
        int intAlg = ((Long) publicKey.get(ALG_LABEL)).intValue();
        CoseAlgorithm alg = CoseAlgorithm.fromValue(intAlg);

        byte[] x, y;
        int curveType;
        DomainParams domainParams = null;

        switch (keyType) {
            case 1:
                // handle okp
                x = (byte[]) publicKey.get(X_COORD_LABEL);
                curveType = ((Long) publicKey.get(CURVE_LABEL)).intValue();
                // Only curve 6 (Ed25519) is accepted. The alg value is not used on this path, and
                // the raw data, not a digest, is passed to the verifier.
                if (curveType == 6) {
                    // Ed25519
                    return EdDsaVerifier.verifySignature(x, data, signature);
                }
                throw new IllegalArgumentException("Can't parse COSE public key because OKP curveType is not supported: " + curveType);
            case 2:
                // handle ec2
                curveType = ((Long) publicKey.get(CURVE_LABEL)).intValue();
                switch (curveType) {
                    case 1:
                        domainParams = new EcCurveP256();
                        break;
                    case 2:
                        domainParams = new EcCurveP384();
                        break;
                    case 3:
                        domainParams = new EcCurveP521();
                        break;
                    case 8:
                        // Curve 8 is recognised but rejected, as is every curve other than 1 to 3.
                        throw new IllegalArgumentException("Can't parse COSE public key because EC curveType SecP521k1 is not yet supported.");
                    default:
                        throw new IllegalArgumentException("Can't parse COSE public key because EC curveType is not supported: " + curveType);
                }

                x = (byte[]) publicKey.get(X_COORD_LABEL);
                y = (byte[]) publicKey.get(Y_COORD_LABEL);
                // The coordinates are read as unsigned big-endian integers, as with the RSA
                // values.
                EcKey ecKey = new EcKey(domainParams, new BigInteger(1, x), new BigInteger(1, y));
                return verifySignature(alg, ecKey, null, null, data, signature);
            case 3:
                // handle rsa
                byte[] n = (byte[]) publicKey.get(RSA_MODULUS_LABEL);
                byte[] e = (byte[]) publicKey.get(RSA_EXPONENT_LABEL);
                return verifySignature(alg, null, n, e, data, signature);
            default:
                throw new IllegalArgumentException("Can't parse COSE public key because kty has the unknown value " + keyType);
        }
    }
}
