package seltato;

/**
 * The handler of a {@link LegacyConnection}'s requests: it serves them as the ID server's default
 * handler does.
 */
public class LegacyHandler extends SecSignIdWebConnection {

	public LegacyHandler(HttpRequestContext request, WebServerConnection connection) {
		super(request, connection);
	}
}
