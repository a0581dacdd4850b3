package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Ends the work of a connection after an error.
 */
public class DatabaseManager
{
	/**
	 * Rolls back the work of the connection after the error cause.
	 *
	 * @throws SQLException if the rollback fails
	 */
	public void rollback( Connection connection, Throwable cause) throws SQLException
	{
		Log.debug( "Rolling back after: " + cause);
		connection.rollback();
	}
}
