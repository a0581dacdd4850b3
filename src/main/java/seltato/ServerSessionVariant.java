/*
 * Session of type 19, built from an org, request context, connection and creator id rather than a
 * login name. It shares ServerSession's cookie name, and its login hook does nothing.
 */
package seltato;

import java.sql.Connection;

/**
 * Server session of type 19 that does nothing on login.
 */
public class ServerSessionVariant extends AbstractServerSession
{

	protected ServerSessionVariant(final Long orgId, final RequestContext rc,
			final Connection conn, final Long createdById) throws RestException
	{
		super(orgId, rc, conn, createdById);
	}

	@Override
	public int getSessionType()
	{
		return 19;
	}

	@Override
	protected String getSessionNameForCookie()
	{
		return "secsign-server-session-id";
	}

	@Override
	protected void onLogin(Connection conn)
	{
	}

}
