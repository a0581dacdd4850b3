package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * How a ConnectionPool opens and checks the connections of one database: whether an empty user
 * name or password is allowed (a server with trust authentication needs no password), the data
 * source to use instead of the DriverManager, the session set-up and the version table probe.
 */
public class ConnectionContext
{
	private boolean allowEmptyUserName;
	private boolean allowEmptyPassword = true;
	private boolean skipVersionCheck;
	private ConnectionPoolDataSource dataSource;
	private Integer transactionIsolation;
	private String sessionSql;

	public boolean allowEmptyUserName()
	{
		return allowEmptyUserName;
	}

	public void setAllowEmptyUserName(boolean allowEmptyUserName)
	{
		this.allowEmptyUserName = allowEmptyUserName;
	}

	public boolean allowEmptyPassword()
	{
		return allowEmptyPassword;
	}

	public void setAllowEmptyPassword(boolean allowEmptyPassword)
	{
		this.allowEmptyPassword = allowEmptyPassword;
	}

	public boolean skipVersionCheck()
	{
		return skipVersionCheck;
	}

	public void setSkipVersionCheck(boolean skipVersionCheck)
	{
		this.skipVersionCheck = skipVersionCheck;
	}

	/** The data source for new connections, or null to open them through the DriverManager. */
	public ConnectionPoolDataSource getConnectionPoolDataSource()
	{
		return dataSource;
	}

	public void setConnectionPoolDataSource(ConnectionPoolDataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public void setTransactionIsolation(Integer transactionIsolation)
	{
		this.transactionIsolation = transactionIsolation;
	}

	/** SQL run once on every new connection, e.g. to set the session's time zone. */
	public void setSessionSql(String sessionSql)
	{
		this.sessionSql = sessionSql;
	}

	/** Adds the driver properties of the pool: the pool name as the application name. */
	public void addConnectionProperties(ConfigProperties settings, String poolName, PropertyUtil props)
	{
		if (poolName != null)
			props.setProperty("ApplicationName", poolName);
	}

	public String describeProperties()
	{
		return " (allowEmptyUserName=" + allowEmptyUserName + ", allowEmptyPassword=" + allowEmptyPassword + ")";
	}

	/** A new connection starts in auto-commit mode. */
	public void initializeConnection(Connection connection) throws SQLException
	{
		connection.setAutoCommit(true);
	}

	public void configureSession(Connection connection) throws SQLException
	{
		if (sessionSql == null)
			return;
		try (Statement stmt = connection.createStatement())
		{
			stmt.execute(sessionSql);
		}
	}

	public void applyConnectionSettings(Connection connection) throws SQLException
	{
		if (transactionIsolation != null)
			connection.setTransactionIsolation(transactionIsolation);
	}

	/** Throws unless the table can be read; the statement is closed afterwards. */
	public void checkTableExists(Statement stmt, String tableName) throws SQLException
	{
		try
		{
			stmt.executeQuery("SELECT 1 FROM " + tableName + " WHERE 1 = 0").close();
		}
		finally
		{
			stmt.close();
		}
	}
}
