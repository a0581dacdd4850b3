package seltato;

import java.util.Date;

/**
 * End of the suitability of SHA3-256 for qualified signatures, as the algorithm catalog sets it.
 */
public final class Sha3256Policy {

	private static Date validUntil;

	private Sha3256Policy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
