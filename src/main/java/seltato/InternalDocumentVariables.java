/*
 * A SignatureMailVariables subtype that adds no members of its own.
 */
package seltato;

public class InternalDocumentVariables extends SignatureMailVariables {
}
