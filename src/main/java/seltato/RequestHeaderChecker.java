package seltato;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Checks the head of a portal request before SecSignWebHandler processes it: its query must be
 * readable (detail code 1000014), and a request within a session must come from the browser the
 * session was opened for (detail code 1000015).
 */
public final class RequestHeaderChecker {

	private RequestHeaderChecker() {
	}

	public static void check(RequestParams request, AbstractServerSession session, InetAddress remoteAddress) throws RestException {
		String query = request.getQueryString();
		if (query != null) {
			try {
				URLDecoder.decode(query, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new RestException("The query of the request from " + remoteAddress + " is malformed: " + e.getMessage(), 1000014);
			}
			for (int i = 0; i < query.length(); i++)
				if (Character.isISOControl(query.charAt(i)))
					throw new RestException("The query of the request from " + remoteAddress + " holds control characters.", 1000014);
		}
		if (session != null && session.getUserAgent() != null && !session.getUserAgent().equals(request.getUserAgent()))
			throw new RestException("The user agent of the request from " + remoteAddress + " differs from that of its session '"
					+ session.getSessionId() + "'.", 1000015);
	}
}
