/*
 * Request with no fields beyond those AbstractSecSignIdRequest handles.
 */
package seltato;

public class BareMessage extends AbstractSecSignIdRequest {

    public BareMessage(int tag, int v) {
        super(tag, v);
    }
}
