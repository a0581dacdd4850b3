package seltato;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Builds and reads the PKCS #1 DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }
 * and the PKCS #1 v1.5 block padding around it.
 */
public final class DigestInfoEncoder {

    private DigestInfoEncoder() {
    }

    /**
     * Returns the SHA-256 DigestInfo of value; see {@link #encode(byte[], HashAlgorithm)}.
     */
    public static byte[] encode(byte[] value) {
        return encode(value, new Sha256Digest());
    }

    /**
     * Returns the DigestInfo of value. A value with exactly the digest length of hash is the digest itself; any
     * other value is hashed first.
     */
    public static byte[] encode(byte[] value, HashAlgorithm hash) {
        byte[] digest = value;
        if (value.length != hash.getDigestLength()) {
            hash.reset();
            hash.update(value);
            digest = hash.digest();
        }
        AsnSequence digestInfo = new AsnSequence(true);
        digestInfo.add(hash.getAlgorithmIdentifier());
        digestInfo.add(new Asn1OctetString(digest));
        return digestInfo.getEncoded();
    }

    /**
     * Pads data to a block of length octets: 00, blockType, padding, 00, data. Block type 1 pads with FF octets
     * (signatures), block type 2 with random non-zero octets (encryption).
     */
    public static byte[] pad(byte[] data, int length, byte blockType) throws ParseException {
        if (data.length > length - 11) {
            throw new ParseException("Data of " + data.length + " octets do not fit a block of " + length, 0);
        }
        byte[] block = new byte[length];
        block[1] = blockType;
        int end = length - data.length - 1;
        if (blockType == 1) {
            Arrays.fill(block, 2, end, (byte) 0xff);
        } else {
            SecureRandom random = new SecureRandom();
            for (int i = 2; i < end; i++) {
                do {
                    block[i] = (byte) random.nextInt(256);
                } while (block[i] == 0);
            }
        }
        System.arraycopy(data, 0, block, end + 1, data.length);
        return block;
    }

    /**
     * Removes the block type 1 padding of a decrypted signature (the leading 00 may be missing, as after a
     * conversion from a number). With unwrap, also reads the DigestInfo inside and returns the digest.
     *
     * @param hash the expected hash algorithm of the DigestInfo, null for any
     */
    public static byte[] decode(byte[] block, boolean unwrap, HashAlgorithm hash) throws ParseException {
        int i = block.length > 0 && block[0] == 0 ? 1 : 0;
        if (block.length < i + 11 || block[i] != 1) {
            throw new ParseException("No PKCS #1 signature block", 0);
        }
        i++;
        int start = i;
        while (i < block.length && block[i] == (byte) 0xff) {
            i++;
        }
        if (i - start < 8 || i >= block.length || block[i] != 0) {
            throw new ParseException("Invalid PKCS #1 padding", 0);
        }
        byte[] data = Arrays.copyOfRange(block, i + 1, block.length);
        if (!unwrap) {
            return data;
        }
        Asn1Object parsed = Asn1Parser.parse(data);
        if (!(parsed instanceof AsnSequence) || ((AsnSequence) parsed).size() != 2) {
            throw new ParseException("No DigestInfo in the signature block", 0);
        }
        AsnSequence digestInfo = (AsnSequence) parsed;
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier((AsnSequence) digestInfo.get(0));
        if (hash != null && !algorithm.getAlgorithm().matches(hash.getAlgorithm())) {
            throw new ParseException("DigestInfo names " + algorithm.getAlgorithm().getName(), 0);
        }
        return ((Asn1OctetString) digestInfo.get(1)).getValue();
    }
}
