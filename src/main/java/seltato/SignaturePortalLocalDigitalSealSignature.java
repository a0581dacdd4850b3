/*
 * Signature type for local digital seal signatures; it inherits the base check, which needs only
 * the signature portal flag.
 */
package seltato;

public class SignaturePortalLocalDigitalSealSignature extends SignaturePortalSignatureBase {

  public SignaturePortalLocalDigitalSealSignature() {
    super("SignaturePortal Local Digital Seal Signature", "50012589", "50012590",
          "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
  }

}
