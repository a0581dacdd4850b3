package seltato;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * A database schema as the JDBC metadata shows it: its tables and their columns, names in lower
 * case. A null schema name means the connection's current schema.
 */
public class DatabaseSchema
{
	private final String schemaName;

	public DatabaseSchema(String schemaName)
	{
		this.schemaName = schemaName;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public Set<String> getTables(Connection connection) throws SQLException
	{
		Set<String> tables = new TreeSet<>();
		DatabaseMetaData meta = connection.getMetaData();
		try (ResultSet rs = meta.getTables(null, schema(connection), "%", new String[] { "TABLE" }))
		{
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
		}
		return tables;
	}

	/** The columns of the table, empty if there is no such table. */
	public Set<String> getColumns(String table, Connection connection) throws SQLException
	{
		Set<String> columns = new TreeSet<>();
		DatabaseMetaData meta = connection.getMetaData();
		for (String name : new String[] { table.toLowerCase(Locale.ROOT), table.toUpperCase(Locale.ROOT), table })
		{
			try (ResultSet rs = meta.getColumns(null, schema(connection), name, "%"))
			{
				while (rs.next())
					columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
			}
			if (!columns.isEmpty())
				break;
		}
		return columns;
	}

	/**
	 * Logs the tables of the schema that no checker has covered and tells whether there are none.
	 */
	public boolean checkRemainingTables(Set<String> checkedTables, String blName, Connection connection) throws SQLException
	{
		boolean none = true;
		for (String table : getTables(connection))
		{
			if (!checkedTables.contains(table))
			{
				Log.warn(blName + ": table " + table + " is not covered by any business logic check.");
				none = false;
			}
		}
		return none;
	}

	private String schema(Connection connection) throws SQLException
	{
		return schemaName != null ? schemaName : connection.getSchema();
	}
}
