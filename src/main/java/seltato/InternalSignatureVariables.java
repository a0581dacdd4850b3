/*
 * Another SignatureMailVariables subtype with no members of its own.
 */
package seltato;

public class InternalSignatureVariables extends SignatureMailVariables {
}
