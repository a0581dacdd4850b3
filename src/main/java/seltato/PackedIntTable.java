/*
 * Unpacks a run of 3- or 4-byte records from a byte array into 32-bit values, then splits them
 * into arrays of one byte per record. The constructor decodes once, and each getter calls
 * buildByteArray with the shift of its byte, optionally adding 128.
 */
package seltato;

/**
 * Reading an encoded integer array.
 */
public class PackedIntTable {

    private byte[] data;
    
    private int[] values;

    private int count;

    private boolean biased;
    
    public PackedIntTable( byte[] data, boolean full, boolean biased, int offset, int count) {
        this.data = data;
        this.count = count;
        values = new int[256];
        this.biased = biased;
        int index = offset;
        // Top byte used for three-byte records; with full set, each record's fourth byte replaces
        // it.
        int s = 255;
        for (int i = 0; i < count; i++) {
            int v = data[index++] & 0xff;
            int w = data[index++] & 0xff;
            int x = data[index++] & 0xff;
            if (full) {
                s = data[index++] & 0xff;
            }
            // For v=0x12, w=0x34, x=0x56 without full this gives 0xFF123456.
            values[i] = (s << 24) | (v << 16) | (w << 8) | x;
        }
    }

    /**
     * Bias is applied when a getter builds its array, so this affects only later calls.
     */
    public void setBiased( boolean biased ) {
        this.biased = biased;
    }
    
    public final byte[] getHighBytes() {
       return buildByteArray(16);
    }
    
    public final byte[] getMiddleBytes() {
        return buildByteArray(8);
    }
    
    public final byte[] getLowBytes() {
        return buildByteArray(0);
    }
    
    private final byte[] buildByteArray(int shift) {
        byte[] result = new byte[count];
        if (shift <= 0) {
            for (int i = 0; i < count; i++) {
                result[i] = (byte)values[i];
            }
        } else {
            for (int i = 0; i < count; i++) {
                result[i] = (byte)(values[i] >> shift);
            }
        }
        
        if (biased) {
            for (int i = 0; i < result.length; i++) {
                // Byte addition wraps, so 0x10 becomes 0x90 and 0xF0 becomes 0x70.
                result[i] += 128;
            }
        }
        
        return result;
    }
    
}
