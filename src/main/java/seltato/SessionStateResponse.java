package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Session state followed by the user name, which is left out when not set.
 */
public class SessionStateResponse extends ClientVersionInfoSequence {

    public SessionStateResponse() {
        // Fixed tag 5003, version 1.
        super(5003, 1);
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int i = super.parse(seq);

        Asn1Object obj = seq.get(i++);
        if (!(obj instanceof Asn1Integer)) {
            throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
        }
        authSessionState = ((Asn1Integer)obj).getValue().intValue();

        // The user name follows the state only when it was set.
        if (i < seq.size() && seq.get(i) instanceof AsnUtf8String) {
            secSignIdUserName = seq.get(i++).toString();
        }
        return i;
    }

    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        // A state that was never set is written as 0.
        seq.add(new Asn1Integer(BigInteger.valueOf(authSessionState)));
        // The user name is written only when set.
        if (null != secSignIdUserName) {
            seq.add(new AsnUtf8String(secSignIdUserName));
        }
    }

    public void setAuthSessionState(int authSessionState) {
        this.authSessionState = authSessionState;
    }

    public void setSecSignIdUserName(String secSignIdUserName) {
        this.secSignIdUserName = secSignIdUserName;
    }


    private int authSessionState;


    private String secSignIdUserName;
}
