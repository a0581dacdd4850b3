/*
 * Common response layer that follows the client version info fields with a mandatory integer
 * result code and three optional tagged fields: a server message, its type and an email address.
 * parse consumes positional elements and returns the next index, so subclasses continue reading
 * from there. Tagged elements go through handleTagged, which passes unknown tags to the parent.
 * encode writes the mandatory part, and encodeOptional appends the tagged extras.
 * describeResultCode maps numeric result codes to symbolic names.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class BaseResponse extends ClientVersionInfoSequence {

    /**
     * Set by the constructor and overwritten when a message is parsed into this instance.
     */
    private int resultCode;
    private String serverMessage;
    /**
     * Defaults to 0 and is only sent together with serverMessage, never on its own.
     */
    private int serverMessageType = 0;
    private String emailAddress;

    /**
     * Uses tag 0 and version 1; subclasses call setTag afterwards to pick their own message tag.
     */
    public BaseResponse(int resultCode) {
        this(0, 1, resultCode);
    }

    /**
     * Result code starts at 0 and is filled in by parse.
     */
    public BaseResponse(int tag, int v) {
        this(tag, v, 0);
    }

    public BaseResponse(int tag, int v, int resultCode) {
        super(tag, v);
        this.resultCode = resultCode;
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        // super.parse returns the index of the first element after the inherited fields, and the
        // result code must be exactly at that position.
        int i = super.parse(seq);

        Asn1Object o = seq.get(i++);
        if (o instanceof Asn1Integer) {
            Asn1Integer rc = (Asn1Integer)o;
            // BigInteger.intValue keeps only the low 32 bits, so values outside the int range come
            // out truncated.
            resultCode = rc.getValue().intValue();
            return i;
        }
        throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
    }

    @Override
    public void handleTagged(Asn1TaggedObject o) throws ParseException {
        AsnUtf8String au;
        ASNEnumerated ae;
        // Tags 100, 101 and 120 are claimed here; any other tag leaves the switch and goes to the
        // parent's handler.
        switch (o.getTag()) {
            case 100:
                // The getObject argument matches the ASN.1 universal tag of the expected type (12
                // for UTF8String, 10 for ENUMERATED). A null result is only logged and leaves the
                // field unchanged instead of failing the parse.
                au = (AsnUtf8String)o.getObject(12);
                if (au != null) {
                    serverMessage = au.toString();
                } else {
                    Log.log("Could not parse parameter tagged as 'serverMessage'.");
                }
                return;
            case 101:
                ae = (ASNEnumerated)o.getObject(10);
                if (ae != null) {
                    serverMessageType = ae.getValue().intValue();
                } else {
                    Log.log("Could not parse parameter tagged as 'serverMessageType'.");
                }
                return;
            case 120:
                au = (AsnUtf8String)o.getObject(12);
                if (au != null) {
                    emailAddress = au.toString();
                } else {
                    Log.log("Could not parse parameter tagged as 'emailAddress'.");
                }
                return;
        }
        // Unrecognized tags are delegated so that optional fields defined higher up still get
        // parsed.
        super.handleTagged(o);
    }

    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        // The result code is the first element after the inherited fields, mirroring the read
        // position in parse.
        seq.add(new Asn1Integer(BigInteger.valueOf(resultCode)));
    }

    @Override
    public void encodeOptional(AsnSequence seq) {
        super.encodeOptional(seq);
        // The message type is written only alongside a message, so a type set without a message is
        // dropped on encode. A parser that sees no tag 101 keeps the default 0.
        if (serverMessage != null) {
            seq.add(new Asn1TaggedObject(new AsnUtf8String(serverMessage), 100, true));
            seq.add(new Asn1TaggedObject(new ASNEnumerated(BigInteger.valueOf(serverMessageType)), 101, true));
        }
        // The email address is independent of the server message and is written whenever it is
        // set.
        if (emailAddress != null)
            seq.add(new Asn1TaggedObject(new AsnUtf8String(emailAddress), 120, true));

    }

    public int getResultCode() {
        return resultCode;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void setServerMessageType(int serverMessageType) {
        this.serverMessageType = serverMessageType;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Maps a result code to its symbolic name. Codes not listed, for example 11, yield an empty
     * string rather than an error.
     */
    public static String describeResultCode(int resultCode) {
        switch (resultCode) {
            case 0:
                return "OK";
            case 25:
                return "READY";
            case 10:
                return "KEYCHANGE_FAILURES_EXCEEDED";
            case 9:
                return "OVERALL_FAILURES_EXCEEDED";
            case 8:
                return "CONTINUOUS_FAILURES_EXCEEDED";
            case 7:
                return "KEY_ID_INVALID";
            case 6:
                return "DEVICE_ID_INVALID";
            case 3:
                return "SECSIGN_APP_VERSION_TOO_OLD";
            case 24:
                return "ID_IRRECOVERABLY_LOCKED";
            case 23:
                return "ID_LOCKED";
            case 105:
                return "RESTORATION_CODE_TOO_OLD";
            case 100:
                return "SERVER_IN_MAINTENANCE_MODE";
            case 200:
                return "SIGNING_IS_DISABLED";
            case 33:
                return "SESSION_CANCELLED";
            case 36:
                return "SESSION_INVALID";
            case 34:
                return "SESSION_NOT_VALID_FOR_USER";
            case 103:
                return "RESTORATION_CODE_WRONG";
            case 1:
                return "UNSUPPORTED_MESSAGE_TYPE";
            case 31:
                return "SESSION_EXPIRED";
            // -1 is the generic error code, outside the otherwise non-negative range.
            case -1:
                return "OTHER_ERROR";
            case 2:
                return "UNEXPECTED_MESSAGE";
            case 4:
                return "ANONYMOUS_IDENTITY";
            case 37:
                return "SESSION_DENIED";
            case 5:
                return "CR_AUTHENTICATION_FAILED";
            case 20:
                return "DUPLICATE_USER_ID";
            case 104:
                return "EMAIL_ADDRESS_MISSING";
            case 107:
                return "CANNOT_DELETE_CURRENT_DEVICE";
            case 39:
                return "USER_ID_FROZEN";
            case 38:
                return "FROZEN_ID_UNLOCKED";
            case 40:
                return "INVALID_SECSIGNID_USERNAME";
            case 108:
                return "CANNOT_SEND_EMAIL";
            case 106:
                return "NO_RESTORATION_CODE_SET";
            case 22:
                return "NO_SESSION_PENDING";
            case 102:
                return "IAP_RECEIPT_VALIDATION_FAILED";
            case 21:
                return "USER_ID_NOT_FOUND";
            case 30:
                return "SESSION_ID_NOT_FOUND";
            case 32:
                return "SESSION_SUSPENDED";
            case 301:
                return "LDAP_PASSWORD_MISSING";
            case 300:
                return "LDAP_PASSWORD_WRONG";
            case 302:
                return "LDAP_PASSWORD_GIVEN";
            case 303:
                return "PASSWORD_POLICY_NOT_FOUND";
            case 304:
                return "LDAP_USER_NOT_IN_GROUP";
            case 101:
                return "REQUEST_DENIED";
        }
        return "";
    }
}
