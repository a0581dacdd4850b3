/*
 * Request with no fields beyond those AbstractSecSignIdRequest handles.
 */
package seltato;

public class SimpleRequest2 extends AbstractSecSignIdRequest {

    public SimpleRequest2(int tag, int v) {
        super(tag, v);
    }
}
