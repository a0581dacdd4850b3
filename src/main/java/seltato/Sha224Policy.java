package seltato;

import java.util.Date;

/**
 * End of the suitability of SHA-224 for qualified signatures, as the algorithm catalog sets it.
 */
public final class Sha224Policy {

	private static Date validUntil;

	private Sha224Policy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
