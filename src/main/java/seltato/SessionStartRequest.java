/*
 * Builds and reads a session-start message whose fixed part, after the parent's fields, is a
 * session id, four PNG byte arrays, a service name, a service address and an enumerated trust
 * level, in that order for both parse and encode. Eight context tags carry the optional settings:
 * handleTagged decodes each into a field, and encodeOptional writes them back, the trust flag
 * every time and the others only when they differ from their defaults. The constructor fills only
 * the session id; the rest comes from setters or from parsing.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SessionStartRequest extends BaseResponse
{

    //required parameters
    private long sessionId;
    /**
     * None of the four icon arrays is set by the constructor; they are written in this order right
     * after the session id.
     */
    private byte[] passIconPngData;
    private byte[] otherIcon1PngData;

    private byte[] otherIcon2PngData;

    private byte[] otherIcon3PngData;
    private String serviceName;
    private String serviceAddress;

    //transaction parameters
    private int serverTrust = 0;
    /**
     * Tag 105; always encoded, so false also appears on the wire.
     */
    private boolean trustFlag;
    private byte[] authToken;
    private String tokenSource;
    /**
     * Tag 114; each entry is a pair of strings, and entries of any other length are dropped with a
     * warning.
     */
    private List<String[]> transactionMetaInfo;
    /**
     * Tag 123; written only when true, so false and absent decode the same.
     */
    private boolean debugMode;
    private byte[] icon;
    private String localizedText;
    /**
     * Tag 126; written only when nonzero, so 0 and absent decode the same.
     */
    private int optionFlags;

    /**
     * Creates the message for the given session.
     *
     * @param version
     *            protocol version
     * @param sessionData
     *            the data for the session
     */
    public SessionStartRequest(int version, SessionData sessionData)
    {
        super(version);
        this.setTag(29);
        // Only the auth session id is taken from sessionData; nothing else of it is kept.
        this.sessionId = sessionData.getAuthSessionId();
    }

    /**
     * Method to parse required attributes.
     *
     * @param seq
     *            sequence to parse
     * @return postion after the last position of this request
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        // i points past the parent's fields, and every getElement(i++) consumes one slot.
        int i = super.parse(seq);
        Asn1Object obj = seq.getElement(i++);

        if (obj instanceof Asn1Integer)
        {
            // longValue keeps only the low 64 bits, so an id wider than a long is silently
            // changed.
            this.sessionId = ((Asn1Integer) obj).getValue().longValue();
        }
        else
        {
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
        }

        // The try turns an IOException from getOctets into one ParseException; ParseExceptions
        // from the type checks inside are not caught and keep their own messages.
        try
        {
            obj = seq.getElement(i++);
            if (obj instanceof Asn1OctetString)
            {
                this.passIconPngData = ((Asn1OctetString) obj).getOctets();
            }
            else
            {
                throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);
            }

            obj = seq.getElement(i++);
            if (obj instanceof Asn1OctetString)
            {
                this.otherIcon1PngData = ((Asn1OctetString) obj).getOctets();
            }
            else
            {
                throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);
            }

            obj = seq.getElement(i++);
            if (obj instanceof Asn1OctetString)
            {
                this.otherIcon2PngData = ((Asn1OctetString) obj).getOctets();
            }
            else
            {
                throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);
            }

            obj = seq.getElement(i++);
            if (obj instanceof Asn1OctetString)
            {
                this.otherIcon3PngData = ((Asn1OctetString) obj).getOctets();
            }
            else
            {
                throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);
            }
        }
        catch (IOException e)
        {
            throw new ParseException("Could not decode 'PNG image data': " + e.getMessage(), 0);
        }

        obj = seq.getElement(i++);
        if (obj instanceof AsnUtf8String)
        {
            this.serviceName = obj.toString();
        }
        else
        {
            throw new ParseException("Parameter 'serviceName' is not of type " + "ASNUTF8String", 0);
        }

        obj = seq.getElement(i++);
        if (obj instanceof AsnUtf8String)
        {
            this.serviceAddress = obj.toString();
        }
        else
        {
            throw new ParseException("Parameter 'serviceAddress' is not of type " + "ASNUTF8String", 0);
        }

        obj = seq.getElement(i++);
        if (obj instanceof ASNEnumerated)
        {
            // intValue keeps only the low 32 bits of the enumerated value.
            this.serverTrust = ((ASNEnumerated) obj).getValue().intValue();
        }
        else
        {
            throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated", 0);
        }

        // Eight required elements were consumed, so the result is the parent's index plus eight;
        // for example, 2 becomes 10.
        return i;
    }

    /**
     * Method to encode required attributes.
     *
     * @param seq
     *            sequence to fill
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public void encode(final AsnSequence seq) throws ParseException
    {

        // Must append in the same order parse reads, or a decoded copy would assign values to the
        // wrong fields.
        super.encode(seq);
        seq.add(new Asn1Integer(BigInteger.valueOf(this.sessionId)));
        seq.add(new Asn1OctetString(this.passIconPngData));
        seq.add(new Asn1OctetString(this.otherIcon1PngData));
        seq.add(new Asn1OctetString(this.otherIcon2PngData));
        seq.add(new Asn1OctetString(this.otherIcon3PngData));
        seq.add(new AsnUtf8String(this.serviceName));
        seq.add(new AsnUtf8String(this.serviceAddress));
        seq.add(new ASNEnumerated(BigInteger.valueOf(this.serverTrust)));
    }

    @Override
    public void handleTagged(final Asn1TaggedObject taggedObject) throws ParseException
    {
        Asn1Object authTokenOctets;
        AsnSequence transactionInfos;
        // Each case casts to the type it expects; a wrong type raises ClassCastException rather
        // than ParseException, and only the two octet-string cases wrap IOException.
        switch (taggedObject.getTag())
        {
            case 105:
                this.trustFlag = ((AsnBoolean) taggedObject.getElement(1)).getValue();
                break;
            case 109:
                authTokenOctets = taggedObject.getElement(4);
                try
                {
                    this.authToken = ((Asn1OctetString) authTokenOctets).getOctets();
                }
                catch (IOException e)
                {
                    throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                }
                break;
            case 113:
                this.tokenSource = ((AsnUtf8String) taggedObject.getElement(12)).toString();
                break;
            case 114:
                transactionInfos = (AsnSequence) taggedObject.getElement(16);
                // A fresh list replaces any earlier one, so a repeated tag 114 keeps only the last
                // set of pairs.
                this.transactionMetaInfo = new LinkedList<String[]>();
                for (int i = 0; i < transactionInfos.size(); i++)
                {
                    AsnSequence pair = (AsnSequence) transactionInfos.getElement(i);
                    // Pairs not of size 2 are logged and skipped; for example, three pairs where
                    // the second holds three strings yield a list of two.
                    if (pair.size() == 2)
                    {
                        this.transactionMetaInfo.add(new String[] { pair.getElement(0).toString(),
                                pair.getElement(1).toString() });
                    }
                    else
                    {
                        Log.warn("transactionMetaInfo element " + i + " has a size of " + pair.size()
                                + " but should have a size of 2: " + pair);
                    }
                }
                break;
            case 123:
                this.debugMode = ((AsnBoolean) taggedObject.getElement(1)).getValue();
                break;
            case 124:
                try
                {
                    this.icon = ((Asn1OctetString) taggedObject.getElement(4)).getOctets();
                }
                catch (IOException e)
                {
                    throw new ParseException("Could not decode the icon: " + e.getMessage(), 0);
                }
                break;
            case 125:
                this.localizedText = ((AsnUtf8String) taggedObject.getElement(12)).toString();
                break;
            case 126:
                this.optionFlags = ((Asn1Integer) taggedObject.getElement(2)).getValue().intValue();
                break;
            // Unknown tags go to the parent; in ProtocolElement a tag of 10000 or more fails the
            // parse and smaller ones are ignored.
            default:
                super.handleTagged(taggedObject);
        }
    }

    /**
     * Method to encode optional parameter.
     *
     * @param seq
     *            sequence to fill
     */
    @Override
    public void encodeOptional(final AsnSequence seq)
    {
        super.encodeOptional(seq);
        // Written unconditionally, unlike the other optional fields, so the receiver always gets
        // an explicit trust flag.
        seq.add(new Asn1TaggedObject(AsnBoolean.of(this.trustFlag), 105, true));

        if (this.authToken != null)
        {
            seq.add(new Asn1TaggedObject(new Asn1OctetString(this.authToken), 109, true));
        }
        if (this.tokenSource != null)
        {
            seq.add(new Asn1TaggedObject(new AsnUtf8String(this.tokenSource), 113, true));
        }
        if (this.transactionMetaInfo != null)
        {
            AsnSequence pair;
            // Written even when the list is empty or every entry is dropped, giving an empty
            // sequence under tag 114.
            AsnSequence transactionInfos = new AsnSequence(true);
            for (int i = 0; i < this.transactionMetaInfo.size(); i++)
            {
                String[] values = this.transactionMetaInfo.get(i);
                // Null entries and arrays not of length 2 are logged and left out, so the encoded
                // count can be smaller than the list size.
                if (values != null)
                {
                    if (values.length == 2)
                    {
                        pair = new AsnSequence(true);
                        // String.valueOf turns a null key or value into the text "null" instead of
                        // failing.
                        pair.add(new AsnUtf8String(String.valueOf(values[0])));
                        pair.add(new AsnUtf8String(String.valueOf(values[1])));
                        transactionInfos.add(pair);
                    }
                    else
                    {
                        Log.warn("transactionMetaInfo element " + i + " has a size of " + values.length
                                + " but should have a size of 2: " + Arrays.toString(values));
                    }
                }
                else
                {
                    Log.warn("transactionMetaInfo element " + i + " is null.");
                }
            }
            seq.add(new Asn1TaggedObject(transactionInfos, 114, true));
        }

        // false is never written, so a decoder sees the same as when debugMode was never set.
        if (this.debugMode)
        {
            seq.add(new Asn1TaggedObject(AsnBoolean.of(this.debugMode), 123, true));
        }
        // the auth options' icon and text in the app's language and their flags
        if (this.icon != null)
        {
            seq.add(new Asn1TaggedObject(new Asn1OctetString(this.icon), 124, true));
        }
        if (this.localizedText != null)
        {
            seq.add(new Asn1TaggedObject(new AsnUtf8String(this.localizedText), 125, true));
        }
        // 0 is left out, and parse then keeps the field at its default of 0, so the round trip
        // holds.
        if (this.optionFlags != 0)
        {
            seq.add(new Asn1TaggedObject(new Asn1Integer(this.optionFlags), 126, true));
        }
    }

    /**
     * Setters store references as given; arrays and the list are not copied, so later changes by
     * the caller reach the next encode.
     */
    public void setIcon(byte[] icon)
    {
        this.icon = icon;
    }

    public void setLocalizedText(String localizedText)
    {
        this.localizedText = localizedText;
    }

    public void setOptionFlags(int optionFlags)
    {
        this.optionFlags = optionFlags;
    }

    public void setPassIconPngData(byte[] passIconPngData)
    {
        this.passIconPngData = passIconPngData;
    }

    public void setOtherIcon1PngData(byte[] otherIconPngData)
    {
        this.otherIcon1PngData = otherIconPngData;
    }

    public void setOtherIcon2PngData(byte[] otherIconPngData)
    {
        this.otherIcon2PngData = otherIconPngData;
    }

    public void setOtherIcon3PngData(byte[] otherIconPngData)
    {
        this.otherIcon3PngData = otherIconPngData;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    /**
     * Stores the value that is written as the second UTF-8 string of the required part.
     */
    public void setServiceAddress(String serviceAddres)
    {
        this.serviceAddress = serviceAddres;
    }

    public void setTrustFlag(boolean flag)
    {
        this.trustFlag = flag;
    }

    public void setAuthToken(byte[] authToken)
    {
        this.authToken = authToken;
    }

    public void setTokenSource(String tokenSource)
    {
        this.tokenSource = tokenSource;
    }

    /**
     * A null list leaves tag 114 out entirely; an empty one still writes an empty sequence.
     */
    public void setTransactionMetaInfo(List<String[]> transactionMetaInfo)
    {
        this.transactionMetaInfo = transactionMetaInfo;
    }

    public void setDebugMode(boolean debugMode)
    {
        this.debugMode = debugMode;
    }
}
