/*
 * Response with a mandatory integer result code followed by an optional encrypted share, held as
 * an octet string, under fixed tag 1001, version 1. It extends ProtocolElement directly rather
 * than BaseResponse, so the server message and email tagged fields do not apply. parse and encode
 * keep the same order.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class EncryptedShareResponse extends ProtocolElement {

    private int resultCode;


    private byte[] encryptedShare;


    public EncryptedShareResponse(int resultCode, byte[] encryptedShare) {
        super(1001, 1);
        this.resultCode = resultCode;
        this.encryptedShare = encryptedShare;
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int index = super.parse(seq);

        Asn1Object o = seq.get(index++);
        if (o instanceof Asn1Integer) {
            resultCode = ((Asn1Integer)o).getValue().intValue();
            // The share is optional: a sequence ending after the result code leaves encryptedShare
            // at the value the constructor set.
            if (index < seq.size()) {
                o = seq.get(index++);
                if (!(o instanceof Asn1OctetString)) {
                    throw new ParseException("Parameter 'encryptedShare' is not of type ASNOctetString", 0);
                }
                try {
                    encryptedShare = ((Asn1OctetString)o).getOctets();
                } catch (IOException ex) {
                    // An IOException while extracting the octets becomes a ParseException with the
                    // cause's message appended.
                    throw new ParseException("Could not decode parameter 'encryptedShare' due to: " + ex.getMessage(), 0);
                }
            }
        } else {
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
        }
        return index;
    }


    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        seq.add(new Asn1Integer(BigInteger.valueOf(this.resultCode)));
        // A null share is left out, matching the optional read in parse.
        if (encryptedShare != null) {
            seq.add(new Asn1OctetString(encryptedShare));
        }
    }
}
