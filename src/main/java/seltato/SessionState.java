package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The state of an authentication session as the ID server reports it: 1 pending, 2 expired,
 * 3 authenticated, 4 denied, 5 suspended, 6 canceled, 7 fetched by the app, 8 invalid; 0 no state.
 * For state 3 it names the SecSign ID that authenticated. It is also the SecPKI API's answer to a
 * {@link SessionStateRequest}.
 */
public class SessionState extends SecPKIResponse {

	private static final long serialVersionUID = 100126L;

	private static final String[] NAMES = { "NOSTATE", "PENDING", "EXPIRED", "AUTHENTICATED", "DENIED", "SUSPENDED",
			"CANCELED", "FETCHED", "INVALID" };

	private final int state;
	private final String secSignId;

	public SessionState(int state, String secSignId) {
		this.state = state;
		this.secSignId = secSignId;
	}

	public static String getName(int state) {
		return state >= 0 && state < NAMES.length ? NAMES[state] : "UNKNOWN(" + state + ")";
	}

	public int getState() { return state; }
	public int getStatus() { return state; }
	public String getSecSignId() { return secSignId; }
}
