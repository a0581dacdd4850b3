package seltato;

import java.text.ParseException;

public class OtpDeliveryRequest extends BaseResponse {

  private String primaryId;

  private String secondaryId;

  private boolean skipRestoreOtp;

  private boolean sentBySms;

  /**
   * setTag runs after the superclass constructor, so 0x2F is applied after aTag.
   */
  public OtpDeliveryRequest(int aTag, String aPrimaryId, String aSecondaryId) {
    super(aTag);
    this.setTag(0x2F);
    this.primaryId = aPrimaryId;
    this.secondaryId = aSecondaryId;
  }

  /**
   * Serializes this request to the specified sequence.
   * 
   * @param seq
   *            The abstract syntax notation sequence to encode data into.
   * 
   * @throws ParseException
   *             If an error occurred while constructing the response.
   */
  @Override
  public void encode(AsnSequence seq) throws ParseException {
    // The primary ID is written first, then the secondary ID; a reader must keep that order.
    super.encode(seq);
    seq.add(new AsnUtf8String(primaryId));
    seq.add(new AsnUtf8String(secondaryId));
  }

  /**
   * Processes tagged values in the request.
   * 
   * @param aTagged
   *            The tagged value.
   */
  @Override
  public void handleTagged(Asn1TaggedObject aTagged) throws ParseException {
    switch (aTagged.getTagNumber()) {
      // Tag numbers must match encodeOptional so both flags round-trip.
      case 0x7A:
        // 1 = universal BOOLEAN
        AsnBoolean skipOTP = (AsnBoolean) aTagged.getObject(1);
        // A missing inner value is only logged and the flag keeps its previous value.
        if (skipOTP != null) {
          skipRestoreOtp = skipOTP.getValue();
        }
        else {
          Log.error("Could parameter tagged as 'asnSkipRestoreOTP' is null.");
        }
        break;
      case 0x7C:
        AsnBoolean sentSms = (AsnBoolean) aTagged.getObject(1);
        if (sentSms != null) {
          sentBySms = sentSms.getValue();
        }
        else {
          Log.error("Could parameter tagged as 'asnSentBySms' is null.");
        }
        break;
      default:
        super.handleTagged(aTagged);
    }
  }

  @Override
  public void encodeOptional(AsnSequence seq) {
    super.encodeOptional(seq);
    // Both flags are always written, including false, unlike the optional fields elsewhere that
    // are skipped when unset. A receiver always sees both tags.
    seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(skipRestoreOtp), 0x7A, true));
    seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(sentBySms), 0x7C, true));

  }

  public void setSkipRestoreOtp(boolean skipRestoreOtp) {
    this.skipRestoreOtp = skipRestoreOtp;
  }

  public void setSentBySms(boolean sentBySms) {
    this.sentBySms = sentBySms;
  }
}
