/*
 * Reads and writes three required UTF8 strings, an id, a service name and a service address, after
 * the parent sequence's fields. parse type-checks them in that order and throws ParseException on
 * a mismatch, and encode writes them back in the same order. The fields are set only by parse and
 * read through the getters.
 */
package seltato;

import java.text.ParseException;

public class SecSignServiceInfo extends ClientVersionInfoSequence {

    private String secSignId;
    private String serviceName;
    private String serviceAddress;

    public SecSignServiceInfo(int clientVersion, int version) {
        super(clientVersion, version);
    }

    @Override
    public int parse(AsnSequence ASNInput) throws ParseException {
        int index = super.parse(ASNInput);

        // The parent consumes its leading elements; reading continues at the index it returns.
        final Asn1Object secSignIdObject = ASNInput.get(index++);
        if (secSignIdObject instanceof AsnUtf8String) {
            this.secSignId =  ((AsnUtf8String) secSignIdObject).toString();
        } else {
            throw new ParseException("Parameter 'secSignID' is not of type ASNUTF8String", 0);
        }

        final Asn1Object serviceNameObject = ASNInput.get(index++);
        if (serviceNameObject instanceof AsnUtf8String) {
            this.serviceName =  ((AsnUtf8String) serviceNameObject).toString();
        } else {
            throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
        }

        final Asn1Object serviceAddressObject = ASNInput.get(index++);
        if (serviceAddressObject instanceof AsnUtf8String) {
            this.serviceAddress =  ((AsnUtf8String) serviceAddressObject).toString();
        } else {
            throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
        }

        // Returns the index past the three consumed strings.
        return index;
    }

    @Override
    public void encode(AsnSequence ASNoutput) throws ParseException {
        super.encode(ASNoutput);
        // Written in parse order: id, name, address; reordering either side alone breaks reading.
        ASNoutput.add(new AsnUtf8String(secSignId));
        ASNoutput.add(new AsnUtf8String(serviceName));
        ASNoutput.add(new AsnUtf8String(serviceAddress));
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }
}
