/*
 * Adds a required UTF-8 user ID and an optional password to the client version sequence. parse
 * reads the user ID right after the parent's elements, handleTagged picks out the password tag and
 * hands every other tag to the parent, and encode and encodeOptional write the same fields back.
 */
package seltato;

import java.text.ParseException;

public class UserCredentialsSequence extends ClientVersionInfoSequence {

  private String userId;
  private String password;

  public UserCredentialsSequence(int aTag, int aContext) {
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
    if (obj instanceof AsnUtf8String) {
      userId = obj.toString();
    } else {
      throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
    }
    return i;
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
      case 0x0000271A:
        // 12 = universal UTF8String
        AsnUtf8String strPassword = (AsnUtf8String)tagged.getObject(12);
        // A missing payload is logged and leaves password as it was.
        if (strPassword != null)
        {
          password = strPassword.toString();
        }
        else
        {
          Log.error("Could not parse parameter tagged as 'password'.");
        }
        break;
      default:
        super.handleTagged(tagged);
    }
  }

  @Override
  public void encode(AsnSequence sequence) throws ParseException {
    super.encode(sequence);
    sequence.add(new AsnUtf8String(userId));
  }

  @Override
  public void encodeOptional(AsnSequence sequence) {
    super.encodeOptional(sequence);
    // Password is written only when set, so a parsed sequence without the tag re-encodes without
    // it.
    if (password != null) {
      sequence.add(new Asn1TaggedObject(new AsnUtf8String(password), 0x0000271A, true));
    }
  }

  public String getUserId() {

    // Lowercased with the default locale on each call; the field and encode keep the original
    // case.
    return (userId == null) ? null : userId.toLowerCase();
  }

  public String getPassword() {
    return password;
  }
}
