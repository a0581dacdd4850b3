/*
 * Result-code-only response, retagged to 66 after the base constructor sets tag 0.
 */
package seltato;

public class ActionResponse extends BaseResponse {

    public ActionResponse(int resultCode) {
        super(resultCode);
        setTag(66);
    }
}
