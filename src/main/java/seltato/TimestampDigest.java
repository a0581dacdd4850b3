package seltato;

/**
 * The data that a content time stamp covers, with its digest once it has been computed with the time stamp's hash
 * algorithm, so that later time stamps over the same data need not hash it again.
 */
public class TimestampDigest {

    private final byte[] data;
    private byte[] digestValue;

    public TimestampDigest(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the digest of the data, null until it has been set.
     */
    public byte[] getDigestValue() {
        return digestValue;
    }

    public void setDigestValue(byte[] digestValue) {
        this.digestValue = digestValue;
    }
}
