package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class OtpGeneratorTest {

    /** HOTP values of RFC 4226, appendix D: SHA-1, 6 digits, counters 0 to 9. */
    @Test
    void hotpMatchesRfc4226() {
        byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals(expected[counter], OtpGenerator.generate(key, counter, 6), "counter " + counter);
        }
    }

    /** With another hash and 8 digits (RFC 6238 appendix B, SHA-256, T = 59 s gives counter 1). */
    @Test
    void otherHashAndLength() {
        byte[] key = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        assertEquals("46119246", OtpGenerator.generate(key, 1, 8, new Sha256Digest()));
    }

    /** A short value is padded with leading zeros to the number of digits. */
    @Test
    void truncationPadsWithZeros() {
        byte[] hash = new byte[20];
        hash[3] = 42;
        assertEquals("000042", OtpGenerator.truncate(hash, 6));
    }
}
