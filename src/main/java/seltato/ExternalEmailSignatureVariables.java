/*
 * Signature mail variables that always report the recipient as external.
 */
package seltato;

public class ExternalEmailSignatureVariables extends SignatureMailVariables {

	@Override
	public boolean isExternal() {
		return true;
	}
}
