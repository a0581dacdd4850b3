package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import welroren.pintan.bo.PinTanAdmin;

/**
 * Information about the server: application name, major (message) version and minor (server)
 * version, in that order; the server certificate and the PIN length limits follow as optional
 * tagged values.
 */
public class ServerInfo
{
    private String application; /* UTF8String */
    private int majorVersion; /* INTEGER */
    private String minorVersion; /* UTF8String */
    private byte[] certificate; /* [0] OCTET STRING OPTIONAL */
    private Integer minPinLength; /* [1] INTEGER OPTIONAL */
    private Integer maxPinLength; /* [2] INTEGER OPTIONAL */

    public ServerInfo(final String application, final int majorVersion, final String minorVersion)
    {
        this.application = application;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    /**
     * Decodes the server info from the specified sequence.
     *
     * @param seq sequence to parse
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    public ServerInfo(final AsnSequence seq) throws ParseException
    {
        Asn1Object obj = seq.getElement(0);
        if (obj instanceof AsnUtf8String) {
            this.application = obj.toString();
        } else {
            throw new ParseException("Parameter 'application' is not of type ASNUTF8String", 0);
        }
        obj = seq.getElement(1);
        if (obj instanceof Asn1Integer) {
            this.majorVersion = ((Asn1Integer) obj).getValue().intValue();
        } else {
            throw new ParseException("Parameter 'majorVersion' is not of type ASNInteger", 0);
        }
        obj = seq.getElement(2);
        if (obj instanceof AsnUtf8String) {
            this.minorVersion = obj.toString();
        } else {
            throw new ParseException("Parameter 'minorVersion' is not of type ASNUTF8String", 0);
        }
        for (int i = 3; i < seq.size(); i++) {
            obj = seq.getElement(i);
            if (!(obj instanceof Asn1TaggedObject)) {
                throw new ParseException("Optional parameter is not an ASNTaggedObject", 0);
            }
            Asn1TaggedObject tagged = (Asn1TaggedObject) obj;
            switch (tagged.getTag()) {
                case 0:
                    try {
                        this.certificate = ((Asn1OctetString) tagged.getElement(4)).getOctets();
                    } catch (IOException ioException) {
                        throw new ParseException("Could not read certificate value: " + ioException.getMessage(), 0);
                    }
                    break;
                case 1:
                    this.minPinLength = ((Asn1Integer) tagged.getElement(2)).getValue().intValue();
                    break;
                case 2:
                    this.maxPinLength = ((Asn1Integer) tagged.getElement(2)).getValue().intValue();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Encodes this server info in the order the sequence constructor reads it.
     *
     * @return the encoded sequence
     */
    public AsnSequence toAsn()
    {
        AsnSequence seq = new AsnSequence(true);
        seq.add(new AsnUtf8String(this.application));
        seq.add(new Asn1Integer(BigInteger.valueOf(this.majorVersion)));
        seq.add(new AsnUtf8String(this.minorVersion));
        if (this.certificate != null) {
            seq.add(new Asn1TaggedObject(new Asn1OctetString(this.certificate), 0, true));
        }
        if (this.minPinLength != null) {
            seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.minPinLength)), 1, true));
        }
        if (this.maxPinLength != null) {
            seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.maxPinLength)), 2, true));
        }
        return seq;
    }

    public void setCertificate(final byte[] certificate)
    {
        this.certificate = certificate;
    }

    /**
     * Takes the PIN length limits of the specified PIN/TAN settings.
     *
     * @param admin PIN/TAN settings of the organisation
     */
    public void setPinTanAdmin(final PinTanAdmin admin)
    {
        this.minPinLength = admin.getMinPinLength();
        this.maxPinLength = admin.getMaxPinLength();
    }
}
