package seltato;

import java.text.ParseException;

/**
 * A class which handles the following ASN encoded message:
 * DeviceNameRecord ::=SEQUENCE {
 *    status        Status,
 *    message       SecPKIMessage OPTIONAL,
 *    deviceName    UTF8String OPTIONAL
 *  }
 *
 *  It sets the tag used when encoding the response to 0x31.
 */
public class DeviceNameRecord extends BaseResponse
{
  private String deviceName;

  /**
   * The second argument is stored as the device name; it is encoded only when non-null.
   */
  public DeviceNameRecord(int statusCode, String statusMessage)
   {
    super(statusCode);
    // 49 is 0x31, the tag given in the class description.
    setTag(49);
    this.deviceName = statusMessage;
   }

  @Override
  public void handleTagged(Asn1TaggedObject taggedElement) throws ParseException
   {
    if (taggedElement.getTagNo() == 10021)
     {
      // 12 is the UTF8String tag
      deviceName = ((AsnUtf8String)taggedElement.getObject(12)).toString();
     }
    else
     {
      // Other tag numbers go to the base class.
      super.handleTagged(taggedElement);
     }
   }

  @Override
  public void encodeOptional(AsnSequence seq)
   {
    // Encode status
    super.encodeOptional(seq);

    if(deviceName != null)
     {
      seq.addElement(new Asn1TaggedObject(new AsnUtf8String(deviceName), 10021, true)); // method must be "value-is-constructed" (true)!
     }
   }
}
