package seltato;

/**
 * The request that a portal connection reads; HandlerFactory then hands it to the portal
 * handler.
 */
public class SecSignPortalRequestContext extends HttpRequestContext {
	public SecSignPortalRequestContext(SecSignPortalConnection connection) {
		super(connection);
	}
}
