/*
 * Signature type for local simple signatures; it inherits the base check, which needs only the
 * signature portal flag.
 */
package seltato;

public class SignaturePortalLocalSimpleSignature extends SignaturePortalSignatureBase {

  public SignaturePortalLocalSimpleSignature() {
    super("SignaturePortal Local Simple Signature", "50012587", "50012588",
          "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
  }

}
