package seltato;

/**
 * Handler of the endpoints of the server as OpenID Connect provider (/OpenID_Authorize, ...): each
 * endpoint is the REST resource of rest/oidc/v1/<endpoint> and is served as the REST requests are.
 */
public class OidcHandler extends RestRequestHandler {

	public OidcHandler(HttpRequestContext request, WebServerConnection connection) {
		super(request, connection);
		this.location = new HttpRequestUrl("/rest/oidc/v1/" + getTarget().getPath().substring("/OpenID_".length()), getTarget().getQuery());
	}
}
