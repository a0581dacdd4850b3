package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

/**
 * The content encryption key and initialization vector of an encrypted entry, which decrypt its parts (CBC with
 * PKCS#5 padding).
 */
public class EncryptionContext {

    private final BlockCipher cipher;
    private final byte[] iv;

    /**
     * @param cipher the content encryption cipher, initialised to decrypt
     * @param iv one block
     */
    public EncryptionContext(BlockCipher cipher, byte[] iv) {
        this.cipher = cipher;
        this.iv = iv.clone();
    }

    /**
     * Decrypts encrypted from offset to its end.
     */
    public byte[] decrypt(byte[] encrypted, int offset) throws ParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CipherOutputStream decrypting = new CipherOutputStream(out, cipher, true, false)) {
            decrypting.write(iv);
            decrypting.write(Arrays.copyOfRange(encrypted, offset, encrypted.length));
        } catch (IOException e) {
            throw new ParseException("Cannot decrypt the entry: " + e.getMessage(), offset);
        }
        return out.toByteArray();
    }
}
