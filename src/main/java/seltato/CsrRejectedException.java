package seltato;

import java.util.List;

/**
 * Signals that a certificate signing request does not meet its certificate profile, with the
 * reasons.
 */
public class CsrRejectedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final List<String> rejectReasons;

	public CsrRejectedException(String message, List<String> rejectReasons) {
		super(message);
		this.rejectReasons = rejectReasons;
	}

	public List<String> getRejectReasons() {
		return rejectReasons;
	}
}
