/*
 * Response that carries a result code and then two optional UTF-8 strings, an authorization code
 * and a redirect URL. Both are read and written in that order after the base response fields,
 * under tag 73.
 */
package seltato;

import java.text.ParseException;

public class AuthorizationResponse extends BaseResponse {

    private String authorizationCode;
    private String redirectUrl;

    public AuthorizationResponse(int resultCode) {
        super(resultCode);
        setTag(73);
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int i = super.parse(seq);

        // Both trailing strings are optional on parse, but the second is read only after the
        // first, so a redirect URL cannot be present without an authorization code.
        if (i < seq.size()) {
            Asn1Object o = seq.get(i++);
            if (!(o instanceof AsnUtf8String)) {
                throw new ParseException("Parameter 'authorizationCode' is not of type ASNUTF8String", 0);
            }
            authorizationCode = o.toString();
        }
        if (i < seq.size()) {
            Asn1Object o = seq.get(i++);
            if (!(o instanceof AsnUtf8String)) {
                throw new ParseException("Parameter 'redirectUrl' is not of type ASNUTF8String", 0);
            }
            redirectUrl = o.toString();
        }
        return i;
    }

    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        // Encode writes both strings unconditionally, while parse treats each of them as optional.
        seq.add(new AsnUtf8String(authorizationCode));
        seq.add(new AsnUtf8String(redirectUrl));
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
