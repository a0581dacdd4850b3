/*
 * Tests ID token parsing and RS256 verification against a JWKS built from an RSA key pair
 * generated once for the class. Tokens are signed either by the local sign helper or by
 * JwsSerializer with the same private key inside a PrivateKeyHolder. verify then gets the allowed
 * algorithms and the key set, so one valid token is enough to show each kind of rejection by
 * changing a single part.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdTokenTest {

    /**
     * Set once in makeKey and shared by every test; jwks holds the matching public key under kid
     * k1.
     */
    private static KeyPair keys;
    private static JsonArray jwks;

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        // A JWK's n and e are unsigned big-endian bytes in Base64url without padding, so each
        // value passes through unsigned() before b64().
        jwks = JsonParser.parse("{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"kid\":\"k1\",\"n\":\"" + b64(unsigned(publicKey.getModulus()))
                + "\",\"e\":\"" + b64(unsigned(publicKey.getPublicExponent())) + "\"}]}").getJsonArray("keys");
    }

    /** An ID token signed by the provider's key passes, and its claims can be read. */
    @Test
    void verifiesTokenOfTheProvider() throws Exception {
        IdToken token = new IdToken(sign("{\"alg\":\"RS256\",\"kid\":\"k1\"}", claims(3600)));
        assertTrue(token.verify(List.of("RS256"), jwks));
        assertEquals("alice", token.getClaim("sub"));
    }

    /** A changed payload, an expired token, an unknown key and an algorithm not offered fail. */
    @Test
    void rejectsForgedExpiredOrUnexpectedTokens() throws Exception {
        String good = sign("{\"alg\":\"RS256\",\"kid\":\"k1\"}", claims(3600));
        String[] parts = good.split("\\.");
        // Keeps the original header and signature but swaps in a payload with another subject, so
        // the signature no longer covers the signing input.
        String forged = parts[0] + "." + b64(claims(3600).replace("alice", "mallory").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertFalse(new IdToken(forged).verify(List.of("RS256"), jwks));
        // claims(-60) sets exp one minute before now, so the signature is valid but the token has
        // expired.
        assertFalse(new IdToken(sign("{\"alg\":\"RS256\",\"kid\":\"k1\"}", claims(-60))).verify(List.of("RS256"), jwks));
        // A kid that the key set does not hold leaves no key to check the signature with.
        assertFalse(new IdToken(sign("{\"alg\":\"RS256\",\"kid\":\"other\"}", claims(3600))).verify(List.of("RS256"), jwks));
        // The token is well signed, but RS256 is not among the allowed algorithms.
        assertFalse(new IdToken(good).verify(List.of("ES256"), jwks));
    }

    /** A JWS signed by JwsSerializer with a held RSA key verifies as RS256 against the key's JWK. */
    @Test
    void signsJwsWithHeldKey() throws Exception {
        java.security.interfaces.RSAPrivateCrtKey rsa = (java.security.interfaces.RSAPrivateCrtKey) keys.getPrivate();
        // Builds the holder's key from the CRT key's modulus, private exponent and both primes.
        PrivateKeyHolder holder = new PrivateKeyHolder(new RsaPrivateKey(rsa.getModulus(), rsa.getPrivateExponent(), rsa.getPrimeP(), rsa.getPrimeQ()), new java.security.SecureRandom());
        java.util.Map<String, Object> header = new java.util.HashMap<>(java.util.Map.of("alg", "RS256", "kid", "k1"));
        long now = System.currentTimeMillis() / 1000;
        java.util.Map<String, Object> payload = new java.util.HashMap<>(java.util.Map.of("iss", "https://idp.example", "sub", "alice", "aud", "client", "iat", now, "exp", now + 3600));
        IdToken token = new IdToken(JwsSerializer.buildJws(header, payload, true, true, holder, false));
        assertTrue(token.verify(List.of("RS256"), jwks));
        assertEquals("alice", token.getClaim("sub"));
    }

    /** A token without three parts or without alg is no ID token. */
    @Test
    void malformedTokensAreRefused() {
        assertThrows(ParseException.class, () -> new IdToken("abc.def"));
        // Has three parts, but the header {} carries no alg.
        assertThrows(ParseException.class, () -> new IdToken(b64("{}".getBytes()) + "." + b64("{}".getBytes()) + ".c2ln"));
    }

    /**
     * iat is now in epoch seconds and exp is now plus secondsValid; with 3600 the token lasts an
     * hour, and a negative value gives a token that has already expired.
     */
    private static String claims(long secondsValid) {
        long now = System.currentTimeMillis() / 1000;
        return "{\"iss\":\"https://idp.example\",\"sub\":\"alice\",\"aud\":\"client\",\"iat\":" + now + ",\"exp\":" + (now + secondsValid) + "}";
    }

    private static String sign(String header, String claims) throws Exception {
        String input = b64(header.getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signed input is the ASCII text header.payload of the two Base64url parts, as JWS
        // defines it, not the raw JSON.
        signer.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64(signer.sign());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a sign byte of zero when the top bit is set, as for a 2048-bit modulus:
        // 257 bytes starting with 0 become the 256 magnitude bytes. The exponent 65537 gives 3
        // bytes with no such prefix and is returned as is.
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * JWS and JWK use Base64url without padding; padded output would not match the expected
     * encoding.
     */
    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
