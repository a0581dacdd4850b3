package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Personal data of a SecSign ID as sent by the app: key value, first name, last name, email
 * address and department, in that order, with the picture as an optional tagged octet string.
 */
public class PublicKeyInfo
{
    private int keyValue; /* INTEGER */
    private String firstName; /* UTF8String */
    private String lastName; /* UTF8String */
    private String emailAddress; /* UTF8String */
    private String department; /* UTF8String */
    private byte[] picture; /* [0] OCTET STRING OPTIONAL */

    public PublicKeyInfo(final Integer keyValue, final String firstName, final String lastName,
                         final String emailAddress, final String department)
    {
        this.keyValue = keyValue.intValue();
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.department = department;
    }

    /**
     * Decodes the public key info from the specified sequence.
     *
     * @param seq sequence to parse
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    public PublicKeyInfo(final AsnSequence seq) throws ParseException
    {
        Asn1Object obj = seq.getElement(0);
        if (obj instanceof Asn1Integer) {
            this.keyValue = ((Asn1Integer) obj).getValue().intValue();
        } else {
            throw new ParseException("Parameter 'keyValue' is not of type ASNInteger", 0);
        }
        this.firstName = readString(seq, 1, "firstName");
        this.lastName = readString(seq, 2, "lastName");
        this.emailAddress = readString(seq, 3, "emailAddress");
        this.department = readString(seq, 4, "department");
        for (int i = 5; i < seq.size(); i++) {
            obj = seq.getElement(i);
            if (obj instanceof Asn1TaggedObject && ((Asn1TaggedObject) obj).getTag() == 0) {
                Asn1Object octets = ((Asn1TaggedObject) obj).getElement(4);
                if (octets instanceof Asn1OctetString) {
                    try {
                        this.picture = ((Asn1OctetString) octets).getOctets();
                    } catch (IOException ioException) {
                        throw new ParseException("Could not read picture value: " + ioException.getMessage(), 0);
                    }
                } else {
                    throw new ParseException("Parameter 'picture' is not of type ASNOctetString", 0);
                }
            }
        }
    }

    private static String readString(final AsnSequence seq, final int index, final String name)
        throws ParseException
    {
        Asn1Object obj = seq.getElement(index);
        if (obj instanceof AsnUtf8String) {
            return obj.toString();
        }
        throw new ParseException("Parameter '" + name + "' is not of type ASNUTF8String", 0);
    }

    /**
     * Encodes this public key info in the order the sequence constructor reads it.
     *
     * @return the encoded sequence
     */
    public AsnSequence toAsn()
    {
        AsnSequence seq = new AsnSequence(true);
        seq.add(new Asn1Integer(BigInteger.valueOf(this.keyValue)));
        seq.add(new AsnUtf8String(this.firstName));
        seq.add(new AsnUtf8String(this.lastName));
        seq.add(new AsnUtf8String(this.emailAddress));
        seq.add(new AsnUtf8String(this.department));
        if (this.picture != null) {
            seq.add(new Asn1TaggedObject(new Asn1OctetString(this.picture), 0, true));
        }
        return seq;
    }

    public AsnSequence toAsn1Object()
    {
        return toAsn();
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getDepartment()
    {
        return department;
    }

    public byte[] getPicture()
    {
        return picture;
    }
}
