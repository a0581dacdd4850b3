package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts what is written to it into the attached output: in CBC mode with PKCS#5 padding over any block cipher
 * initialised to encrypt, or, authenticated, in GCM over a {@link CryptoKey}, whose tag {@link #close()} writes at the
 * end. The initialization vector itself is not written.
 */
public class CipherEncryptStream extends OutputStream {

    private OutputStream out;
    private final BlockCipher cipher;
    private final boolean padding;
    private Cipher gcm;
    private byte[] chain;
    private final byte[] block;
    private int filled;
    private boolean closed;

    /**
     * @param out the output, or null to attach it later
     * @param iv one block in CBC mode, {@link CryptoKey#getIvLength()} octets in GCM
     * @param authenticated GCM with a {@link CryptoKey}, else CBC
     * @param noPadding whether CBC leaves out the padding; then only whole blocks may be written
     */
    public CipherEncryptStream(OutputStream out, BlockCipher cipher, byte[] iv, boolean authenticated, boolean noPadding)
            throws CipherKeyException {
        this.out = out;
        this.cipher = cipher;
        this.padding = !noPadding;
        this.block = new byte[cipher.getBlockSize()];
        if (authenticated) {
            if (!(cipher instanceof CryptoKey)) {
                throw new CipherKeyException("GCM needs an AES key");
            }
            try {
                gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.ENCRYPT_MODE, ((CryptoKey) cipher).getKey(), new GCMParameterSpec(128, iv));
            } catch (GeneralSecurityException e) {
                throw new CipherKeyException("GCM: " + e.getMessage());
            }
        } else {
            if (iv == null || iv.length != block.length) {
                throw new CipherKeyException("The initialization vector must have the block size");
            }
            chain = iv.clone();
        }
    }

    /**
     * Sends the following output to out; what is already written stays where it went.
     */
    public void attachOutput(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("The cipher stream is closed");
        }
        if (gcm != null) {
            byte[] part = gcm.update(data, off, len);
            if (part != null) {
                out.write(part);
            }
            return;
        }
        while (len > 0) {
            int n = Math.min(len, block.length - filled);
            System.arraycopy(data, off, block, filled, n);
            filled += n;
            off += n;
            len -= n;
            if (filled == block.length) {
                encryptBlock();
            }
        }
    }

    private void encryptBlock() throws IOException {
        for (int i = 0; i < block.length; i++) {
            block[i] ^= chain[i];
        }
        chain = cipher.encrypt(block);
        out.write(chain);
        filled = 0;
    }

    /**
     * Writes the last block, with its padding, or the GCM tag. The output stays open.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (gcm != null) {
            try {
                out.write(gcm.doFinal());
            } catch (GeneralSecurityException e) {
                throw new IOException("GCM: " + e.getMessage(), e);
            }
        } else if (padding) {
            byte pad = (byte) (block.length - filled);
            while (filled < block.length) {
                block[filled++] = pad;
            }
            encryptBlock();
        } else if (filled > 0) {
            throw new IOException("Without padding only whole blocks can be encrypted");
        }
        out.flush();
    }
}
