package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Decrypts in CBC mode what is written to it into out: the first block written is the initialization vector, the
 * following ones the ciphertext. The cipher is a block cipher that decrypts.
 */
public class CipherOutputStream extends OutputStream {

    private final OutputStream out;
    private final BlockCipher cipher;
    private final boolean padding;
    private byte[] chain;
    private byte[] held;
    private final byte[] block;
    private int filled;
    private boolean finished;

    /**
     * @param padding whether the last block carries PKCS#5 padding, which is removed
     * @param mac whether a MAC follows the ciphertext; this stream decrypts without one
     */
    public CipherOutputStream(OutputStream out, BlockCipher cipher, boolean padding, boolean mac) {
        this.out = out;
        this.cipher = cipher;
        this.padding = padding;
        if (mac) {
            throw new IllegalArgumentException("CBC decryption with a MAC is not supported");
        }
        this.block = new byte[cipher.getBlockSize()];
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        if (finished) {
            throw new IOException("The cipher stream is finished");
        }
        while (len > 0) {
            int n = Math.min(len, block.length - filled);
            System.arraycopy(data, off, block, filled, n);
            filled += n;
            off += n;
            len -= n;
            if (filled == block.length) {
                takeBlock(block.clone());
                filled = 0;
            }
        }
    }

    private void takeBlock(byte[] ciphertext) throws IOException {
        if (chain == null) {
            chain = ciphertext;
            return;
        }
        if (held != null) {
            out.write(held);
        }
        byte[] clear = cipher.decrypt(ciphertext);
        for (int i = 0; i < clear.length; i++) {
            clear[i] ^= chain[i];
        }
        chain = ciphertext;
        held = clear;
    }

    /**
     * Writes the last block, without its padding.
     */
    public void finish() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        if (filled > 0) {
            throw new IOException("The ciphertext does not end on a block boundary");
        }
        byte[] last = held;
        if (last != null && padding) {
            int pad = last[last.length - 1] & 0xff;
            if (pad < 1 || pad > last.length) {
                throw new IOException("Invalid padding");
            }
            last = Arrays.copyOf(last, last.length - pad);
        }
        if (last != null) {
            out.write(last);
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
