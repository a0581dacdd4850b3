package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

/**
 * Response listing mobile devices. This class only adds encoding; parsing goes through
 * BaseResponse alone.
 */
public class MobileDeviceListResponse extends BaseResponse {

    private MobileDevice[] devices;

    /**
     * Written as the first element of every device entry.
     */
    private int entryVersion = 65536;


    /**
     * Constructor.
     *
     * @param resultCode  the result code
     * @param devices     the array of {@link MobileDevice} instances to encode
     */
    public MobileDeviceListResponse(int resultCode, MobileDevice[] devices) {
        super(resultCode);
        // Sets tag 45 after the superclass constructor, which starts from tag 0.
        setTag(45);
        this.devices = devices;
    }

    /**
     * {@inheritDoc}
     * Will encode all devices into the result list entry.
     */
    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        // The list sequence is always written. A null device array produces an empty sequence.
        AsnSequence resultSeq = new AsnSequence(true);
        if (null != devices) {
            for (MobileDevice d : devices) {
                AsnSequence deviceSeq = new AsnSequence(true);
                // add the result sequence to the results subsequence
                resultSeq.add(deviceSeq);
                // encode the result: first version:
                deviceSeq.add(new Asn1Integer(BigInteger.valueOf(this.entryVersion)));
                // Entry order: version, name, last service, last auth feature, phone number,
                // last-used date, encode time, then a fixed filler string.
                deviceSeq.add(new AsnUtf8String(d.getName()));
                deviceSeq.add(new Asn1Integer(BigInteger.valueOf(d.getLastUsedService())));
                deviceSeq.add(new Asn1Integer(BigInteger.valueOf(d.getLastUsedAuthFeature())));
                deviceSeq.add(new AsnUtf8String(d.getPhoneNumber()));
                deviceSeq.add(new ASNGeneralizedTime(d.getLastUsedDate(), false));
                // Stamped with the current time at encoding, so two encodings of the same devices
                // differ.
                deviceSeq.add(new ASNGeneralizedTime(new Date(), false));
                // RFU
                deviceSeq.add(new AsnUtf8String("RFU: Last used service"));
            }
        }
        // Write all results in the sequence
        seq.add(resultSeq);
    }

}
