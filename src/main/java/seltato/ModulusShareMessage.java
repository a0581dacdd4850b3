package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Message carrying a modulus fingerprint and a decrypted share.
 *
 *
 */
public class ModulusShareMessage extends ProtocolElement
{
    private byte[] modFingerprint;
    private byte[] decryptedShare;

    public ModulusShareMessage(final int tag, final int version)
    {
        super(tag, version);
    }

    /**
     * Method to parse this message.
     *
     * @param seq
     *            Sequence to parse
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        // Always 0 here, because ProtocolElement defines no fields.
        int i = super.parse(seq);

        Asn1Object obj = seq.getElement(i++);
        if (obj instanceof Asn1OctetString)
        {
            // An IOException from getValue is rewrapped as ParseException, naming the field that
            // failed.
            try
            {
                this.modFingerprint = ((Asn1OctetString) obj).getOctets();
            }
            catch (IOException e1)
            {
                throw new ParseException("Could not get the modulus fingerprint from the " + "message: "
                        + e1.getMessage(), 0);
            }
        }
        else
        {
            throw new ParseException("Parameter 'modFingerprint' is not of type " + "ASNOctetString", 0);
        }

        obj = seq.getElement(i++);
        if (obj instanceof Asn1OctetString)
        {
            try
            {
                this.decryptedShare = ((Asn1OctetString) obj).getOctets();
            }
            catch (IOException e1)
            {
                throw new ParseException("Could not get the decrypted share from the " + "message: "
                        + e1.getMessage(), 0);
            }
        }
        else
        {
            throw new ParseException("Parameter 'decryptedShare' is not of type " + "ASNOctetString", 0);
        }

        return i;
    }

    /**
     * Method to encode the two mandatory attributes.
     *
     * @param seq
     *            sequence to fill
     * @throws ParseException
     */
    @Override
    public void encode(final AsnSequence seq) throws ParseException
    {
        super.encode(seq);
        // Order must match parse: fingerprint first, then share.
        seq.add(new Asn1OctetString(this.modFingerprint));
        seq.add(new Asn1OctetString(this.decryptedShare));
    }

    /**
     * Returns the modulus fingerprint.
     *
     * @return the modulus fingerprint
     */
    public byte[] getModFingerprint()
    {
        // Returns the stored array itself, so changes by the caller show up in this message.
        return this.modFingerprint;
    }

    /**
     * Returns the decrypted share.
     *
     * @return the decrypted share.
     */
    public byte[] getDecryptedShare()
    {
        // Returns the stored array itself, so changes by the caller show up in this message.
        return this.decryptedShare;
    }
}
