package seltato;

/**
 * The hashes of a node of a hash tree (RFC 4998) in the four orders in which a verifier may meet them.
 */
public class HashTree {

    private final byte[] originalHash;
    private final byte[] sortedHash;
    private final byte[] sortedUniqueHash;
    private final byte[] unsortedHash;

    /**
     * @param originalHash over the children's hashes in their order
     * @param sortedHash over the children's hashes in binary order, duplicates included
     * @param sortedUniqueHash over the children's hashes in binary order without duplicates
     * @param unsortedHash over the children's unsorted hashes in their order
     */
    public HashTree(byte[] originalHash, byte[] sortedHash, byte[] sortedUniqueHash, byte[] unsortedHash) {
        this.originalHash = originalHash;
        this.sortedHash = sortedHash;
        this.sortedUniqueHash = sortedUniqueHash;
        this.unsortedHash = unsortedHash;
    }

    public byte[] getOriginalHash() {
        return originalHash;
    }

    public byte[] getSortedHash() {
        return sortedHash;
    }

    public byte[] getUnsortedHash() {
        return unsortedHash;
    }

    public byte[] getAlternateHash() {
        return unsortedHash;
    }

    /** The candidates for the root hash in the order a verifier tries them: original, sorted, sorted unique. */
    public byte[] getFirstHash() {
        return originalHash;
    }

    public byte[] getSecondHash() {
        return sortedHash;
    }

    public byte[] getThirdHash() {
        return sortedUniqueHash;
    }
}
