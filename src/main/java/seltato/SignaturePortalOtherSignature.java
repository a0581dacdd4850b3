package seltato;

/**
 * The signature portal's signatures of another kind than the local and remote ones, with the text
 * ids left between theirs.
 */
public class SignaturePortalOtherSignature extends SignaturePortalSignatureBase {

  public SignaturePortalOtherSignature() {
    super("SignaturePortal Other Signature", "50012591", "50012592",
          "welroren.secsignid.rest.signatureportal.v1.OtherSignature.Signature");
  }

}
