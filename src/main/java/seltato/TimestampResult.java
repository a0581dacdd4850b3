package seltato;

import java.math.BigInteger;
import java.util.Date;

/**
 * A time stamp token made by TimestampGenerator with the values stored beside it.
 */
public class TimestampResult {

	private final byte[] timestampToken;
	private final Date timestampTime;
	private final BigInteger timestampSerial;
	private final byte[] tsaCertificate;

	public TimestampResult(byte[] timestampToken, Date timestampTime, BigInteger timestampSerial, byte[] tsaCertificate) {
		this.timestampToken = timestampToken;
		this.timestampTime = timestampTime;
		this.timestampSerial = timestampSerial;
		this.tsaCertificate = tsaCertificate;
	}

	/** @return the DER encoded time stamp token (RFC 3161 ContentInfo) */
	public byte[] getTimestampToken() {
		return timestampToken;
	}

	public Date getTimestampTime() {
		return timestampTime;
	}

	public BigInteger getTimestampSerial() {
		return timestampSerial;
	}

	/** @return the DER encoded certificate of the key that signed the token */
	public byte[] getTsaCertificate() {
		return tsaCertificate;
	}
}
