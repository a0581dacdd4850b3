/*
 * Reads and writes a session message that carries one numbered part of the content for an object
 * key. parse checks three mandatory elements in order, a string, an integer and an octet string,
 * after the base class's elements, and returns the index that follows them. encode appends the
 * same three elements.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * UploadPartMsg ::= SEQUENCE {
 *     objectKey							UTF8String,
 *     partNo								INTEGER,
 *     content								OCTET STRING
 * }
 */
public class UploadPartMsg extends SessionMessage {
	private String objectKey;
	private int partNo;
	private byte[] content;

	public UploadPartMsg(int messageId, int version) {
		super(messageId, version);
	}

	@Override
	public String getMessageName() {
		return "UploadPartMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int idx = super.parse(seq);
		
		Asn1Object o = seq.get(idx++);
		if (!(o instanceof AsnUtf8String)) {
			throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		} else {
			objectKey = o.toString();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof Asn1Integer)) {
			throw new ParseException("Parameter 'partNo' is not of type ASNInteger", 0);
		} else {
			// intValue keeps the low 32 bits of the decoded part number.
			partNo = ((Asn1Integer)o).getValue().intValue();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof Asn1OctetString)) {
			throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		} else {
			// An IOException while reading the octets is turned into a ParseException, so callers
			// handle a single exception type.
			try {
				content = ((Asn1OctetString)o).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not parse the content: " + e.getMessage(), 0);
			}
		}
		
		return idx;
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);

		seq.add(new AsnUtf8String(objectKey));
		seq.add(new Asn1Integer(BigInteger.valueOf(partNo)));
		// The content array is passed directly to the octet string constructor.
		seq.add(new Asn1OctetString(content));
	}

	/**
	 * Get the objectKey.
	 */
	public String getObjectKey() {
		return objectKey;
	}

	/**
	 * Get the partNo.
	 */
	public int getPartNo() {
		return partNo;
	}

	/**
	 * Get the content.
	 */
	public byte[] getContent() {
		return content;
	}
	
}
