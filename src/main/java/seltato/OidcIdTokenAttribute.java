package seltato;

import java.util.Objects;

/**
 * Represents a user attribute (specified in as claim in an ID token) which value
 * may be a string or a string array.
 */
public class OidcIdTokenAttribute {
  /**
   * Attribute's name.
   */
  private String name;

  /**
   * Attribute's value.
   */
  private AttributeValue value;

  /**
   * Constructor.
   * 
   * @param theName
   *          Attribute name
   * @param theValue
   *          Attribute value
   */
  public OidcIdTokenAttribute(final String theName, final AttributeValue theValue) {
    // Both must be non-null, so getValue never dereferences null.
    Objects.requireNonNull(theName, "OpenID Connect ID token attribute name is null.");
    Objects.requireNonNull(theValue, "OpenID Connect ID token attribute values are null.");
    this.name = theName;
    this.value = theValue;
  }

  /**
   * @return Name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return Values as string or array of string
   */
  public Object getValue() {
    return this.value.getValue();
  }

  /**
   * Override.
   * 
   * @return ''name'='value'''
   */
  @Override
  public String toString() {
    return "'" + this.name + "'='" + this.value + "'";
  }

}
