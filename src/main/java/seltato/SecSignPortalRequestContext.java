package seltato;

/**
 * The request that a portal connection reads, with the portal session of its cookie; HandlerFactory
 * then hands it to the portal handler.
 */
public class SecSignPortalRequestContext extends PortalHandler {
	public SecSignPortalRequestContext(SecSignPortalConnection connection) {
		super(connection);
	}
}
