package seltato;

import java.text.ParseException;

/**
 * Request/response sequence carrying a user data element
 * (a {@link PublicKeyInfo}).
 */
public class UserDataSequence extends AbstractSecSignIdRequest {

    private PublicKeyInfo userData;

    public UserDataSequence(int aTag, int aContext) {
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
      // The user data starts at the index the superclass returns. It must be the very next element
      // and must be a nested sequence.
      int i = super.parse(sequence);
      Asn1Object obj = sequence.get(i++);
      if (obj instanceof AsnSequence) {
        userData = new PublicKeyInfo((AsnSequence)obj);
      }
      else {
        throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
      }
      // The returned index points past the user data, so a subclass or caller continues from
      // there.
      return i;
    }

    /**
     * Serializes this request to the specified sequence.
     *
     * @param sequence
     *            The abstract syntax notation sequence to encode data into.
     */
    @Override
    public void encode(AsnSequence sequence) throws ParseException {
      super.encode(sequence);
      // Order mirrors parse. userData is only set by parse, so encode needs a parsed instance.
      sequence.add(userData.toAsn());
    }

    /**
     * Gets the {@code User Data}.
     *
     * @return The user data.
     */
    public PublicKeyInfo getUserData() {
      return userData;
    }
}
