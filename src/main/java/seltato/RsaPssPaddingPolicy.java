package seltato;

import java.util.Date;

/**
 * End of the suitability of the RSA-PSS padding for qualified signatures, as the algorithm catalog sets it.
 */
public final class RsaPssPaddingPolicy {

	private static Date validUntil;

	private RsaPssPaddingPolicy() {
	}

	public static synchronized void setValidUntil(Date date) {
		validUntil = date;
	}

	public static synchronized Date getValidUntil() {
		return validUntil;
	}
}
