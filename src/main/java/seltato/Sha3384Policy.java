package seltato;

import java.util.Date;

/**
 * End of the suitability of SHA3-384 for qualified signatures, as the algorithm catalog sets it.
 */
public final class Sha3384Policy {

	private static Date validUntil;

	private Sha3384Policy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
