package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One database pool of the program, by its name (secpkidb, portaldb): hands out connections and
 * takes them back.
 */
public class DbManager
{
	private final RequestContext context;
	private final String poolName;

	public DbManager( RequestContext context, String poolName)
	{
		this.context = context;
		this.poolName = poolName;
	}

	/** A connection of the pool with auto-commit off. */
	public Connection getConnection() throws SQLException
	{
		return context.getConnection( poolName);
	}

	public void returnConnection( Connection connection)
	{
		context.release( connection);
	}

	public void releaseConnection( Connection connection)
	{
		returnConnection( connection);
	}

	public void release( Connection connection)
	{
		returnConnection( connection);
	}

	/** Rolls back the work of the connection after the error cause. */
	public void rollback( Connection connection, Throwable cause) throws SQLException
	{
		if ( connection != null)
			connection.rollback();
	}
}
