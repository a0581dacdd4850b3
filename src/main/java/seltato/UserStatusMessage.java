package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * User status message.
 *
 *
 */
public class UserStatusMessage extends BaseResponse
{

    //mandatory attributes
    protected String userId; /* UTF8String */
    protected int userStatus; /* ENUMERATED {... } */
    private String serverInfo; /* UTF8STRING */
    private String pkiVersion; /* UTF8String */

    //optional parameter
    private String identityInfoMessage; /* [102] UTF8STRING OPTIONAL */
    private String serverInfoMessage; /* [103] UTF8STRING OPTIONAL */
    private Date ticketExpiry; /* [104] GeneralizedTime OPTIONAL */

    /**
     * Creates a user status message
     *
     * @param userId userID
     * @param result result of the command
     * @param userStatus status of the user
     * @param serverInfo detailed user status information
     * @param pkiVersion PKI version
     */
    public UserStatusMessage(final String userId, final int result, final int userStatus,
                             final String serverInfo, final String pkiVersion)
    {
        // The constructor sets only the required fields. The optional ones stay null, so
        // encodeOptional writes nothing for them unless they are set.
        super(26, 1, result);
        this.userId = userId;
        this.userStatus = userStatus;
        this.serverInfo = serverInfo;
        this.pkiVersion = pkiVersion;
    }


    /**
     * Method to parse this message.
     *
     * @param seq Sequence to parse
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException {

        // Order: user id, status, server info, PKI version. encode must write the same order.
        int i = super.parse(seq);
        Asn1Object obj = seq.getElement(i++);

        if (obj instanceof AsnUtf8String) {
            this.userId = obj.toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }
        obj = seq.getElement(i++);
        if (obj instanceof ASNEnumerated) {
            // intValue keeps only the low 32 bits of the enumerated value.
            this.userStatus = ((ASNEnumerated) obj).getValue().intValue();
        } else {
            throw new ParseException("Parameter 'userStatus' is not of type ASNEnumerated", 0);
        }
        obj = seq.getElement(i++);

        if (obj instanceof AsnUtf8String) {
            this.serverInfo = obj.toString();
        } else {
            throw new ParseException("Parameter 'serverInfo' is not of type ASNUTF8String", 0);
        }
        obj = seq.getElement(i++);
        if (obj instanceof AsnUtf8String) {
            this.pkiVersion = obj.toString();
        } else {
            throw new ParseException("Parameter 'secPKIVersion' is not of type ASNUTF8String", 0);
        }

        return i;
    }

    /**
     * Method to parse optional/tagged parameter.
     *
     * @param taggedObject the tagged object to parse
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    @Override
    public void handleTagged(final Asn1TaggedObject taggedObject)
      throws ParseException {
        switch (taggedObject.getTag()) {
            case 102:
                Asn1Object obj = taggedObject.getElement(12);
                // A null element is logged and skipped, not thrown, and the field keeps its
                // previous value.
                if (obj != null) {
                    if (obj instanceof AsnUtf8String) {
                        this.identityInfoMessage = obj.toString();
                    } else {
                        throw new ParseException(
                                "Parameter 'identityInfoMessage' is not of " + "type ASNUTF8String", 0);
                    }
                } else {
                    Log.error("Could parameter tagged as 'identityInfoMessage' is null.");
                }
                break;
            case 103:
                obj = taggedObject.getElement(12);
                if (obj != null) {
                    if (obj instanceof AsnUtf8String) {
                        this.serverInfoMessage = obj.toString();
                    } else {
                        throw new ParseException(
                                "Parameter 'serverInfoMessage' is not of " + "type ASNUTF8String", 0);
                    }
                } else {
                    Log.error("Could parameter tagged as 'serverInfoMessage' is null.");
                }
                break;
            case 104:
                obj = taggedObject.getElement(24);
                if (obj != null) {
                    if (obj instanceof ASNGeneralizedTime) {
                        this.ticketExpiry = ((ASNGeneralizedTime) (obj)).getValue();
                    } else {
                        throw new ParseException(
                                "Parameter 'ticketExpiry' is not of " + "type ASNGeneralizedTime", 0);
                    }
                } else {
                    Log.error("Could parameter tagged as 'ticketExpiry' is null.");
                }
                break;
            default:
                super.handleTagged(taggedObject);
        }
    }

    /**
     * Method to encode the four mandatory attributes.
     *
     * @param seq sequence to fill
     */
    @Override
    public void encode(final AsnSequence seq) throws ParseException
    {
        // Same four fields in the same order that parse reads them.
        super.encode(seq);
        seq.add(new AsnUtf8String(this.userId));
        seq.add(new ASNEnumerated(BigInteger.valueOf(this.userStatus)));
        seq.add(new AsnUtf8String(this.serverInfo));
        seq.add(new AsnUtf8String(this.pkiVersion));
    }

    /**
     * Method to encode optional parameter.
     *
     * @param seq sequence to fill
     */
    @Override
    public void encodeOptional(final AsnSequence seq)
    {
        super.encodeOptional(seq);
        // Each optional field is written only when non-null, under the tag that handleTagged
        // expects for it.
        if (this.identityInfoMessage != null)
        {
            seq.add(new Asn1TaggedObject(new AsnUtf8String(this.identityInfoMessage),
                102, true));
        }
        if (this.serverInfoMessage != null)
        {
            seq.add(new Asn1TaggedObject(new AsnUtf8String(this.serverInfoMessage),
                103, true));
        }
        if (this.ticketExpiry != null)
        {
            seq.add(new Asn1TaggedObject(new ASNGeneralizedTime(this.ticketExpiry, false),
                104, true));
        }
    }

    public void setTicketExpiry(final Date date)
    {
        ticketExpiry = date;
    }
}
