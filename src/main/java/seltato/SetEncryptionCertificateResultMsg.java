/*
 * Response to an encryption certificate upload that may carry the stored user certificate after
 * the fields of BaseMessageWithId.
 */
package seltato;

import java.text.ParseException;

import welroren.user.bo.UserCertificate;

public class SetEncryptionCertificateResultMsg extends BaseMessageWithId {

	private UserCertificate userCertificate;
	
	public SetEncryptionCertificateResultMsg(int messageId) {
		super(2112, 1, messageId);
	}
	
	@Override
	public String getMessageName() {
		return "SetEncryptionCertificateResultMsg";
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		// Without a certificate nothing follows the base fields; with one, it is encoded by the
		// inherited encodeUserCertificate and wrapped in an Asn1TaggedObject built with 0 and
		// false.
		if(null != userCertificate) {
			sq.add(new Asn1TaggedObject(encodeUserCertificate(userCertificate), 0, false));
		}
	}
	
	public void setUserCertificate(UserCertificate userCertificate) {
		this.userCertificate = userCertificate;
	}
}
