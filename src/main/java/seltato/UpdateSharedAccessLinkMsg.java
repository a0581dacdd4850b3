/*
 * Reads and writes the body of a session message that updates a shared access link: three
 * mandatory fields followed by up to three optional permission flags. parse starts at the index
 * the base class returns, checks the type of each mandatory element, and throws ParseException on
 * a mismatch. It then returns the index just past the last element it consumed. encode appends the
 * same fields in the same order after the base class's elements, and a null flag is treated as
 * absent.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * UpdateSharedAccessLinkMsg ::= SEQUENCE {
 *     sharedAccessId						INTEGER,
 *     password								UTF8String,
 *     retentionPeriod						INTEGER,
 *     downloadAllowed						[0] BOOLEAN OPTIONAL,
 *     uploadAllowed						[1] BOOLEAN OPTIONAL,
 *     previewAllowed						[2] BOOLEAN OPTIONAL
 * }
 */
public class UpdateSharedAccessLinkMsg extends SessionMessage {
	private long sharedAccessId;
	private String password;
	private int retentionPeriod;
	/**
	 * The flags are Boolean objects, so null can stand for "not sent", as distinct from false.
	 */
	private Boolean downloadAllowed;
	private Boolean uploadAllowed;
	private Boolean previewAllowed;

	public UpdateSharedAccessLinkMsg(int messageId, int version) {
		super(messageId, version);
	}

	@Override
	public String getMessageName() {
		return "UpdateSharedAccessLinkMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int idx = super.parse(seq);
		
		Asn1Object o = seq.get(idx++);
		if (!(o instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		} else {
			// longValue keeps only the low 64 bits of the decoded integer.
			sharedAccessId = ((Asn1Integer)o).getValue().longValue();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof AsnUtf8String)) {
			throw new ParseException("Parameter 'password' is not of type ASNUTF8String", 0);
		} else {
			password = o.toString();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'retentionPeriod' is not of type ASNInteger", 0);
		} else {
			// intValue keeps only the low 32 bits, so a period outside int range wraps around.
			retentionPeriod = ((Asn1Integer)o).getValue().intValue();
		}
		
		
		// The optional flags are looked for in tag order 0, 1, 2, and idx moves only when the tag
		// matches. If only [2] is present, the first two checks see tag 2 and leave idx unchanged,
		// and the third consumes it. A flag that arrives out of order, such as [0] after [1], is
		// left unread.
		if (seq.size() > idx) {
			Asn1TaggedObject tobj = (Asn1TaggedObject)seq.get(idx);
			
			if (tobj.getTagNo() == 0) {
				downloadAllowed = Boolean.valueOf(((AsnBoolean)tobj.getObject()).getValue());
				idx++;
			}
		}

		if (seq.size() > idx) {
			Asn1TaggedObject tobj = (Asn1TaggedObject)seq.get(idx);
			
			if (tobj.getTagNo() == 1) {
				uploadAllowed = Boolean.valueOf(((AsnBoolean)tobj.getObject()).getValue());
				idx++;
			}
		}
		
		if (seq.size() > idx) {
			Asn1TaggedObject tobj = (Asn1TaggedObject)seq.get(idx);
			
			if (tobj.getTagNo() == 2) {
				previewAllowed = Boolean.valueOf(((AsnBoolean)tobj.getObject()).getValue());
				idx++;
			}
		}
		
		return idx;
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(sharedAccessId)));
		seq.add(new AsnUtf8String(password));
		seq.add(new Asn1Integer(BigInteger.valueOf(retentionPeriod)));
		
		// Flags are written in the order parse reads them, and each null flag is left out so the
		// receiver sees it as absent.
		if (null != downloadAllowed) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(downloadAllowed.booleanValue()), 0, false));
		}
		
		if (null != uploadAllowed) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(uploadAllowed.booleanValue()), 1, false));
		}
		
		if (null != previewAllowed) {
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(previewAllowed.booleanValue()), 2, false));
		}
	}

	public long getSharedAccessId() {
		return sharedAccessId;
	}

	public String getPassword() {
		return password;
	}

	public int getRetentionPeriod() {
		return retentionPeriod;
	}

	public Boolean getDownloadAllowed() {
		return downloadAllowed;
	}

	public Boolean getUploadAllowed() {
		return uploadAllowed;
	}

	public Boolean getPreviewAllowed() {
		return previewAllowed;
	}

}
