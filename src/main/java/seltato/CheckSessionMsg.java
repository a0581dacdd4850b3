/*
 * Carries one opaque session ID as raw bytes. parse expects an ASN.1 octet string after the base
 * elements, and encode wraps the stored bytes in one.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class CheckSessionMsg extends AbstractMsg {

    private byte[] portalDesktopSessionId;

    public CheckSessionMsg(int amessageTypeId,int aprotocolVersion) {
        super(amessageTypeId, aprotocolVersion);
    }

    @Override
    public String getMessageName() {
        return "CheckSessionMsg";
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException {

        int theParseLength = super.parse(aasn);

        Asn1Object theASNTempobjDocumentId = aasn.get(theParseLength++);

        if (!(theASNTempobjDocumentId instanceof Asn1OctetString))
            throw new ParseException("Parameter 'portalDesktopSessionId' is not of type ASNOctetString",
                                     0);
        else {
            try {
                this.portalDesktopSessionId =
                        ((Asn1OctetString)theASNTempobjDocumentId).getOctets();
            } catch (IOException theException) {
                // An IOException from reading the octets becomes a ParseException with offset 0
                // that keeps the cause's message text, so callers handle a single exception type.
                throw new ParseException("Could not parse the portal desktop session ID: " +
                                         theException.getMessage(), 0);
            }
        }

        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException {

        super.encode(aasn);
        aasn.add(new Asn1OctetString(this.portalDesktopSessionId));
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it shows up in the message
     * and in a later encode.
     */
    public byte[] getPortalDesktopSessionId() {
        return this.portalDesktopSessionId;
    }
}
