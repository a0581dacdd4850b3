package seltato;

import java.text.ParseException;

/**
 * Restoration request: version number, restoration code and ID in that order, with the password as
 * an optional tagged field.
 */
public class RestorationCodeSequence extends ClientVersionInfoSequence {

  private String restorationCode;
  private String secSignId;
  private String password;
  
  
  public RestorationCodeSequence(int aTag, int aContext) {
    super(aTag, aContext);
  }

  /**
   * Initializes this request with the content of the specified abstract syntax
   * notation sequence.
   * 
   * @param aSequence The sequence to decode.
   */
  @Override
  public int parse(AsnSequence aSequence) throws ParseException {
    int i = super.parse(aSequence);
    // The ID is read only if the code is a string, so the error names the first field that is
    // wrong.
    Asn1Object obj = aSequence.get(i++);
    if (obj instanceof AsnUtf8String) {
      restorationCode = obj.toString();
      
      obj = aSequence.get(i++);
      if (obj instanceof AsnUtf8String) {
        secSignId = obj.toString();
      }
      else {
        throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
      }
    }
    else {
      throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String", 0);
    }
    return i;
  }

  /**
   * Processes tagged values in the request.
   * 
   * @param aTagged
   *            The tagged value.
   */
  @Override
  public void handleTagged(Asn1TaggedObject aTagged) throws ParseException {
    switch (aTagged.getTagNumber()) {
      // Same tag number as the password in UserCredentialsSequence.
      case 0x0000271A:  // 10026
        // 12 = universal UTF8String
        AsnUtf8String strPassword = (AsnUtf8String) aTagged.getObject(12);
        if (strPassword != null) {
          password = strPassword.toString();
        }
        else {
          Log.error("Could not parse parameter tagged as 'password'.");
        }
        break;
      default:
        super.handleTagged(aTagged);
    }
  }

  /**
   * Serializes this request to the specified sequence.
   * 
   * @param aSequence The abstract syntax notation sequence to encode data into.
   * 
   * @throws ParseException If an error occurred while constructing the response.
   */
  @Override
  public void encode(AsnSequence aSequence) throws ParseException {
    super.encode(aSequence);
    aSequence.add(new AsnUtf8String(restorationCode));
    // Order must match parse: code first, then the ID.
    aSequence.add(new AsnUtf8String(secSignId));
  }

  @Override
  public void encodeOptional(AsnSequence aSequence) {
    super.encodeOptional(aSequence);
    // Sent only when set; a request without the tag leaves the password null after parsing.
    if (password != null) {
      aSequence.add(new Asn1TaggedObject(new AsnUtf8String(password), 0x0000271A, true));
    }
  }

  public String getPassword() {
    return password;
  }
  
  public String getRestorationCode() {
    return restorationCode;
  }

  public String getSecSignId() {
    // Returned as received; unlike getUserId in UserCredentialsSequence, it is not lower-cased.
    return secSignId;
  }


}
