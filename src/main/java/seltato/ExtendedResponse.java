package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class ExtendedResponse extends LdapResult {
  private String responseName;
  /**
   * Kept as raw bytes since the value's format depends on the operation.
   */
  private byte[] responseValue;

  /**
   * Parses an LDAP extended response: LdapResult reads the three standard result components, then
   * each further element is taken as a context-tagged extra. Referrals are logged and dropped, the
   * response name is decoded to a string, and the response value is kept as raw bytes. Encoding
   * writes the result code with an empty DN and diagnostic, adds name and value only when set, and
   * wraps everything under APPLICATION 24.
   */
  public ExtendedResponse(int messageId, AsnSequence sequence) throws LdapException {
    super(messageId, sequence);
      // standard parsing bits are done in our base class
      // [APPLICATION 24] LDAPResult, 3 mandatory, see LdapResult(...)
      // optional extras
      try {
        // Extras start at index 3; each must be a tagged object, and an unknown tag fails the
        // whole parse instead of being skipped.
        for (int i = 3; i < sequence.size(); i++) {
          Asn1TaggedObject tag = (Asn1TaggedObject) sequence.getElement(i);
          switch (tag.getTag()) {
            case 3:
              Log.warn("Ignoring the referral in an LDAP ExtendedResponse");
              break;
            case 10: // responseName [10] LDAPOID
              this.responseName = new String(((Asn1OctetString) tag.getObject(4)).getOctets(), StandardCharsets.UTF_8);
              break;
            case 11: // response [11] OCTET STRING OPTIONAL
              this.responseValue = ((Asn1OctetString) tag.getObject(4)).getOctets();
              break;
            default:
              throw new LdapException("Found tag " + tag.getTag() + " in an LDAP ExtendedResponse.");
          }
        }
      } catch (IOException e) {
        throw new LdapException("Could not read a component of an LDAP ExtendedResponse: " + e);
      } catch (ParseException e) {
        throw new LdapException("Could not parse a component of an LDAP ExtendedResponse: " + e);
      }
  }

	/**
	 * @return Returns the responseName.
	 */
	public String getResponseName() {
		return this.responseName;
	}

	  /* (non-Javadoc)
	   * @see LdapMessage#encodeProtocolOp()
	   */
	  @Override
	  protected AsnTaggedElement encodeProtocolOp() {
	    AsnSequence seq = new AsnSequence(true);
	    // As in BindResponse, the matched DN and diagnostic are written empty whatever was parsed.
	    AsnSmallInteger tmpResultCode = new AsnSmallInteger(Integer.valueOf(this.getResultCode()));
	    Asn1OctetString tmpMatchedDN = new Asn1OctetString(new byte[0]);
	    Asn1OctetString tmpDiag = new Asn1OctetString(new byte[0]);
	    seq.add(tmpResultCode);
	    seq.add(tmpMatchedDN);
	    seq.add(tmpDiag);
	    // responseName	  [10] LDAPOID OPTIONAL,
	    if (this.responseName != null) {
	      // Name and value are each added only when non-null, matching their OPTIONAL markers.
	      seq.add(new AsnTaggedElement(new Asn1OctetString(this.responseName.getBytes()), 10, true));
	    }
	    // response	      [11] OCTET STRING OPTIONAL }
	    if (this.responseValue != null) {
	      seq.add(new AsnTaggedElement(new Asn1OctetString(this.responseValue), 11, true));
	    }
	    return new AsnTaggedElement(seq, 24, true, false, true);
	  }
}
