package seltato;

/**
 * Tests bits of a key usage given as the first content octet of its BIT STRING (digitalSignature is the most
 * significant bit).
 */
public final class KeyUsageUtils {

    private KeyUsageUtils() {
    }

    public static boolean hasDigitalSignatureBit(int keyUsage) {
        return (keyUsage & 0x80) != 0;
    }

    public static boolean hasNonRepudiationBit(int keyUsage) {
        return (keyUsage & 0x40) != 0;
    }
}
