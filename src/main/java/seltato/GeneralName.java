package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * GeneralName represents an id field in a certificate (a choice between
 * many types of IDs).
 */
public class GeneralName extends Asn1Object implements Asn1Encodable {
  // ASN data.
  private Asn1TaggedObject encoded;

  // Data as choice.
  private IA5String email, dnsName;
  private byte[] ipAddress;
  private DistinguishedName directoryName;
  private IA5String uri;
  private Asn1ObjectId registeredId;

  // Personal data from the other name element.
  private String surname, givenName, title, description;

  // MS UPN and other IDs that are not decoded completely.
  private Asn1Object msPrincipalName, swissZefixId;
  private AsnSequence permanentId;

  private String czechIkMpsv, ancillaryValue, extraValue;

  /**
   * Construct a general name from a distinguished name. This represents
   * the case that Directory Name was chosen.
   * @param directoryName distinguished name to encapsulate.
   */
  public GeneralName(DistinguishedName directoryName) {
    this.directoryName = directoryName;
    encoded = new Asn1TaggedObject(directoryName, 4, false);
  }

  /**
   * Get the surname from the other name element.
   * @return the surname of this person, or null if there was none.
   */
  public String getSurname() {
    return null != surname ? surname : null;
  }

  /**
   * Get the given name from the other name element.
   * @return the given name of this person, or null if there was none.
   */
  public String getGivenName() {
    return null != givenName ? givenName : null;
  }

  /**
   * Get the title from the other name element.
   * @return the title of this person, or null if there was none.
   */
  public String getTitle() {
    return null != title ? title : null;
  }

  /**
   * Construct a general name, given a tagged object. The tag values
   * have no real meaning, except to know what type was selected in the
   * choice.
   * @param encoded the tagged object.
   */
  public GeneralName(Asn1TaggedObject encoded)
      throws ParseException {
    this.encoded = encoded;
    int tag = encoded.getTag();
    switch(tag) {
    // 0 is other name, a sequence of a type id and a value.
    case 0:
      AsnSequence other = (AsnSequence)encoded.getImplicitObject(16);
      Asn1ObjectId oid = (Asn1ObjectId)other.get(0);
      if(oid.matches(Asn1ObjectId.PERSONAL_DATA)) {
        Asn1TaggedObject content = (Asn1TaggedObject)other.get(1);
        directoryName = new DistinguishedName((AsnSequence)content.getObject());
        surname = directoryName.getSurname();
        givenName = directoryName.getGivenName();
        title = directoryName.getTitle();
      }
      else if(oid.matches(Asn1ObjectId.MS_PRINCIPAL_NAME)) {
        msPrincipalName = ((Asn1TaggedObject)other.get(1)).getObject();
      }
      else if(oid.matches(Asn1ObjectId.PERMANENT_IDENTIFIER)) { // Permanent ID:
        Asn1Object id = other.get(1);
        // The value is either a plain sequence or a tagged one.
        if(id instanceof AsnSequence) {
          permanentId = (AsnSequence)id;
        }
        else {
          permanentId = (AsnSequence)((Asn1TaggedObject)id).getObject();
        }
      }
      else if(oid.matches(Asn1ObjectId.SWISS_ZEFIX_ID)) {
        swissZefixId = ((Asn1TaggedObject)other.get(1)).getObject();
      }
      else if(oid.matches(Asn1ObjectId.CZECH_IK_MPSV)) {
        czechIkMpsv = ((Asn1TaggedObject)other.get(1)).getObject().toString();
      }
      else if(oid.matches(Asn1ObjectId.ANCILLARY_VALUE)) {
        ancillaryValue = ((Asn1TaggedObject)other.get(1)).getObject().toString();
      }
      else if(oid.matches(Asn1ObjectId.DESCRIPTION)) {
        description = ((Asn1TaggedObject)other.get(1)).getObject().toString();
      }
      else if(oid.matches(Asn1ObjectId.IGNORED_OTHER_NAME)) {
        // Known type, its value is not used.
      }
      else if(oid.matches(Asn1ObjectId.EXTRA_VALUE)) {
        extraValue = ((Asn1TaggedObject)other.get(1)).getObject().toString();
      }
      else if(oid.matches(Asn1ObjectId.UNSUPPORTED_OTHER_NAME)) {
        // Known type, its value is not used.
      }
      else {
        Log.debug("Found unknown type " + oid.getIdString() + " in subject other name: " + other);
      }
      break;
    case 1:
      email = (IA5String)encoded.getImplicitObject(22);
      break;
    case 2:
      dnsName = (IA5String)encoded.getImplicitObject(22); break;
    case 4:
      try {
        // This is the explicit tag case.
        directoryName = new DistinguishedName((AsnSequence)encoded.getObject());
      }
      catch(ClassCastException e) {
        // This is the implicit tag case.
        Log.warning("Trying implicit encoding for General name, directory name.");
        directoryName =
            new DistinguishedName((AsnSequence)encoded.getImplicitObject(16));
      }
      break;
    case 6:
      uri = (IA5String)encoded.getImplicitObject(22); break;
    case 7:
      try {
        ipAddress = ((Asn1OctetString)encoded.getImplicitObject(4)).getOctets();
      }
      catch(Exception e) {
        Log.exception(e);
        throw new ParseException("IP address in general name cannot be parsed: " + e.getMessage(), 0);
      }
      break;
    case 8: registeredId = (Asn1ObjectId)encoded.getImplicitObject(6); break;
    default:
      throw new ParseException("General name tag " + tag + " not known", tag);
    }
  }

