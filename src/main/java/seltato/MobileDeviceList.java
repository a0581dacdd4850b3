package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

/**
 * A response which encodes a list of mobile devices, one sequence per device,
 * after the status. It sets the tag used when encoding the response to 0x33.
 */
public class MobileDeviceList extends BaseResponse
{
 private MobileDevice[] devices;
 /**
  * Every device sequence starts with this same value.
  */
 private int deviceFlags = 65536;

 public MobileDeviceList(int statusCode, MobileDevice[] devices)
  {
   super(statusCode);
   // 51 is 0x33, the tag given in the class description.
   setTag(51);
   this.devices = devices;
  }

  @Override
  public void encode(AsnSequence seq) throws ParseException
   {
    super.encode(seq);

    // The outer list is added even when devices is null, then holding no entries.
    AsnSequence recordSequence = new AsnSequence(true);

    if(null != devices)
     {
      // Each device needs non-null service and provider ids, since longValue is called on them.
      for(MobileDevice device : devices)
       {
        AsnSequence deviceSequence = new AsnSequence(true);

        recordSequence.addElement(deviceSequence);
        deviceSequence.addElement(new Asn1Integer(BigInteger.valueOf(deviceFlags)));
        deviceSequence.addElement(new AsnUtf8String(device.getDeviceName()));
        deviceSequence.addElement(new Asn1Integer(BigInteger.valueOf(device.getServiceId().longValue()))); // service id
        deviceSequence.addElement(new Asn1Integer(BigInteger.valueOf(device.getProviderId().longValue()))); // provider id
        deviceSequence.addElement(new AsnUtf8String(device.getServiceName())); // service name
        deviceSequence.addElement(new ASNGeneralizedTime(device.getCreationDate(), false)); // creation date
        deviceSequence.addElement(new ASNGeneralizedTime(new Date(), false)); // last used date
        deviceSequence.addElement(new AsnUtf8String("RFU: Last used service")); // last used service
       }
     }

    seq.addElement(recordSequence);
   }
}
