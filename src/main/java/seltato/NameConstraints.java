package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * NameConstraints is a list of General Names that are permitted and
 * excluded in a Certificate.
 */
public class NameConstraints extends CertExtension {
  private List<GeneralName> permittedSubtrees = new ArrayList<GeneralName>();
  private List<GeneralName> excludedSubtrees = new ArrayList<GeneralName>();

  /**
   * Initialize Name Constraints data structure from a decoded DER data
   * passed in the constructor.
   * @param oid id of this extension.
   * @param critical whether the extension is critical.
   * @param value constraints.
   * @throws ParseException if there is an unknown tag or size in the list.
   */
  public NameConstraints(Asn1ObjectId oid, boolean critical, Asn1Object value)
      throws ParseException {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    AsnSequence constraints = (AsnSequence)value;
    AsnSequence permitted = null, excluded = null;
    if(constraints.size() > 0) {
      Asn1TaggedObject t = (Asn1TaggedObject)constraints.get(0);
      int tag = t.getTag();
      // 0 is permittedSubtrees.
      if(tag == 0) {
        permitted = (AsnSequence)t.getImplicitObject(16);
      }
      // 1 is excluded subtrees.
      else if(tag == 1) {
        excluded = (AsnSequence)t.getImplicitObject(16);
      }
      else {
        throw new ParseException("Illegal tag " + tag + " in first element " +
            "in NameConstraints.", 0);
      }
    }
    // Nothing may follow excluded subtrees at index 0.
    if(excluded != null && constraints.size() > 1) {
      throw new ParseException("Illegal size " + constraints.size() + " of " +
          "NameConstraints with excludedSubtrees.", 0);
    }

    // Only do the following when we haven't already got excluded from index 0.
    if(excluded == null) {
      // permittedSubtrees must be at index 0 and excludedSubtrees must be
      // at index 1.
      if(constraints.size() > 2) {
        throw new ParseException("Illegal size " + constraints.size() + " of " +
            "NameConstraints without excludedSubtrees.", 0);
      }

      if(constraints.size() > 1) {
        Asn1TaggedObject t = (Asn1TaggedObject)constraints.get(1);
        int tag = t.getTag();
        // 1 is excluded subtrees.
        if(tag == 1) {
          excluded = (AsnSequence)t.getImplicitObject(16);
        }
        else {
          throw new ParseException("Illegal tag " + tag + " in second element " +
              "in NameConstraints.", 0);
        }
      }
    }

    parseSubtrees(permitted, permittedSubtrees);
    parseSubtrees(excluded, excludedSubtrees);
  }

  /**
   * Go through the permitted or excluded subtrees and collect their
   * general names.
   * @param sequence the list of permitted or excluded subtrees.
   * @param subtrees the list of general names parsed from permitted or
   * excluded subtrees.
   * @throws ParseException if a subtree contains 'minimum' or 'maximum'.
   */
  private static void parseSubtrees(AsnSequence sequence, List<GeneralName> subtrees)
      throws ParseException {
    if(null != sequence) {
      for(int i = 0; i < sequence.size(); i++) {
        AsnSequence tbs = (AsnSequence)sequence.get(i);

        // Get GeneralName, array index 0 is required.
        subtrees.add(new GeneralName((Asn1TaggedObject)tbs.get(0)));

        // Only the base is supported, 'minimum' and 'maximum' are rejected.
        if(tbs.size() != 1) {
          throw new ParseException("A GeneralSubtree in NameConstraints " +
              "contains either 'minimum' or 'maximum'. This is not supported. " + tbs, 0);
        }
      }
    }
  }

  /**
   * Return the human readable format of the content of this extension. This
   * extension contains a list of general subtrees.
   * @param indent indentation for new lines.
   * @param indentFirst true to indent the first line, false to not.
   * @return human readable format of this extension.
   */
  @Override
  public String toIndentString(String indent, boolean indentFirst) {
    StringBuilder buffer = new StringBuilder();
    String lastIndent = indent + "    ";
    if(indentFirst) buffer.append(indent);
    buffer.append("{\n");
    for(GeneralName name : permittedSubtrees) {
      buffer.append(lastIndent);
      buffer.append("permitted: ");
      buffer.append(name.toString());
      buffer.append('\n');
    }
    for(GeneralName name : excludedSubtrees) {
      buffer.append(lastIndent);
      buffer.append("excluded: ");
      buffer.append(name.toString());
      buffer.append('\n');
    }
    buffer.append(indent + "}");
    return buffer.toString();
  }
}
