package seltato;

/**
 * Handler of the Swagger UI below /swagger, whose files the server's JAR holds; /swagger itself
 * is its index page.
 */
public class SwaggerHandler extends StaticHandler {

	public SwaggerHandler(HttpRequestContext request, WebServerConnection connection) {
		super(request, connection);
	}

	@Override
	protected String getFileName() {
		String path = getTarget().getPath();
		return path.equals("/swagger") || path.equals("/swagger/") ? "swagger/index.html" : path;
	}
}
