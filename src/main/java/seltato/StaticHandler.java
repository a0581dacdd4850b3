package seltato;

import java.io.IOException;

/**
 * Handler of the static files below /static (scripts, style sheets, images, fonts). Each is sent as
 * the web server loads it, from the organisation's custom layout, the disk or the server's JAR,
 * without a login.
 */
public class StaticHandler extends SecSignIdWebConnection {

	public StaticHandler(HttpRequestContext request, WebServerConnection connection) {
		super(request, connection);
	}

	/** The resource name of the requested file. */
	protected String getFileName() {
		return getTarget().getPath();
	}

	@Override
	protected void handleRequest() throws IOException {
		logRequestStart();
		HttpResponse file = WebServer.loadResource(getFileName(), getEffectiveOrgId(), false);
		if (file == null) {
			sendError(404, "File '" + getTarget().getPath() + "' not found.", null, true);
		} else {
			writeResponse(200, file, true, false, false);
		}
		logRequestEnd();
	}
}
