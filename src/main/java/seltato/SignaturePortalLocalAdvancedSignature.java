/*
 * Signature type for local advanced signatures; it inherits the base check, which needs only the
 * signature portal flag.
 */
package seltato;

public class SignaturePortalLocalAdvancedSignature extends SignaturePortalSignatureBase {

  public SignaturePortalLocalAdvancedSignature() {
    super("SignaturePortal Local Advanced Signature", "50012585", "50012586",
          "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature");
  }

}
