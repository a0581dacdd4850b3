/*
 * Wraps a JDBC connection so that closing it hands it to its pool, or closes the wrapped
 * connection when there is no pool, and so that prepared statements are reused within one
 * borrowing. Every prepareStatement variant goes through cached, which returns the open statement
 * stored under the same StatementKey after clearing its parameters. The createStatement and
 * prepareCall variants go through prepared, which applies the query timeout and records the
 * statement when tracking is on. setFetchTime marks a hand-out; prepareForReturn and markIdle
 * close the statements and reset state for a return. Every other Connection method passes straight
 * to the wrapped connection.
 */
package seltato;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection of a ConnectionPool. Closing it hands it back to the pool. It keeps the
 * prepared statements of one borrower by StatementKey, reuses them while they are open, and closes
 * them when the connection goes back; with tracking enabled it also closes the plain statements.
 */
public class ManagedConnection implements Connection
{
    private final Connection connection;
    private final ConnectionPool pool;
    private final int identifier;
    /**
     * Set once at construction and used by getAge; it is package-visible as well as available
     * through getCreatedTime.
     */
    final long createdTime = System.currentTimeMillis();
    /**
     * 0 means in use: setFetchTime resets it and markIdle stamps it, and getIdleAge reports 0 for
     * that value, including for a new connection that markIdle has not yet stamped.
     */
    private long idleSince;
    private long fetchTime;
    /**
     * Counts hand-outs: setFetchTime adds one each time it is called.
     */
    private int checkCounter;
    /**
     * Cleared by prepareForReturn when a statement cannot be closed, so the pool can tell that the
     * connection is in doubt.
     */
    private boolean reusable;
    /**
     * Nothing in this class turns tracking off again once enableTracking has set it.
     */
    private boolean tracking;
    /**
     * Used only when a statement is created, so statements that already exist, including cached
     * ones that are reused later, keep their earlier timeout.
     */
    private int queryTimeout;
    private String threadName;
    /**
     * One prepared statement per key for the current borrower; prepareForReturn closes and clears
     * them.
     */
    private final Map<StatementKey, PreparedStatement> statements = new HashMap<>();
    /**
     * Plain and callable statements recorded while tracking is on; these are never reused, only
     * closed on return.
     */
    private final List<Statement> trackedStatements = new ArrayList<>();

    public ManagedConnection(Connection connection, ConnectionPool pool, int identifier, boolean reusable)
    {
        this.connection = connection;
        this.pool = pool;
        this.identifier = identifier;
        this.reusable = reusable;
    }

    public Connection getConnection() { return connection; }

    /**
     * For a pool named "main" and identifier 3, this gives "main-3"; without a pool, it gives
     * "-3".
     */
    public String getName() { return (pool == null ? "" : pool.getPoolName()) + "-" + identifier; }

    public int getIdentifier() { return identifier; }

    public long getCreatedTime() { return createdTime; }

    /** Milliseconds since the connection was opened. */
    public long getAge() { return System.currentTimeMillis() - createdTime; }

    /** Milliseconds since the connection went idle, 0 while it is in use. */
    public long getIdleAge() { return idleSince == 0 ? 0 : System.currentTimeMillis() - idleSince; }

    /** How often the connection has been handed out. */
    public int getCheckCounter() { return checkCounter; }

    public boolean isReusable() { return reusable; }

    public void setReusable(boolean reusable) { this.reusable = reusable; }

    public void enableTracking() { tracking = true; }

    public String getThreadName() { return threadName; }

    public void setThreadName(String threadName) { this.threadName = threadName; }

    public long getFetchTime() { return fetchTime; }

    /**
     * Besides recording the fetch time, this marks the connection as in use (idleSince 0) and
     * counts the hand-out.
     */
    public void setFetchTime(long fetchTime)
    {
        this.fetchTime = fetchTime;
        this.idleSince = 0;
        checkCounter++;
    }

    /**
     * Has the same effect as setReadOnly.
     */
    public void setReadOnlyMode(boolean readOnly) throws SQLException { connection.setReadOnly(readOnly); }

    /** Seconds applied to every statement created from now on; 0 means no limit. */
    public void setQueryTimeout(int seconds) { this.queryTimeout = seconds; }

    /** Lifts the row limit of the statements kept for this borrower. */
    public void removeResultLimit() throws SQLException
    {
        // Covers only the cached prepared statements, not the tracked plain ones; a maximum of 0
        // rows means no limit in JDBC, and closed statements are skipped.
        for (PreparedStatement ps : statements.values())
            if (!ps.isClosed()) ps.setMaxRows(0);
    }

    /** Closes the statements of the borrower before the connection goes back to the pool. */
    public void prepareForReturn()
    {
        // Both lists are copied and emptied before any statement is closed, so the next borrower
        // starts with none, even when closing fails.
        List<Statement> open = new ArrayList<>(statements.values());
        open.addAll(trackedStatements);
        statements.clear();
        trackedStatements.clear();
        for (Statement s : open)
        {
            // A failed close does not stop the loop; the remaining statements are still closed,
            // and the connection is marked not reusable.
            try { s.close(); }
            catch (SQLException e) { reusable = false; }
        }
    }

    /** Marks the connection idle and back in auto-commit mode. */
    public void markIdle() throws SQLException
    {
        // Turning auto-commit back on means the next borrower starts in auto-commit mode, whatever
        // this borrower set.
        idleSince = System.currentTimeMillis();
        if (!connection.getAutoCommit()) connection.setAutoCommit(true);
    }

