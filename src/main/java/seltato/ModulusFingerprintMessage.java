/*
 * Message carrying one mandatory octet string, the modulus fingerprint, directly after the
 * ProtocolElement fields. The tag and version are chosen by the caller.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class ModulusFingerprintMessage extends ProtocolElement {

    public ModulusFingerprintMessage(int tag, int v) {
        super(tag, v);
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int index = super.parse(seq);

        Asn1Object o = seq.get(index++);
        // A wrong element type and an octet extraction failure both surface as ParseException,
        // with different messages.
        if (o instanceof Asn1OctetString) {
            try {
                this.modulusFingerprint = ((Asn1OctetString)o).getOctets();
            } catch (IOException ex) {
                throw new ParseException("Could not get the modulus fingerprint from the message: " + ex.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
        }
        return index;
    }


    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        seq.add(new Asn1OctetString(modulusFingerprint));
    }

    public byte[] getModulusFingerprint() {
        return modulusFingerprint;
    }


    /**
     * Filled only by parse, since no setter exists; encode writes whatever this field holds.
     */
    private byte[] modulusFingerprint;
}
