/*
 * Carries a device token, a device ID hash and an enumerated device type after the client version
 * fields. encode appends them after the parent's elements, and parse reads them back in that
 * order, throwing ParseException at the first wrong-typed element; fields read before that point
 * stay set.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request/response sequence carrying a device token, a device ID hash
 * and a device type.
 */
public class DeviceRegistrationSequence extends ClientVersionInfoSequence {

  private byte[] deviceToken;
  private byte[] deviceIdHash;
  private int deviceType;

  public DeviceRegistrationSequence(int aTag, int aContext)
  {
    super(aTag, aContext);
  }

  @Override
  public int parse(AsnSequence sequence) throws ParseException {
    // Reading resumes at the index the parent returns, just past the parent's elements.
    int i = super.parse(sequence);
    Asn1Object currentAsn = null;
    try
    {
      currentAsn = sequence.get(i++);
      if (currentAsn instanceof Asn1OctetString)
      {
        deviceToken = ((Asn1OctetString)currentAsn).getOctets();
      }
      else
      {
        throw new ParseException("Parameter 'deviceToken' is not of type ASNOctetString", 0);
      }
      currentAsn = sequence.get(i++);
      if (currentAsn instanceof Asn1OctetString)
      {
        deviceIdHash = ((Asn1OctetString)currentAsn).getOctets();
      }
      else
      {
        throw new ParseException("Parameter 'deviceIDHash' is not of type ASNOctetString", 0);
      }
      currentAsn = sequence.get(i++);
      if (currentAsn instanceof ASNEnumerated)
      {
        deviceType = ((ASNEnumerated)currentAsn).getValue().intValue();
      }
      else
      {
        throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
      }

    }
    catch (IOException e)
    {
      // An IOException from the reads is rethrown as ParseException carrying its message, so
      // callers see one exception type.
      throw new ParseException("Could not decode parameters: "+e.getMessage(), 0);
    }
    return i;
  }

  @Override
  public void encode(AsnSequence sequence) throws ParseException {
    super.encode(sequence);
    sequence.add(new Asn1OctetString(deviceToken));
    sequence.add(new Asn1OctetString(deviceIdHash));
    // Written as an enumerated value, which is the only type parse accepts for deviceType.
    sequence.add(new ASNEnumerated(BigInteger.valueOf(deviceType)));
  }

  public byte[] getDeviceToken() {
    return deviceToken;
  }
  public byte[] getDeviceIdHash() {
    return deviceIdHash;
  }
  public int getDeviceType() {
    return deviceType;
  }

}