    private <S extends Statement> S prepared(S s) throws SQLException
    {
        // A timeout of 0 or less leaves the driver's default in place.
        if (queryTimeout > 0) s.setQueryTimeout(queryTimeout);
        if (tracking) trackedStatements.add(s);
        return s;
    }

    /**
     * Reuses an open statement under the same key, for example two prepareStatement("SELECT 1")
     * calls return the same object. A cached statement that was closed is replaced by a new one.
     */
    private PreparedStatement cached(StatementKey key, java.util.concurrent.Callable<PreparedStatement> create) throws SQLException
    {
        PreparedStatement ps = statements.get(key);
        if (ps != null && !ps.isClosed())
        {
            // Clears the earlier borrower call's bound values so they cannot carry over into the
            // next execution.
            ps.clearParameters();
            return ps;
        }
        // Callable.call declares Exception, so SQLExceptions are rethrown as they are and anything
        // else is wrapped in one.
        try { ps = create.call(); }
        catch (SQLException e) { throw e; }
        catch (Exception e) { throw new SQLException(e); }
        if (queryTimeout > 0) ps.setQueryTimeout(queryTimeout);
        // Replaces any closed statement under the same key.
        statements.put(key, ps);
        return ps;
    }

    @Override public void close() throws SQLException
    {
        // A pooled connection is not closed here; it is handed back to the pool instead.
        if (pool != null) pool.releaseConnection(this);
        else connection.close();
    }

    /** Rolls back open work; nothing to do in auto-commit mode. */
    @Override public void rollback() throws SQLException
    {
        // JDBC drivers throw on rollback in auto-commit mode, so the call is made only when a
        // transaction can be open.
        if (!connection.getAutoCommit()) connection.rollback();
    }

    /**
     * The key holds the SQL together with each option, so the same SQL with different keys, column
     * lists, types or holdability gets separate cache entries.
     */
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { return cached(new StatementKey(sql), () -> connection.prepareStatement(sql)); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return cached(new StatementKey(sql, autoGeneratedKeys), () -> connection.prepareStatement(sql, autoGeneratedKeys)); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return cached(new StatementKey(sql, columnIndexes), () -> connection.prepareStatement(sql, columnIndexes)); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return cached(new StatementKey(sql, columnNames), () -> connection.prepareStatement(sql, columnNames)); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return cached(new StatementKey(sql, type, concurrency), () -> connection.prepareStatement(sql, type, concurrency)); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return cached(new StatementKey(sql, type, concurrency, holdability), () -> connection.prepareStatement(sql, type, concurrency, holdability)); }
    /**
     * Plain and callable statements are never cached: each call creates a new statement from the
     * wrapped connection.
     */
    @Override public Statement createStatement() throws SQLException { return prepared(connection.createStatement()); }
    @Override public Statement createStatement(int type, int concurrency) throws SQLException { return prepared(connection.createStatement(type, concurrency)); }
    @Override public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return prepared(connection.createStatement(type, concurrency, holdability)); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { return prepared(connection.prepareCall(sql)); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return prepared(connection.prepareCall(sql, type, concurrency)); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return prepared(connection.prepareCall(sql, type, concurrency, holdability)); }
    @Override public String nativeSQL(String sql) throws SQLException { return connection.nativeSQL(sql); }
    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { connection.setAutoCommit(autoCommit); }
    @Override public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
    @Override public void commit() throws SQLException { connection.commit(); }
    @Override public boolean isClosed() throws SQLException { return connection.isClosed(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { connection.setReadOnly(readOnly); }
    @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    @Override public void setCatalog(String catalog) throws SQLException { connection.setCatalog(catalog); }
    @Override public String getCatalog() throws SQLException { return connection.getCatalog(); }
    @Override public void setTransactionIsolation(int level) throws SQLException { connection.setTransactionIsolation(level); }
    @Override public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
    @Override public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
    @Override public void clearWarnings() throws SQLException { connection.clearWarnings(); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { connection.setTypeMap(map); }
    @Override public void setHoldability(int holdability) throws SQLException { connection.setHoldability(holdability); }
    @Override public int getHoldability() throws SQLException { return connection.getHoldability(); }
    @Override public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { return connection.setSavepoint(name); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { connection.rollback(savepoint); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { connection.releaseSavepoint(savepoint); }
    @Override public Clob createClob() throws SQLException { return connection.createClob(); }
    @Override public Blob createBlob() throws SQLException { return connection.createBlob(); }
    @Override public NClob createNClob() throws SQLException { return connection.createNClob(); }
    @Override public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
    @Override public boolean isValid(int timeout) throws SQLException { return connection.isValid(timeout); }
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { connection.setClientInfo(name, value); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { connection.setClientInfo(properties); }
    @Override public String getClientInfo(String name) throws SQLException { return connection.getClientInfo(name); }
    @Override public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return connection.createArrayOf(typeName, elements); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return connection.createStruct(typeName, attributes); }
    @Override public void setSchema(String schema) throws SQLException { connection.setSchema(schema); }
    @Override public String getSchema() throws SQLException { return connection.getSchema(); }
    @Override public void abort(Executor executor) throws SQLException { connection.abort(executor); }
    @Override public void setNetworkTimeout(Executor executor, int ms) throws SQLException { connection.setNetworkTimeout(executor, ms); }
    @Override public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
    /**
     * Returns the wrapped connection itself when it implements the interface; otherwise the
     * request is passed on to the wrapped connection's own unwrap.
     */
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(connection) ? iface.cast(connection) : connection.unwrap(iface); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(connection) || connection.isWrapperFor(iface); }

    /**
     * Logs and debug output show the pool name and identifier rather than the wrapped driver
     * object.
     */
    @Override public String toString() { return getName(); }
}
