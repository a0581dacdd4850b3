/*
 * Holds one cached OCSP certificate status as plain mutable fields: the thisUpdate, nextUpdate,
 * revocation and producedAt times, the serial and the encoded response. OcspResponseCache stores
 * these per request key. Nothing is checked or derived here, so any field may stay null until its
 * setter is called.
 */
package seltato;

import java.util.Date;

public class OcspCacheEntry {

	private Date thisUpdate, nextUpdate;
	private Date revocationTime;
	private Date producedAt;
	/**
	 * Boxed Long so that an unset serial is null rather than zero.
	 */
	private Long serial;
	private byte[] encodedResponse;

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public Date getRevocationTime() {
		return revocationTime;
	}

	public void setRevocationTime(Date revocationTime) {
		this.revocationTime = revocationTime;
	}

	public Date getProducedAt() {
		return producedAt;
	}

	public void setProducedAt(Date producedAt) {
		this.producedAt = producedAt;
	}

	public Long getSerial() {
		return serial;
	}

	public void setSerial(Long serial) {
		this.serial = serial;
	}

	public byte[] getEncodedResponse() {
		return encodedResponse;
	}

	public void setEncodedResponse(byte[] encodedResponse) {
		this.encodedResponse = encodedResponse;
	}

}
