package seltato;

import java.util.Date;

/**
 * End of the suitability of the PKCS#1 v1.5 padding for qualified signatures, as the algorithm catalog sets it.
 */
public final class Pkcs1v15PaddingPolicy {

	private static Date validUntil;

	private Pkcs1v15PaddingPolicy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
