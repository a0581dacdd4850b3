/*
 * Signature type for local qualified signatures; it inherits the base check, which needs only the
 * signature portal flag.
 */
package seltato;

public class SignaturePortalLocalQualifiedSignature extends SignaturePortalSignatureBase {

  public SignaturePortalLocalQualifiedSignature() {
    super("SignaturePortal Local Qualified Signature", "50012593", "50012594",
          "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature");
  }

}
