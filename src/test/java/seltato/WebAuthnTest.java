/*
 * Tests the WebAuthn checks of the FIDO login and registration steps: WebAuthnVerifier on
 * assertions, AuthenticatorData parsing, FidoRegistrationVerifier with packed self attestation,
 * and PublicKeyCose signature checks for EC, RSA and Ed25519 keys. One P-256 key pair made in
 * makeKey signs everything the EC tests need, and its public point is kept as a COSE map. The
 * helpers at the end build what a browser would send: client data JSON, 37-byte authenticator
 * data, the signed bytes (authenticator data plus the client-data hash) and a base64url
 * PublicKeyCredential.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.FidoCredential;

/** A WebAuthn assertion (webauthn.get) as a browser sends it to the FIDO login step. */
class WebAuthnTest {

    /**
     * The relying party whose SHA-256 hash opens every authenticator data, unless a test passes
     * another ID.
     */
    private static final String RP_ID = "login.example.com";
    /**
     * 32 ASCII bytes, stored as standard base64 in the credential and sent as base64url without
     * padding in the client data.
     */
    private static final byte[] CHALLENGE = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /**
     * Made once for the class and only read by the tests.
     */
    private static KeyPair keys;
    private static Map<Long, Object> coseKey;

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) keys.getPublic();
        // The COSE form of the EC public key under PublicKeyCose's labels: key type 2 (EC2),
        // algorithm -7 (ES256) and curve 1 (P-256), with both coordinates as 32-byte big-endian
        // values.
        coseKey = new HashMap<>();
        coseKey.put(PublicKeyCose.KEY_TYPE_LABEL, 2L);
        coseKey.put(PublicKeyCose.ALG_LABEL, -7L);
        coseKey.put(PublicKeyCose.CURVE_LABEL, 1L);
        coseKey.put(PublicKeyCose.X_COORD_LABEL, fixed(pub.getW().getAffineX()));
        coseKey.put(PublicKeyCose.Y_COORD_LABEL, fixed(pub.getW().getAffineY()));
    }

    /** The client data, RP ID hash and counter pass, and the signature verifies with the COSE key of the credential. */
    @Test
    void assertionOfTheRegisteredKeyVerifies() throws Exception {
        String clientData = clientData("webauthn.get", "https://" + RP_ID, CHALLENGE);
        // Counter 6 is above the stored count of 5, and flags 0x05 set the user-present and
        // user-verified bits.
        byte[] authData = authData(RP_ID, 0x05, 6);
        byte[] signature = sign(authData, clientData);
        PublicKeyCredential response = response(clientData, authData, signature);

        assertDoesNotThrow(() -> WebAuthnVerifier.verify(response, credential(5L)));
        // The signature covers the authenticator data followed by the SHA-256 of the client data
        // JSON.
        assertTrue(PublicKeyCose.verifyWithKey(coseKey, signedData(authData, clientData), response.getSignature().getBytes()));
        // The data is the same except for counter 7, so the signature made over counter 6 must not
        // verify.
        byte[] forged = signedData(authData(RP_ID, 0x05, 7), clientData);
        assertFalse(PublicKeyCose.verifyWithKey(coseKey, forged, response.getSignature().getBytes()));
    }

    /** The authenticator data of a registration carries the credential ID and COSE key that later assertions are checked with. */
    @Test
    void registeredKeyIsReadFromTheAuthenticatorData() throws Exception {
        ECPublicKey pub = (ECPublicKey) keys.getPublic();
        // A CBOR COSE EC key of 77 bytes: 10 bytes before X, then X, 3 bytes before Y, then Y (10
        // + 32 + 3 + 32).
        ByteBuffer cose = ByteBuffer.allocate(77).put(new byte[] { (byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20 })
                .put(fixed(pub.getW().getAffineX())).put(new byte[] { 0x22, 0x58, 0x20 }).put(fixed(pub.getW().getAffineY()));
        byte[] credentialId = { 9, 8, 7, 6, 5 };
        // Registration authenticator data: the 37 bytes with flag bit 0x40 added for attested
        // credential data, a zero 16-byte AAGUID, the big-endian 2-byte length 5, the credential
        // ID and the COSE key, 137 bytes in all.
        byte[] registration = ByteBuffer.allocate(37 + 16 + 2 + credentialId.length + 77).put(authData(RP_ID, 0x45, 0))
                .put(new byte[16]).putShort((short) credentialId.length).put(credentialId).put(cose.array()).array();

        AuthenticatorData parsed = AuthenticatorData.parse(registration);
        assertTrue(Arrays.equals(credentialId, parsed.getCredentialId().getBytes()));
        String clientData = clientData("webauthn.get", "https://" + RP_ID, CHALLENGE);
        byte[] assertion = authData(RP_ID, 0x05, 1);
        // The key parsed from the registration must verify a later assertion signed with the same
        // private key.
        assertTrue(PublicKeyCose.verifyWithKey(parsed.getCredentialPublicKey(), signedData(assertion, clientData), sign(assertion, clientData)));
        // Three trailing bytes after the COSE key must make parsing fail.
        assertThrows(IllegalArgumentException.class, () -> AuthenticatorData.parse(Arrays.copyOf(registration, registration.length + 3)));
    }

    /** A registration with packed self attestation verifies with the new credential's own key; a forged signature fails. */
    @Test
    void packedSelfAttestationOfARegistration() throws Exception {
        ECPublicKey pub = (ECPublicKey) keys.getPublic();
        ByteBuffer cose = ByteBuffer.allocate(77).put(new byte[] { (byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20 })
                .put(fixed(pub.getW().getAffineX())).put(new byte[] { 0x22, 0x58, 0x20 }).put(fixed(pub.getW().getAffineY()));
        // The same layout with a 3-byte credential ID: 37 + 16 + 2 + 3 + 77 = 135 bytes.
        byte[] registration = ByteBuffer.allocate(37 + 16 + 2 + 3 + 77).put(authData(RP_ID, 0x45, 0))
                .put(new byte[16]).putShort((short) 3).put(new byte[] { 1, 2, 3 }).put(cose.array()).array();
        String clientData = clientData("webauthn.create", "https://" + RP_ID, CHALLENGE);
        // Sign count 0, as for a credential that is only now being registered.
        FidoCredential credential = credential(0L);
        credential.setConformanceTest(false);
        // In packed self attestation, the new credential's own key signs the registration
        // authenticator data plus the client-data hash.
        byte[] sig = sign(registration, clientData);

        // The statement holds only alg and sig, with no certificate chain, and the result must be
        // SELF.
        AttestationResult result = FidoRegistrationVerifier.verifyFidoAttestation("packed", new AttestationInput(Map.of("alg", -7L, "sig", sig)),
                AuthenticatorData.parse(registration), clientData, credential, null);
        assertTrue(result.getAttestationType() == AttestationType.SELF);
        // Flipping the lowest bit of the last signature byte must make the same call throw; the
        // array is changed in place, and the lambda sees the change.
        sig[sig.length - 1] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> FidoRegistrationVerifier.verifyFidoAttestation("packed",
                new AttestationInput(Map.of("alg", -7L, "sig", sig)), AuthenticatorData.parse(registration), clientData, credential, null));
    }

    /** Another origin, another challenge, another RP, a counter that did not grow or a wrong type fail. */
    @Test
    void mismatchingAssertionsAreRefused() throws Exception {
        // Each case below changes one thing against the good values; the signature is 8 zero bytes
        // throughout.
        byte[] authData = authData(RP_ID, 0x05, 6);
        String otherOrigin = clientData("webauthn.get", "https://evil.example.org", CHALLENGE);
        String otherChallenge = clientData("webauthn.get", "https://" + RP_ID, "another challenge".getBytes(StandardCharsets.US_ASCII));
        String good = clientData("webauthn.get", "https://" + RP_ID, CHALLENGE);

        assertThrows(IllegalArgumentException.class, () -> WebAuthnVerifier.verify(response(otherOrigin, authData, new byte[8]), credential(5L)));
        assertThrows(IllegalArgumentException.class, () -> WebAuthnVerifier.verify(response(otherChallenge, authData, new byte[8]), credential(5L)));
        // An RP ID hash of another host is refused.
        assertThrows(IllegalArgumentException.class,
                () -> WebAuthnVerifier.verify(response(good, authData("other.example.com", 0x05, 6), new byte[8]), credential(5L)));
        // The stored count of 6 equals the counter of 6, which counts as not grown.
        assertThrows(IllegalArgumentException.class, () -> WebAuthnVerifier.verify(response(good, authData, new byte[8]), credential(6L)));
        // A type other than webauthn.get is refused.
        assertThrows(IllegalArgumentException.class,
                () -> WebAuthnVerifier.verify(response(clientData("payment.get", "https://" + RP_ID, CHALLENGE), authData, new byte[8]), credential(5L)));
        // An origin on a subdomain of the RP ID is accepted.
        assertDoesNotThrow(() -> WebAuthnVerifier.verify(response(clientData("webauthn.get", "https://eu." + RP_ID, CHALLENGE), authData, new byte[8]),
                credential(5L)));
    }

    /** RSA (PKCS#1 and PSS) and Ed25519 keys of a credential verify too; an unsupported curve is refused. */
    @Test
    void otherCoseKeyTypes() throws Exception {
        byte[] data = "authenticator data and client data hash".getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key under key type 3 with algorithm -257 (RS256). Modulus and exponent
        // come from BigInteger.toByteArray, so they may have a leading zero byte.
        rsaGenerator.initialize(2048);
        KeyPair rsa = rsaGenerator.generateKeyPair();
        RSAPublicKey rsaPub = (RSAPublicKey) rsa.getPublic();
        Map<Long, Object> rsaKey = new HashMap<>();
        rsaKey.put(PublicKeyCose.KEY_TYPE_LABEL, 3L);
        rsaKey.put(PublicKeyCose.ALG_LABEL, -257L);
        rsaKey.put(PublicKeyCose.RSA_MODULUS_LABEL, rsaPub.getModulus().toByteArray());
        rsaKey.put(PublicKeyCose.RSA_EXPONENT_LABEL, rsaPub.getPublicExponent().toByteArray());
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initSign(rsa.getPrivate());
        rs256.update(data);
        byte[] rsaSignature = rs256.sign();
        assertTrue(PublicKeyCose.verifyWithKey(rsaKey, data, rsaSignature));
        assertFalse(PublicKeyCose.verifyWithKey(rsaKey, "other data".getBytes(StandardCharsets.UTF_8), rsaSignature));

        // The same key switched to -37 (PS256): RSASSA-PSS with SHA-256, MGF1 over SHA-256, a
        // 32-byte salt and trailer field 1.
        rsaKey.put(PublicKeyCose.ALG_LABEL, -37L);
        Signature ps256 = Signature.getInstance("RSASSA-PSS");
        ps256.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        ps256.initSign(rsa.getPrivate());
        ps256.update(data);
        assertTrue(PublicKeyCose.verifyWithKey(rsaKey, data, ps256.sign()));

        KeyPair ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Key type 1 (OKP), algorithm -8 (EdDSA) and curve 6 (Ed25519). The raw 32-byte public key
        // is the tail of the X.509 encoding.
        byte[] encoded = ed.getPublic().getEncoded();
        Map<Long, Object> edKey = new HashMap<>();
        edKey.put(PublicKeyCose.KEY_TYPE_LABEL, 1L);
        edKey.put(PublicKeyCose.ALG_LABEL, -8L);
        edKey.put(PublicKeyCose.CURVE_LABEL, 6L);
        edKey.put(PublicKeyCose.X_COORD_LABEL, Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        Signature eddsa = Signature.getInstance("Ed25519");
        eddsa.initSign(ed.getPrivate());
        eddsa.update(data);
        assertTrue(PublicKeyCose.verifyWithKey(edKey, data, eddsa.sign()));

        // A copy of the P-256 key with curve 8 (secp256k1) must be refused with
        // IllegalArgumentException, not answered false.
        Map<Long, Object> secp256k1 = new HashMap<>(coseKey);
        secp256k1.put(PublicKeyCose.CURVE_LABEL, 8L);
        assertThrows(IllegalArgumentException.class, () -> PublicKeyCose.verifyWithKey(secp256k1, data, new byte[8]));
    }

    /**
     * The stored state of a registered credential: the RP ID, the expected challenge in standard
     * base64 and the last sign count.
     */
    private static FidoCredential credential(Long signCount) {
        FidoCredential credential = new FidoCredential();
        credential.setRpId(RP_ID);
        credential.setChallenge(Base64.getEncoder().encodeToString(CHALLENGE));
        credential.setSignCount(signCount);
        return credential;
    }

    /**
     * Credential ID bytes 1 to 4, the client data as plain JSON, and the authenticator data and
     * signature as base64url without padding; the last argument is null.
     */
    private static PublicKeyCredential response(String clientData, byte[] authData, byte[] signature) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return new PublicKeyCredential(url.encodeToString(new byte[] { 1, 2, 3, 4 }), clientData, url.encodeToString(authData),
                url.encodeToString(signature), null);
    }

    /**
     * Client data JSON with the fields in the order type, challenge, origin, crossOrigin; the
     * challenge is base64url without padding.
     */
    private static String clientData(String type, String origin, byte[] challenge) {
        return "{\"type\":\"" + type + "\",\"challenge\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(challenge)
                + "\",\"origin\":\"" + origin + "\",\"crossOrigin\":false}";
    }

    /**
     * 37 bytes: the SHA-256 of the RP ID (32 bytes), one flag byte and the counter as a big-endian
     * int (4 bytes).
     */
    private static byte[] authData(String rpId, int flags, int counter) throws Exception {
        return ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)))
                .put((byte) flags).putInt(counter).array();
    }

    /**
     * For 37 bytes of authenticator data, the result is 37 + 32 = 69 bytes.
     */
    private static byte[] signedData(byte[] authData, String clientData) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(clientData.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(authData.length + hash.length).put(authData).put(hash).array();
    }

    /**
     * ECDSA over SHA-256 with the class key; the result is in the DER encoding that Java's
     * Signature produces.
     */
    private static byte[] sign(byte[] authData, String clientData) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(signedData(authData, clientData));
        return signer.sign();
    }

    /**
     * Trims or left-pads a coordinate to exactly 32 big-endian bytes. toByteArray adds a zero sign
     * byte when the top bit is set, giving 33 bytes of which the last 32 are copied. A 31-byte
     * value lands in out[1..31] with out[0] left zero.
     */
    static byte[] fixed(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, out, 32 - len, len);
        return out;
    }
}
