/*
 * Adds no fields; parse and encode come unchanged from AbstractSecSignIdRequest.
 */
package seltato;

public class SimpleResponse extends AbstractSecSignIdRequest {

    public SimpleResponse(int tag, int v) {
        super(tag, v);
    } 
}
