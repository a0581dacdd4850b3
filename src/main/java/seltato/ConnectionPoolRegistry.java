package seltato;

/** The database pools of the process; they are held by the request context that the start set up. */
public final class ConnectionPoolRegistry {

	private ConnectionPoolRegistry() {
	}

	public static RequestContext getInstance() {
		return RequestContext.getInstance();
	}
}
