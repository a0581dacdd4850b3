/*
 * Builds and reads a request that updates a shared access link: a shared access id, a password and
 * a retention period, followed by optional download, upload and preview flags. It passes 2034 and
 * 1 to the base constructor together with the message id. The caller fills the fields through the
 * setters before calling encode, which appends them after the base class's elements. parse reads
 * the same layout, starting at the index the base class returns.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * UpdateSharedAccessLinkRequest ::= SEQUENCE {
 *     messageId							INTEGER, 
 *     sharedAccessId						INTEGER,
 *     password								UTF8String,
 *     retentionPeriod						INTEGER,
 *     downloadAllowed						[0] BOOLEAN OPTIONAL,
 *     uploadAllowed						[1] BOOLEAN OPTIONAL,
 *     previewAllowed						[2] BOOLEAN OPTIONAL
 * }
 */
public class UpdateSharedAccessLinkRequest extends BaseMessageWithId {
	// MessageType type = 2034
	private long sharedAccessId;
	private String password;
	private int retentionPeriod;
	/**
	 * A null flag is never encoded, so leaving a setter uncalled makes the flag absent on the
	 * wire.
	 */
	private Boolean downloadAllowed;
	private Boolean uploadAllowed;
	private Boolean previewAllowed;

	public UpdateSharedAccessLinkRequest(int messageId) {
		super(2034, 1, messageId);
	}
	
	@Override
	public int parse(AsnSequence seq) throws ParseException {
		// Parsing continues at the index the base class returns. Each mandatory element must have
		// the expected type, otherwise ParseException is thrown with error offset 0.
		int idx = super.parse(seq);
		
		Asn1Object o = seq.get(idx++);
		if (!(o instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		} else {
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
			// Only the low 32 bits of the decoded integer survive intValue, so large values wrap.
			retentionPeriod = ((Asn1Integer)o).getValue().intValue();
		}
		
		
		// Optional flags must appear in ascending tag order. With [0] and [2] present, tag 0 is
		// consumed, the check for tag 1 sees [2] and skips it, and the check for tag 2 consumes
		// it, which leaves idx at 5 when the base class returns 0.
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
		
		// The mandatory fields are written in the same order that parse checks them.
		seq.add(new Asn1Integer(BigInteger.valueOf(sharedAccessId)));
		seq.add(new AsnUtf8String(password));
		seq.add(new Asn1Integer(BigInteger.valueOf(retentionPeriod)));
		
		// Each flag is added only when it was set to a non-null value, using the same tag numbers
		// that parse looks for.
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

	public void setSharedAccessId(long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRetentionPeriod(int retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}

	public void setDownloadAllowed(Boolean downloadAllowed) {
		this.downloadAllowed = downloadAllowed;
	}

	public void setUploadAllowed(Boolean uploadAllowed) {
		this.uploadAllowed = uploadAllowed;
	}

	public void setPreviewAllowed(Boolean previewAllowed) {
		this.previewAllowed = previewAllowed;
	}
	
}
