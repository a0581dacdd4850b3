/*
 * A request with no fields of its own, created with tag 5007 and version 1.
 */
package seltato;

public class FixedCodeRequest extends ClientVersionInfoSequence {

    /**
     * @param messageVersionMajor
     */
    public FixedCodeRequest(int messageVersionMajor) {
        super(5007, 1);
    }

}
