/*
 * Kinds of backend that Directory.getType reports.
 */
package seltato;

public enum DirectoryType {
  LDAP,


  AZUREAD,


  SECSIGNIDSERVER;
}
