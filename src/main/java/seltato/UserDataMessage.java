package seltato;

import java.text.ParseException;

/**
 * The user data message contains the public key info of a user.
 *
 *
 */
public class UserDataMessage extends BaseResponse
{

    //mandatory parameters
    private PublicKeyInfo userData;

    /**
     * Creates a UserDataMessage.
     *
     * @param result
     *          result
     *
     */
    public UserDataMessage(final int result)
    {
        // userData stays null until setUserData is called, and encode needs it to be set.
        super(20, 1, result);
    }

    /**
     * Method to parse this message.
     *
     * @param seq
     *          Sequence to parse
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        int i = super.parse(seq);
        Asn1Object obj = seq.getElement(i++);
        // The nested sequence is handed whole to PublicKeyInfo for parsing.
        if (obj instanceof AsnSequence)
        {
            this.userData = new PublicKeyInfo((AsnSequence) obj);
        }
        else
        {
            throw new ParseException("Parameter 'userData' is not of type " + "ASNSequenceOrSet", 0);

        }
        return i;
    }

    /**
     * Method to encode the mandatory attributes.
     *
     * @param seq sequence to fill
     */
    @Override
    public void encode(final AsnSequence seq) throws ParseException
    {
        super.encode(seq);
        // Throws NullPointerException if userData was never set.
        seq.add(this.userData.toAsn());
    }

    /**
     * Method to set the user data of this message.
     *
     * @param userData
     *          user data
     */
    public void setUserData(final PublicKeyInfo userData)
    {
        this.userData = userData;
    }
}
