package seltato;

import java.util.Date;

/**
 * End of the suitability of SHA3-512 for qualified signatures, as the algorithm catalog sets it.
 */
public final class Sha3512Policy {

	private static Date validUntil;

	private Sha3512Policy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
