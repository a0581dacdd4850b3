package seltato;

/**
 * The partial hash trees of a reduced hash tree (RFC 4998) as they are written, with the position at which the child
 * level stood among the nodes of its parent.
 */
public class OverHashInfo {

    private final AsnSequence sequence = new AsnSequence(true);
    private Integer position;

    public AsnSequence getSequence() {
        return sequence;
    }

    /** Returns the position of the child level, null if none was recorded. */
    public Integer getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
