/*
 * Reads and writes a session message that uploads a whole small document in one message: name,
 * size, target folder, attachment identifier and the bytes themselves, followed by an optional
 * base document id. parse checks five mandatory elements by type and reads the sixth only if the
 * sequence has more elements. encode always appends all six values after the base class's
 * elements.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * UploadSmallDocMsg ::= SEQUENCE {
 *     filename								UTF8String, 
 *     filesize								INTEGER,
 *     folderId								INTEGER,
 *     msgAttachmentIdentifier				UTF8String,
 *     content								OCTET STRING,
 *     baseSdeDocumentId					INTEGER OPTIONAL
 * }
 */
public class UploadSmallDocMsg extends SessionMessage {
	private String filename;
	private long filesize;
	private long folderId;
	/**
	 * Stays 0 after parse when the optional element is absent, and encode writes whatever value
	 * this field holds.
	 */
	private long baseSdeDocumentId;
	private String msgAttachmentIdentifier;
	private byte[] content;

	public UploadSmallDocMsg(int messageId, int version) {
		super(messageId, version);
	}

	@Override
	public String getMessageName() {
		return "UploadSmallDocMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int idx = super.parse(seq);
		
		Asn1Object o = seq.get(idx++);
		if (!(o instanceof AsnUtf8String)) {
			throw new ParseException("Parameter 'filename' is not of type ASNUTF8String", 0);
		} else {
			filename = o.toString();
		}

		o = seq.get(idx++);
		if (!(o instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'filesize' is not of type ASNInteger", 0);
		} else {
			// longValue keeps the low 64 bits of the decoded size.
			filesize = ((Asn1Integer)o).getValue().longValue();
		}

		o = seq.get(idx++);
		if (!(o instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		} else {
			folderId = ((Asn1Integer)o).getValue().longValue();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof AsnUtf8String)) {
			throw new ParseException("Parameter 'msgAttachmentIdentifier' is not of type ASNUTF8String", 0);
		} else {
			msgAttachmentIdentifier = o.toString();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof Asn1OctetString)) {
			throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		} else {
			try {
				// An IOException from reading the octets is rethrown as ParseException with the
				// cause's message.
				content = ((Asn1OctetString)o).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not parse the content: " + e.getMessage(), 0);
			}
		}

		// The optional id is read only when the sequence has another element, and that element
		// must then be an integer. With six elements and a base index of 0, idx ends at 6.
		if (seq.size() > idx) {
			o = seq.get(idx++);
			if (!(o instanceof Asn1Integer)) {
				throw new ParseException("Parameter 'baseSdeDocumentId' is not of type ASNInteger", 0);
			} else {
				baseSdeDocumentId = ((Asn1Integer)o).getValue().longValue();
			}
		}
		
		return idx;
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		
		seq.add(new AsnUtf8String(filename));
		seq.add(new Asn1Integer(BigInteger.valueOf(filesize)));
		seq.add(new Asn1Integer(BigInteger.valueOf(folderId)));
		seq.add(new AsnUtf8String(msgAttachmentIdentifier));
		seq.add(new Asn1OctetString(content));
		// Written on every encode, including when parse found no base document id and the field
		// holds 0.
		seq.add(new Asn1Integer(BigInteger.valueOf(baseSdeDocumentId)));
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public long getFolderId() {
		return folderId;
	}

	public long getBaseSdeDocumentId() {
		return baseSdeDocumentId;
	}

	public byte[] getContent() {
		return content;
	}

	public String getMsgAttachmentIdentifier() {
		return msgAttachmentIdentifier;
	}
	
}
