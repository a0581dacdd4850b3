/*
 * Parses one LDAP search result entry: the object name, then a list of attributes, each holding
 * raw byte values in the order received. Attributes are stored under their lowercased names, so
 * lookups ignore case, while the original spelling is kept in each holder. Names that carry a
 * ";range=" option also record the range text under the base name. Encoding rebuilds the entry
 * from these maps under APPLICATION 4.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchResultEntry extends LdapMessage {
  private String objectName;
  /**
   * Key is the lowercased attribute name; the holder keeps the spelling as received.
   */
  private HashMap<String, LdapAttribute> attributes;
  /**
   * Key is the base name in its received case, so getAttributeRange, unlike getAttributeValues, is
   * case-sensitive.
   */
  private HashMap<String, String> attributeRanges;

/**
 * Name plus raw values in received order; values are not decoded.
 */
private class LdapAttribute {
    private String name;
    private List<byte[]> values;

    public LdapAttribute() {
      this.values = new ArrayList<byte[]>();
    }

    public String getName() {
      return this.name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public List<byte[]> getValues() {
      return this.values;
    }

    public void addValue(byte[] value) {
      this.values.add(value);
    }

	@Override
	public String toString() {
		return this.name;
	}
  }

  public SearchResultEntry(int messageId, AsnSequence sequence) throws LdapException {
    super(messageId);
    this.attributes = new HashMap<String, LdapAttribute>();
    this.attributeRanges = new HashMap<String, String>();
    this.readFields(sequence);
  }

  public String getObjectName() {
    return this.objectName;
  }

  /**
   * Order follows HashMap iteration, not wire order; names are in their received case.
   */
  public LinkedList<String> getAttributeNames() {
    LinkedList<String> result = new LinkedList<String>();
    for (LdapAttribute attr : this.attributes.values()) {
      result.add(attr.getName());
    }
    return result;
  }

  /**
   * Returns null when the attribute is absent.
   */
  public List<byte[]> getAttributeValues(String name) {
    LdapAttribute a = this.attributes.get(name.toLowerCase());
    return a == null ? null : a.getValues();
  }

  /**
   * Decodes only the first value as UTF-8; an absent attribute throws NullPointerException and an
   * empty value list throws IndexOutOfBoundsException.
   */
  public String getAttributeValue(String name) {
    return new String(this.getAttributeValues(name).get(0), StandardCharsets.UTF_8);
  }

  public String getAttributeRange(String name) {
    return this.attributeRanges.get(name);
  }

  public void readFields(AsnSequence sequence) throws LdapException {
    try {
      this.objectName = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
      AsnSequence atts = (AsnSequence) sequence.getElement(1);
      for (int i = 0; i < atts.size(); i++) {
        // Each attribute is a sequence of its type followed by a sequence of values.
        AsnSequence att = (AsnSequence) atts.getElement(i);
        String attName = new String(att.getElement(0).getContent(), StandardCharsets.UTF_8);

        LdapAttribute attribute = new LdapAttribute();
        attribute.setName(attName);
        AsnSequence values = (AsnSequence) att.getElement(1);
        for (int j = 0; j < values.size(); j++) {
          attribute.addValue(values.getElement(j).getContent());
        }
        String lowerCase = attName.toLowerCase();
        // Names that differ only in case share a key, so the later one replaces the earlier.
        this.attributes.put(lowerCase, attribute);

        // The > 0 test ignores a name that starts with ";range=". E.g. "member;range=0-1499"
        // stores range "0-1499" under "member", while the values stay under "member;range=0-1499".
        if (lowerCase.indexOf(";range=") > 0) {
          String key = attName.substring(0, lowerCase.indexOf(";range="));
          String range = attName.substring(lowerCase.indexOf(";range=") + ";range=".length());
          this.attributeRanges.put(key, range);
        }
      }
    } catch (IOException e) {
      throw new LdapException("Fehler beim Einlesen der Anforderung: " + e);
    }
  }

  @Override
protected AsnTaggedElement encodeProtocolOp() {
    // A null object name is replaced in the field itself and encoded as empty.
    if (this.objectName == null) {
      this.objectName = "";
    }
    Asn1OctetString tmpObjectName = new Asn1OctetString(this.objectName.getBytes(StandardCharsets.UTF_8));
    AsnSequence tmpAtts = new AsnSequence(true);
    for (LdapAttribute entry : this.attributes.values()) {
      Asn1OctetString tmpKey = new Asn1OctetString(entry.getName().getBytes(StandardCharsets.UTF_8));
      AsnSequence tmpObjIdSeq = new AsnSequence(true);
      tmpObjIdSeq.add(tmpKey);
      AsnSequence tmpValues = new AsnSequence(false);
      for (byte[] value : entry.getValues()) {
        tmpValues.add(new Asn1OctetString(value));
      }
      tmpObjIdSeq.add(tmpValues);
      tmpAtts.add(tmpObjIdSeq);
    }
    // The content is built by joining the two encodings and passed as bytes, instead of being
    // wrapped in an AsnSequence like the other messages.
    byte[] message = ByteUtil.concat(tmpObjectName.getEncoded(), tmpAtts.getEncoded());
    // searchResEntry		[APPLICATION 4]
    return new AsnTaggedElement(4, true, false, false, message);
  }

  @Override
  public String toString() {
    return this.objectName;
  }

}
