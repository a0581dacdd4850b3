package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Base for client requests that start with a version number and may carry optional client details
 * under context tags. Subclasses append their own required fields after the version number.
 */
public abstract class ClientVersionInfoSequence extends ProtocolElement {

  /**
   * Kept as the value to encode until parse overwrites it with the received number.
   */
  protected int versionNumber = 65536;
  protected long osVersionType;
  protected long appBuildNumber;
  protected String language;
  protected long osType;

  /**
   * Creates a new ClientVersionInfoSequence. Protected, this is an abstract class.
   *
   * @param aTag The ASN1 Tag of this sequence
   * @param aContext The ASN1 Context of this sequence
   */
  protected ClientVersionInfoSequence(int aTag, int aContext) {
    super(aTag, aContext);
  }

  /**
   * Initializes this sequence with the content of the specified abstract
   * syntax notation sequence.
   *
   * @param sequence The sequence to decode.
   */
  @Override
  public int parse(AsnSequence sequence) throws ParseException {
    int i = super.parse(sequence);
    Asn1Object obj = sequence.get(i++);
    if (obj instanceof Asn1Integer)
    {
      // BigInteger.intValue keeps only the low 32 bits, so an out-of-range number is truncated,
      // not rejected.
      versionNumber = ((Asn1Integer)obj).getValue().intValue();
    }
    else {
      throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger", 0);
    }
    return i;
  }

  /**
   * Serializes this response to the specified sequence.
   *
   * @param sequence The abstract syntax notation sequence to encode data into.
   */
  @Override
  public void encode(AsnSequence sequence) throws ParseException {
    super.encode(sequence);
    sequence.add(new Asn1Integer(BigInteger.valueOf(versionNumber)));
  }

  /**
   * Processes tagged values in the request.
   *
   * @param tagged
   *            The tagged value.
   */
  @Override
  public void handleTagged(Asn1TaggedObject tagged) throws ParseException {
    switch (tagged.getTagNumber())
    {
      // Optional fields arrive tagged in any order and are matched by tag number. The numbers must
      // stay identical to those written in encodeOptional.
      case 0x73:
        // 2 = universal INTEGER
        Asn1Integer integerAppBuildNumber = (Asn1Integer)tagged.getObject(2);
        // A missing inner value is only logged; the field keeps its previous value, 0 for a new
        // object.
        if (integerAppBuildNumber != null) {
          // longValue keeps only the low 64 bits of larger numbers.
          appBuildNumber = integerAppBuildNumber.getValue().longValue();
        } else {
          Log.error("Could parameter tagged as 'AppBuildNumber' is null.");
        }
        break;
      case 0x74:
        Asn1Integer integerOsVersionType = (Asn1Integer)tagged.getObject(2);
        if (integerOsVersionType != null) {
          osVersionType = integerOsVersionType.getValue().longValue();
        } else {
          Log.error("Could parameter tagged as 'OSVersionType' is null.");
        }
        break;
      case 0x75:
        // 12 = universal UTF8String
        AsnUtf8String languageString = (AsnUtf8String)tagged.getObject(12);
        if (languageString != null) {
          language = languageString.toString();
        } else {
          Log.error("Could parameter tagged as 'asnLanguage' is null.");
        }
        break;
      case 0x76:
        Asn1Integer integerOsType = (Asn1Integer)tagged.getObject(2);
        if (integerOsType != null) {
          osType = integerOsType.getValue().longValue();
        } else {
          Log.error("Could parameter tagged as 'OSType' is null.");
        }
        break;
      // Tags not handled here go to the superclass, so subclasses must delegate the same way to
      // keep these fields readable.
      default:
        super.handleTagged(tagged);
    }
  }

  @Override
  public void encodeOptional(AsnSequence sequence)
  {
    super.encodeOptional(sequence);
    // Null and zero mean absent and are not written. A genuine value of 0 therefore cannot be
    // sent, but reading an absent field also yields 0, so a round trip is consistent.
    if( language != null )
    {
      // Emission order differs from tag order; this does not matter because decoding dispatches on
      // the tag number.
      sequence.add(new Asn1TaggedObject(new AsnUtf8String(language), 0x75, true));
    }
    if( appBuildNumber != 0 )
    {
      sequence.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(appBuildNumber)), 0x73, true));
    }
    if( osVersionType != 0 )
    {
      sequence.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(osVersionType)), 0x74, true));
    }
    if( osType != 0 )
    {
      sequence.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(osType)), 0x76, true));
    }
  }

  public int getVersionNumber() {
    return versionNumber;
  }

  public long getOsVersionType() {
    return osVersionType;
  }

  public long getAppBuildNumber() {
    return appBuildNumber;
  }

  public String getLanguage() {
    return language;
  }

  public long getOsType() {
    return osType;
  }
}
