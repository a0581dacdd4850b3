package welroren.log.bo;

import seltato.Entity;

/**
 * The log levels of one server: the level of the server log and the level of the JDBC log.
 */
public class SecPKILogLevel extends Entity
{
	private static final long serialVersionUID = 20240101002L;

	private Long serverId;
	private Integer logLevel;
	private Integer jdbcLogLevel;
	/** Whether the levels come from the database rather than from the configuration; not stored. */
	private transient boolean readFromDatabase;

	private static final String[] attributeNames = { "serverId", "logLevel", "jdbcLogLevel" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setServerId(Long serverId) { this.serverId = serverId; }
	public Integer getLogLevel() { return logLevel; }
	public void setLogLevel(Integer logLevel) { this.logLevel = logLevel; }
	public Integer getJdbcLogLevel() { return jdbcLogLevel; }
	public void setJdbcLogLevel(Integer jdbcLogLevel) { this.jdbcLogLevel = jdbcLogLevel; }
	public void setReadFromDatabase(boolean readFromDatabase) { this.readFromDatabase = readFromDatabase; }
}
