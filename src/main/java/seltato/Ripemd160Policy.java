package seltato;

import java.util.Date;

/**
 * End of the suitability of RIPEMD-160 for qualified signatures, as the algorithm catalog sets it.
 */
public final class Ripemd160Policy {

	private static Date validUntil;

	private Ripemd160Policy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
