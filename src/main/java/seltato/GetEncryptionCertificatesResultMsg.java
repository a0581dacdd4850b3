/*
 * Result message that is only encoded here: after the base fields it writes three nested
 * sequences, holding ids, then certificates, then extraIds. Each list starts empty, so an unset
 * list still yields an empty sequence rather than being left out. The setters replace the lists
 * with the caller's own.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.user.bo.UserCertificate;

public class GetEncryptionCertificatesResultMsg extends BaseMessageWithId{
	
	private List<String> ids = new LinkedList<String>();
	private List<String> extraIds = new LinkedList<String>();
	private List<UserCertificate> certificates = new LinkedList<UserCertificate>();

	public GetEncryptionCertificatesResultMsg(int sessionId) {
		super(2110, 1, sessionId);
	}
	
	@Override
	public String getMessageName(){
		return "GetEncryptionCertificatesResultMsg";
	}
	
	/**
	 * The wire order is ids, certificates, extraIds, which is not the field order, so a reader
	 * must follow this order. Certificates go through encodeUserCertificate and ids through
	 * AsnUtf8String.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		AsnSequence idSeq = new AsnSequence(true);
		seq.add(idSeq);
		for(String id : ids){
			idSeq.add(new AsnUtf8String(id));
		}
		
		AsnSequence certificateSeq = new AsnSequence(true);
		seq.add(certificateSeq);
		for(UserCertificate certificate : certificates){
			certificateSeq.add(encodeUserCertificate(certificate));
		}
		
		AsnSequence extraIdSeq = new AsnSequence(true);
		seq.add(extraIdSeq);
		for(String id : extraIds){
			extraIdSeq.add(new AsnUtf8String(id));
		}
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public void setCertificates(List<UserCertificate> certificates) {
		this.certificates = certificates;
	}

	public void setExtraIds(List<String> extraIds) {
		this.extraIds = extraIds;
	}

}