  /**
   * Get the E-mail generalized form of this name.
   * @return the e-mail or null if e-mail was not present.
   */
  public String getEmail() {
    return email != null ? email.toString() : null;
  }

  public String getMsPrincipalName() {
    return msPrincipalName != null ? msPrincipalName.toString() : null;
  }

  /**
   * Get the DNS name holding this generalized name.
   * @return the DNS name or null if it was not present.
   */
  public String getDnsName() {
    return dnsName != null ? dnsName.toString() : null;
  }

  /**
   * Get the IP address holding this generalized name.
   * @return the IP address bytes or null if it was not present.
   */
  public byte[] getIpAddress() {
    return ipAddress != null ? ipAddress : null;
  }

  /**
   * Get the directory name of this object.
   * @return the directory name, or null if it was not present.
   */
  public DistinguishedName getDirectoryName() {
    return directoryName;
  }

  /**
   * Get the URI holding this generalized name.
   * @return the URI or null if it was not present.
   */
  public String getUri() {
    return null != uri ? uri.toString() : null;
  }

  /**
   * Get the contents length of the encoded tagged object.
   * @return bytes of contents.
   */
  @Override
  public long getLength() {
    return encoded.getContentLength();
  }

  /**
   * Get the header length of the DER encoding of this object.
   * @return bytes of encoded ASN.1 header.
   */
  @Override
  public long getHeaderLength() {
    return encoded.getHeaderLength();
  }

  /**
   * Get the DER encoded bytes of this object.
   * @return this object in encoded form.
   */
  @Override
  public byte[] getEncoded() throws IOException {
    return encoded.getEncoded();
  }

  /**
   * Encode this object to the output stream.
   * @param output place to store the encoded bytes.
   * @throws IOException if there was an I/O error writing to the output.
   */
  @Override
  public void encode(OutputStream output) throws IOException {
    encoded.encode(output);
  }

  /**
   * Return the general name as a single line string.
   */
  @Override
  public String toIndentString(String indent, boolean indentFirst)
      throws ParseException {
    StringBuilder buffer = new StringBuilder();
    if(indentFirst) buffer.append(indent);
    if(null != email) {
      buffer.append("E-mail = ");
      buffer.append(email.toString() + ' ');
    }
    if(null != dnsName) {
      buffer.append("DNS = ");
      buffer.append(dnsName.toString() + ' ');
    }
    if(null != ipAddress) {
      buffer.append("IP address bytes = ");
      buffer.append(HexEncoder.encode(ipAddress) + ' ');
    }
    if(null != directoryName) {
      buffer.append("Directory name = ");
      buffer.append(directoryName.toIndentedString(indent, false) + ' ');
    }
    if(null != uri) {
      buffer.append("URI = ");
      buffer.append(uri.toString() + ' ');
    }
    if(null != registeredId) {
      buffer.append("registered ID = ");
      buffer.append(registeredId.toString() + ' ');
    }
    if(null != givenName) {
      buffer.append("Given name = " + givenName + ' ');
    }
    if(null != surname) {
      buffer.append("Surname = " + surname);
    }
    if(null != title) {
      buffer.append("Title = " + title);
    }
    if(null != description) {
      buffer.append("Description = " + description);
    }
    if(null != msPrincipalName) {
      buffer.append("MS principal name = " + msPrincipalName + ' ');
    }
    if(null != permanentId) {
      buffer.append("Permanent ID = " + permanentId.toIndentedString(indent, false) + ' ');
    }
    if(null != swissZefixId) {
      buffer.append("Swiss ZEFIX ID = " + swissZefixId + ' ');
    }
    if(null != czechIkMpsv) {
      buffer.append("Czech IK MPSV (Ministry of labour and social affairs) = " + czechIkMpsv + ' ');
    }
    return buffer.toString();
  }
}
