package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A class which parses the following ASN encoded message:
 * AuthenticationTokenRequest {
 *   clientVersion         ClientVersionInfoSequence,
 *   sessionID             SessionID,
 *   userID                UserID,
 *   deviceIndex           DeviceIndex,
 *   authToken             AuthToken,
 *   ...
 * }
 */
public class AuthTokenRequest extends ClientVersionInfoSequence
{
  private long sessionId;
  private String userId;
  private long deviceIndex;
  private byte[] authToken;

  /**
   * Elements follow the base-class fields in the fixed order sessionId, userId, deviceIndex,
   * authToken; parse and encode must keep this order so an encoded request parses back to the same
   * values.
   */
  public AuthTokenRequest(int prefix, int tag)
   {
    super(prefix, tag);
   }

    @Override
    public int parse(AsnSequence seq) throws ParseException
     {
      int i = super.parse(seq);
      Asn1Object o = seq.getElement(i++);

      if(o instanceof Asn1Integer) {
        // longValue keeps only the low 64 bits of larger integers; deviceIndex is read the same
        // way.
        sessionId = ((Asn1Integer) o).getValue().longValue();
      }else{
        throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
      }

      o = seq.getElement(i++);
      if(o instanceof AsnUtf8String) {
        userId = o.toString();
      }else{
        throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
      }
      o = seq.getElement(i++);
      if(o instanceof Asn1Integer) {
        deviceIndex = ((Asn1Integer) o).getValue().longValue();
      }else{
        throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
      }

      o = seq.getElement(i++);
      if(o instanceof Asn1OctetString) {
        try {
          // An IOException from reading the octets is reported as a ParseException, so callers
          // handle one failure type.
          authToken = ((Asn1OctetString) o).getOctets();
        } catch (IOException e) {
          throw new ParseException("Cant parse parameter 'authToken'", 0);
        }
      }else{
        throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
      }

      return i;
     }

    @Override
    public void encode(AsnSequence seq) throws ParseException
     {
      super.encode(seq);
      seq.addElement(new Asn1Integer(BigInteger.valueOf(sessionId)));
      seq.addElement(new AsnUtf8String(userId));
      seq.addElement(new Asn1Integer(BigInteger.valueOf(deviceIndex)));
      seq.addElement(new Asn1OctetString(authToken));
     }

  /**
   * Get the sessionId parsed from the asn1 request.
   *
   * @return sessionId
   */
  public long getSessionId() {
    return sessionId;
  }

  /**
   * Get the userId parsed from the asn1 request.
   *
   * @return userId
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Get the index of the device (key).
   *
   * @return deviceIndex
   */
  public long getDeviceIndex() {
    return deviceIndex;
  }

  /**
   * Get the authToken parsed from the asn1 request.
   *
   * @return authToken
   */
  public byte[] getAuthToken() {
    // Returns the array held by this object, not a copy.
    return authToken;
  }
}
