/*
 * Turns a result code into text, naming only 49; e.g. 32 gives "(32)".
 */
package seltato;

public class LdapResultCodes {

  public static String describeResultCode(int type) {
    if (type == 49) {
      return "'invalid credentials' (49)";
    }
    return "(" + type + ")";
  }
}
