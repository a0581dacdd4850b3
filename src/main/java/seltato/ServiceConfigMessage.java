/*
 * Carries a service configuration as twelve mandatory UTF-8 strings after the parent's fields,
 * plus an optional byte blob under context tag 112. parse reads the strings in a fixed order and
 * encode writes them in the same order, so the two lists must change together. handleTagged picks
 * the blob out of the optional part, and encodeOptional writes it back only when it is set. The
 * fields are filled by the setters before encoding, or by parse when decoding.
 */
package seltato;

import java.text.ParseException;

public class ServiceConfigMessage extends BaseResponse {

  //required parameters
  private String userId;
  private String clientVersion;
  private String serverName;
  private String serverAddress;
  private String language2;
  private String country;
  private String region;
  private String timeZone;
  private String deviceModel;
  private String osVersion;
  private String appVersion;
  private String clientIdentifier;

  /**
   * Optional; null means the tagged element is left out when encoding.
   */
  private byte[] configBlob;

  /**
   * Creates a service config message
   *
   * @param version protocol version
   */
  public ServiceConfigMessage(final int version) {
    super(version);
    // Replaces the tag the parent constructor assigned, so every instance carries 59 whatever
    // version is given.
    this.setTag(59);
  }

  /**
   * Method to parse required attributes.
   *
   * @param seq sequence to parse
   * @return i value after parsing
   * @throws ParseException in case some object doesn't comply with the required type.
   */
  @Override
  public int parse(final AsnSequence seq) throws ParseException {
    // Starts after the parent's fields, and each getElement(i++) consumes one slot, so the twelve
    // reads below return the parent's index plus twelve; for example, 2 becomes 14.
    int i = super.parse(seq);
    Asn1Object obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      userId = obj.toString();
    } else {
      // The message names no field, so a failure does not say which of the twelve strings was
      // wrong.
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      clientVersion = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      serverName = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      serverAddress = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      language2 = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      country = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      region = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      timeZone = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      deviceModel = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      osVersion = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      appVersion = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    obj = seq.getElement(i++);
    if (obj instanceof AsnUtf8String) {
      clientIdentifier = obj.toString();
    } else {
      throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    }

    // Anything past this index is left to parseOptional, which routes tagged elements to
    // handleTagged.
    return i;
  }

  /**
   * Method to parse optional/tagged parameter.
   *
   * @param obj tagged object to parse
   * @throws ParseException in case some object doesn't comply with the required type.
   */
  @Override
  public void handleTagged(final Asn1TaggedObject obj) throws ParseException {
    // Tag 112 is the only one handled here; any other goes to the parent, which may reject it.
    if (obj.getTag() == 112) {
      try {
        // Any exception here, including a wrong element type, is logged and swallowed, so a bad
        // blob leaves configBlob unchanged and parsing goes on.
        configBlob = ((Asn1OctetString) obj.getElement(1)).getValue();
      } catch (Exception e) {
        Log.error(e);
      }
    } else {
      super.handleTagged(obj);
    }
  }

  /**
   * Method to encode required attributes.
   *
   * @param seq sequence to fill
   * @throws ParseException in case some object doesn't comply with the required type.
   */
  @Override
  public void encode(final AsnSequence seq) throws ParseException {
    super.encode(seq);
    // Unset fields are written as empty strings, so encoding never fails on null, but a decoded
    // copy holds "" where the sender had null.
    seq.add(new AsnUtf8String((userId != null) ? userId : ""));
    seq.add(new AsnUtf8String((clientVersion != null) ? clientVersion : ""));
    seq.add(new AsnUtf8String((serverName != null) ? serverName : ""));
    seq.add(new AsnUtf8String((serverAddress != null) ? serverAddress : ""));
    seq.add(new AsnUtf8String((language2 != null) ? language2 : ""));
    seq.add(new AsnUtf8String((country != null) ? country : ""));
    seq.add(new AsnUtf8String((region != null) ? region : ""));
    seq.add(new AsnUtf8String((timeZone != null) ? timeZone : ""));
    seq.add(new AsnUtf8String((deviceModel != null) ? deviceModel : ""));
    seq.add(new AsnUtf8String((osVersion != null) ? osVersion : ""));
    seq.add(new AsnUtf8String((appVersion != null) ? appVersion : ""));
    seq.add(new AsnUtf8String((clientIdentifier != null) ? clientIdentifier : ""));
  }

  /**
   * Method to encode optional parameter.
   *
   * @param seq sequence to fill
   */
  @Override
  public void encodeOptional(final AsnSequence seq) {
    super.encodeOptional(seq);
    // Written only when set, matching handleTagged, so a round trip keeps a null blob null.
    if (configBlob != null) {
      seq.add(new Asn1TaggedObject(new Asn1OctetString(configBlob),
          112,
          true));
    }
  }

  //-------------- Simple setter

  public void setUserId(final String str) {
    userId = str;
  }

  public void setClientVersion(final String str) {
    clientVersion = str;
  }

  public void setServerName(final String str) {
    serverName = str;
  }

  public void setServerAddress(final String str) {
    serverAddress = str;
  }

  @Override
  public void setEmailAddress(final String str) {
    language2 = str;
  }

  public void setCountry(final String str) {
    country = str;
  }

  public void setRegion(final String str) {
    region = str;
  }

  public void setTimeZone(final String str) {
    timeZone = str;
  }

  public void setDeviceModel(final String str) {
    deviceModel = str;
  }

  public void setOsVersion(final String str) {
    osVersion = str;
  }

  public void setAppVersion(final String str) {
    appVersion = str;
  }

  public void setClientIdentifier(final String str) {
    clientIdentifier = str;
  }

  /**
   * Stores the array reference itself, so later changes by the caller show up in the next encode.
   */
  public void setConfigBlob(final byte[] blob) {
    this.configBlob = blob;
  }
}
