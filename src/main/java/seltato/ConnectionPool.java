/*
 * Lends database connections from a bounded set. It reuses idle connections after checking them
 * and opens new ones, through the driver or a ConnectionPoolDataSource, until maxConnections are
 * open. Callers take a ManagedConnection from acquireConnection and give it back through
 * releaseConnection, which either puts it on the idle list and wakes waiting threads or closes it
 * through closeConnection. The methods that change the idle list, the tracking set or the counters
 * are synchronized on the pool, so waiting callers sleep on its monitor and wake on each notifyAll
 * from a release or close. Optional tracing keeps a fetch and return history for each connection
 * and can count database sessions through a separate login.
 */
package seltato;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.driver.OracleConnection;

import welroren.common.PropertyUtil;

public class ConnectionPool
{
    /**
     * Fetched from the connection context on the first creation when dbVersion is not "1.0", then
     * kept for later creations; while it stays null, connections come from DriverManager instead.
     */
    private ConnectionPoolDataSource dataSource;
    private String dbVersion;

    private String poolName;
    private String jdbcUrl;

    private String userName;
    private String password;

    /**
     * Caps activeCount, which counts open connections whether lent or idle: it rises only when one
     * is created and falls when one is closed or found closed, not when one is released to the
     * idle list.
     */
    private int maxConnections;
    /**
     * maxIdleTime and maxAge are whole seconds and maxCheckCounter is a count, all checked in
     * validateConnection when an idle connection is reused; maxAge or maxCheckCounter of zero or
     * less turns that check off.
     */
    private int maxIdleTime;
    /**
     * Milliseconds a caller may wait in acquireConnection, counted from its entry, before it
     * fails.
     */
    private int waitTimeout;
    private int maxAge;
    private int maxCheckCounter;

    private boolean readOnly;
    private int queryTimeout;
    /**
     * The default -1 leaves the driver's own setting; a positive value is applied only to Oracle
     * connections, when they are created.
     */
    private int rowPrefetch = -1;

    /**
     * Released connections are appended and acquireConnection takes from the front, so the
     * connection that has waited longest is tried first.
     */
    private LinkedList<ManagedConnection> idleConnections = new LinkedList<>();

    private int pooledCount;
    private int activeCount;
    private int createdCount;
    private int requestCount;
    private int waitCount;
    private int pendingRequests;

    /**
     * Number given to each new ManagedConnection; it is raised before use, so the first connection
     * gets 1.
     */
    private int connectionCounter;

    /**
     * Maps a connection name to its trace history text; it is written only while tracing is on,
     * and a release or close replaces the entry instead of adding to it.
     */
    private HashMap<String, String> connectionLog = new HashMap<>();

    /**
     * Keeps the PooledConnection behind each connection opened through the data source so
     * closeConnection can close both; connections made by the driver have no entry.
     */
    private HashMap<ManagedConnection, PooledConnection> pooledConnections = new HashMap<>();

    private boolean traceEnabled;
    private boolean stackTraceEnabled;

    private ConfigProperties settings;

    /**
     * Holds every connection created and not yet closed, lent or idle; describeUsage lists it and
     * pruneClosedConnections scans it.
     */
    private Collection<ManagedConnection> connections = new HashSet<>();

    public ConnectionPool(String poolName, String jdbcUrl, String userName, String password, int maxConnections, int maxIdleTime, int waitTimeout, int maxCheckCounter, int maxAge, ConfigProperties settings)
    {
        this.poolName = poolName;
        this.jdbcUrl = jdbcUrl;
        this.userName = userName;
        this.password = password;
        this.maxConnections = maxConnections;
        // For example, maxConnections 30 gives warnThreshold 20 and warnStep 3; below 10
        // connections warnStep is 0, which turns off the busy warnings in warnIfBusy.
        this.warnThreshold = (this.maxConnections << 1) / 3; // * 2 / 3
        this.warnStep = this.maxConnections / 10;
        this.maxIdleTime = maxIdleTime;
        this.waitTimeout = waitTimeout;
        this.maxAge = maxAge;
        this.maxCheckCounter = maxCheckCounter;
        this.settings = settings;

        // Read once, so whether a data source is ever used is fixed for the life of the pool.
        this.dbVersion = settings.getDbVersion(poolName);
    }

    public String getPoolName()
    {
        return this.poolName;
    }

    public boolean getReadOnly()
    {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public void setQueryTimeout(int queryTimeout)
    {
        this.queryTimeout = queryTimeout;
    }

    public void setRowPrefetch(int rowPrefetch)
    {
        this.rowPrefetch = rowPrefetch;
    }

    /**
     * Blocks until a connection is available, at most waitTimeout milliseconds while all are busy,
     * holding the monitor throughout, including while a new connection is opened; only wait()
     * releases it. pendingRequests counts callers still inside this method.
     */
    public synchronized ManagedConnection acquireConnection(ConnectionContext connectionContext) throws SQLException
    {
        // Stays null until a checked idle connection or a new one is found; each pass of the loop
        // runs exactly one of the three branches below.
        ManagedConnection con = null;

        ++requestCount;
        ++pendingRequests;
        // The deadline is fixed once, so a woken thread that still gets nothing waits only for
        // what is left: with waitTimeout 5000 and a wake-up at 3000 ms, the next wait is about
        // 2000 ms.
        long waitUntil = System.currentTimeMillis() + waitTimeout;

        do
        {
            if (!idleConnections.isEmpty()) // Get an idle connection
            {
                // Keep looping until there are no more idle connections or a validated connection was found
                while (!idleConnections.isEmpty())
                {
                    // The connection leaves the idle list before it is checked; one that fails is
                    // closed inside validateConnection and comes back null, so the loop tries the
                    // next. If all fail, con stays null and the outer loop runs again, now able to
                    // create one.
                    con = validateConnection(idleConnections.removeFirst(), connectionContext);
                    if (null != con)
                        break;
                }

                // Display the connection if the tracing is enabled
                if (traceEnabled && con != null)
                {
                    String logKey = con.getName();
                    String oldString = connectionLog.get(con.getName());
                    Date now = new Date(System.currentTimeMillis());
                    String logEntry = oldString + "\nfetched " + now;
                    String newString = logEntry;
                    connectionLog.put(logKey, newString);
                    Log.debug("SecConnectionPool \"" + poolName + "\": Fetching *again Connection: " + logKey);

                    if (stackTraceEnabled)
                        try
                        {
                            // Throwing and catching at once logs the current call stack, which
                            // shows where the fetch came from.
                            throw new java.lang.Exception("DEBUG Origin of Fetching *again");
                        }
                        catch (java.lang.Exception e)
                        {
                            Log.exception(e);
                        }
                }
            }
            else if (activeCount < maxConnections)
            {
                Connection connection;
                PooledConnection pooled = null;

                // A data source is asked for only when dbVersion is not "1.0" and none is held
                // yet; it may still be null, and then the driver path below is used.
                if (!dbVersion.equals("1.0") && dataSource == null)
                    dataSource = connectionContext.getConnectionPoolDataSource();

                if (dataSource == null)
                {
                    Log.debug("Creating Connection from Driver");
                    connection = createDriverConnection(connectionContext);
                }
                else
                {
                    Log.debug("Creating Connection from ConnectionPoolDataSource");
                    pooled = dataSource.getPooledConnection();
                    connection = pooled.getConnection();
                }

                // Values of zero or less, including the default -1, skip this.
                if (rowPrefetch > 0)
                {
                    if (connection instanceof OracleConnection)
                        ((OracleConnection) connection).setDefaultRowPrefetch(rowPrefetch);
                }

                try
                {
                    // If any setup step fails, nothing has been counted yet, so only the pending
                    // count is undone and the new connection is closed before the original error
                    // is rethrown; a failure while closing is logged and does not replace that
                    // error.
                    connectionContext.initializeConnection(connection);
                    connectionContext.configureSession(connection);
                    connectionContext.applyConnectionSettings(connection);
                }
                catch (SQLException e)
                {
                    --pendingRequests;
                    try
                    {
                        connection.close();
                        if (pooled != null)
                            pooled.close();
                    }
                    catch (SQLException closeError)
                    {
                        Log.debug("SecConnectionPool \"" + poolName + "\": " + closeError.getMessage());
                    }
                    throw e;
                }

                ++connectionCounter;
                // Called before the counters rise, which is why warnIfBusy adds 1 for the
                // connection being created.
                warnIfBusy(true, false);
                ManagedConnection newCon = new ManagedConnection(connection, this, connectionCounter, true);

                if (settings.isConnectionTrackingEnabled())
                    newCon.enableTracking();

                // Registered in the tracking set, and with its PooledConnection when it came from
                // the data source, before it is handed out.
                connections.add(newCon);
                if (pooled != null)
                    pooledConnections.put(newCon, pooled);

                con = newCon;
                ++createdCount;
                ++pooledCount;
                // The counter is raised only here, on creation; reusing an idle connection leaves
                // it unchanged.
                ++activeCount;

                // Display the connection if the tracing is enabled
                if (traceEnabled)
                {
                    Date now = new Date(newCon.createdTime);
                    String logEntry = "created " + now;
                    // Tracing starts a new history for the new connection name.
                    connectionLog.put(newCon.getName(), logEntry);
                    Log.debug("SecConnectionPool \"" + poolName + "\": Fetched *New* Connection: " + newCon.getName());
                    Log.debug("SecConnectionPool \"" + poolName + "\": Active Connection: Count: " + activeCount);

                    if (stackTraceEnabled)
                        try
                        {
                            throw new java.lang.Exception("DEBUG Origin of *New*");
                        }
                        catch (java.lang.Exception e)
                        {
                            Log.exception(e);
                        }
                }
            }
            else if (pruneClosedConnections()) // Clean up connections lost due to errors
            {
                // Reached only at the limit when no closed connection was found; if one was
                // dropped, pruneClosedConnections returned false and the loop retries at once
                // without waiting.
                warnIfBusy(false, true);
                // The wait ends waitTimeout milliseconds after the request, or at an interrupt,
                // whose status is kept; either throws.
                long remaining = waitUntil - System.currentTimeMillis();
                // A passed deadline throws before waiting, since wait(0) would wait with no time
                // limit.
                if (remaining <= 0)
                {
                    --pendingRequests;
                    throw new SQLException("SecConnectionPool \"" + poolName + "\": no connection free after " + waitTimeout + " ms.");
                }
                try
                {
                    Log.debug("SecConnectionPool \"" + poolName + "\": maxConn reached, waiting...");
                    // One call can add several waits when it is woken and still finds nothing.
                    ++waitCount;
                    wait(remaining);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    --pendingRequests;
                    throw new SQLException("SecConnectionPool \"" + poolName + "\": interrupted while waiting for a connection.", e);
                }
            }
        }
        while (null == con); // Try again to get one

        // Pool-wide settings are applied on each hand-out, reused or new; the thread name and
        // fetch time set here are what describeUsage reports.
        con.setReadOnlyMode(readOnly);
        con.setQueryTimeout(queryTimeout);
        con.setThreadName(Thread.currentThread().getName());
        con.setFetchTime(System.currentTimeMillis());

        --pendingRequests;

        return con;
    }

    /**
     * Set in the constructor from maxConnections; lastWarnedCount holds the count, including the
     * one being added, at the last busy warning.
     */
    int warnThreshold;
    int warnStep;
    int lastWarnedCount;

    /**
     * Builds a warning from two separate parts: a busy notice once the count passes warnThreshold
     * by at least warnStep since the last notice, and a limit notice whenever the caller is about
     * to wait. With warnThreshold 20 and warnStep 3, activeCount 20 warns (21 > 20 and 21 >= 0 +
     * 3) and sets lastWarnedCount to 21, so the next busy warning needs activeCount 23.
     */
    private final void warnIfBusy(boolean reUseOrCreate, boolean goingToWait)
    {
        String msg = "";

        // +1 for new connection
        if ((activeCount + 1) < warnThreshold)
        {
            // Dropping below the threshold clears the memory, so the next climb warns again from
            // the start.
            this.lastWarnedCount = 0;
        }
        else if (warnThreshold >= 2 && warnStep >= 1 && (activeCount + 1) > warnThreshold && (activeCount + 1) >= (this.lastWarnedCount + warnStep))
        {
            this.lastWarnedCount = (activeCount + 1);

            msg = Integer.toString(activeCount) + " connection active.";

            if (reUseOrCreate)
            {
                msg += " Will try to create one connection more.";
            }

            msg += System.lineSeparator();

            msg += describeUsage();
        }

        if (goingToWait)
        {
            msg += "Will need to wait... Maximum reached: "
                + maxConnections
                + " connections allowed."
                + System.lineSeparator();

            msg += describeUsage();
        }

        if (!msg.isEmpty())
        {
            Log.warning(msg);

            // The alert is raised only when the current thread is a DaoSettings; otherwise the
            // message is only logged.
            if (Thread.currentThread() instanceof DaoSettings)
            {
                DaoSettings.raiseAlert("Too many DB connections open", msg, false);
            }
        }
    }

    /**
     * Each line starts with the thread name and goes into a TreeSet, so lines come out sorted by
     * thread and identical lines appear once, while the heading counts the whole tracking set.
     */
    public String describeUsage()
    {
        /* list the threads holding connections */
        StringBuilder warn = new StringBuilder().append(connections.size())
            .append(" connections in use:")
            .append(System.lineSeparator());

        SortedSet<String> sortedTrace = new TreeSet<>();

        for (ManagedConnection mc : connections)
        {
            Date date = new Date(mc.getFetchTime());
            // Each entry gets its own formatter, so no SimpleDateFormat, which is not thread-safe,
            // is shared.
            SimpleDateFormat df2 = createDateFormat();
            sortedTrace.add("Thread \"" + mc.getThreadName() + "\" using \"" + mc.getName() + "\" since " + df2.format(date));
        }

        for (String s : sortedTrace)
        {
            warn.append(s).append(System.lineSeparator());
        }

        return warn.toString();
    }

    public Iterator<ManagedConnection> connectionIterator()
    {
        // Iterates the live tracking set, not a copy.
        return connections.iterator();
    }

    /*
    * removes the first closed connection found - returns false if one was removed, true otherwise
    */
    private final boolean pruneClosedConnections()
    {
        // Stops at the first closed connection or the first whose isClosed check throws, so each
        // call removes at most one.
        for (Iterator<ManagedConnection> iter = connections.iterator(); iter.hasNext();)
        {
            ManagedConnection connection = iter.next();
            try
            {
                if (connection.isClosed())
                {
                    Log.info("SecConnectionPool \""
                        + poolName
                        + "\": closed Connection still in Pool will be removed: "
                        + connection.getName());
                    iter.remove();
                    return false;
                }
            }
            catch (SQLException e)
            {
                Log.error("SecConnectionPool \""
                    + poolName
                    + "\": Connection will be removed from Pool: "
                    + connection.getName());
                iter.remove();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the same connection if it may be lent, or null otherwise. Checks run in order (table
     * probe, idle time, age, check count, isClosed) and the first that fails decides. Times are
     * compared in whole seconds after integer division: with maxIdleTime 300, an idle age of
     * 300999 ms passes and 301000 ms closes the connection.
     */
    private final ManagedConnection validateConnection(ManagedConnection mcon, ConnectionContext connectionContext)
    {
        ManagedConnection con = mcon;

        long start = System.nanoTime();

        // Unless the context skips it, probing for the version table shows the link still works;
        // any SQLException marks the connection to be closed below.
        if (!connectionContext.skipVersionCheck())
        {
            try
            {
                connectionContext.checkTableExists(mcon.createStatement(), "SecPKIDBVersion");
            }
            catch (SQLException e)
            {
                con = null;
                String s = "Connection "
                    + mcon
                    + " failed after fetching from Pool and will no longer be used. Exception: "
                    + e.getMessage();
                Log.verbose(s);
            }
        }

        // The elapsed time is logged even when the probe was skipped.
        long finish = System.nanoTime();
        Log.debug(
            "Checking for the presence of Version table took "
                + (finish - start) / 1e6
                + " miliseconds.");

        if (null != con)
        {
            // Check if the connection age has exceeded or not
            long age = mcon.getAge();
            Log.debug("Connection " + mcon + " Age: " + age / 1000L);

            // Check if number of times this connection has been checked has exceeded
            int checkCounter = mcon.getCheckCounter();
            Log.debug("Connection " + mcon + " Check Counter: " + checkCounter);

            // Check if inactive time of this connection has exceeded
            long ageidle = mcon.getIdleAge();
            Log.debug("Connection " + mcon + " Age Idle: " + ageidle);
            // An idle age of zero or less never triggers this check; maxIdleTime has no off value,
            // so with 0 any idle time of 1000 ms or more closes the connection.
            if (ageidle > 0L && ageidle / 1000L > maxIdleTime)
            {
                try
                {
                    // Whether or not the close throws, null is returned, so the connection is not
                    // lent.
                    closeConnection(
                        " ( ageIdle = " + ageidle / 1000L + " Seconds)",
                        mcon);
                    con = null;
                }
                catch (SQLException e)
                {
                    con = null;
                    Log.error(
                        "ERROR: SecConnectionPool \"" + poolName + "\": " + e.getMessage());
                }
            }
            else if (maxAge > 0 && age / 1000L > maxAge) // Check if the connection age has exceeded or not
            {
                try
                {
                    closeConnection(" ( age = " + age / 1000L + " Seconds)" , mcon);
                    con = null;
                }
                catch (SQLException e)
                {
                    con = null;
                    Log.error(
                        "ERROR: SecConnectionPool \"" + poolName + "\": " + e.getMessage());
                }
            }
            else if (maxCheckCounter > 0 && checkCounter > maxCheckCounter)
            {
                try
                {
                    closeConnection(" ( checkCounter = " + checkCounter + ")", mcon);
                    con = null;
                }
                catch (SQLException e)
                {
                    con = null;
                    Log.notice(
                        "ERROR: SecConnectionPool \"" + poolName + "\": " + e.getMessage());
                }
            }
            else
            {
                try
                {
                    // A connection that is already closed is not passed to closeConnection; the
                    // counters are lowered here directly, and null tells the caller to try the
                    // next one.
                    if (!con.isClosed()) return con;

                    Log.debug("SecConnectionPool \""
                        + poolName
                        + "\": remove from pool already closed Connection: "
                        + mcon.getName());
                    --activeCount;
                    --pooledCount;
                    return null;
                }
                catch (SQLException e)
                {
                    con = null;
                    Log.error("SecConnectionPool \"" + poolName + "\": " + e.getMessage());
                }
            }
        }
        else
        {
            try
            {
                // con is already null here, so after this close the caller moves on.
                closeConnection("Checking for the presence of Version table failed.", mcon);
            }
            catch (SQLException e)
            {
                Log.error("ERROR: SecConnectionPool \"" + poolName + "\": " + e.getMessage());
            }
        }

        return con;
    }

    /**
     * The timing covers building the properties and the driver call; 600 ms logs a warning, 200 ms
     * a notice, 80 ms a verbose note and 50 ms or less nothing.
     */
    final Connection createDriverConnection(ConnectionContext connectionContext) throws SQLException
    {
        long before = System.currentTimeMillis();

        PropertyUtil props = buildProperties(connectionContext, userName, password);

        // Context-specific properties are added after user and password and before the driver sees
        // them.
        connectionContext.addConnectionProperties(settings, poolName, props);

        Connection conn = DriverManager.getConnection(jdbcUrl, props);

        long after = System.currentTimeMillis();
        long duration = after - before;

        Log.debug("SecConnectionPool \""
            + poolName
            + "\": Created the new connection \""
            + conn.toString()
            + "\" in "
            + duration
            + " milli seconds.");

        String msg = "It took the JDBC driver "
        + duration
        + " milli seconds to create a new database connection.";

        if (duration > 500)
        {
            Log.warning(msg);
        }
        else if (duration > 150)
        {
            Log.notice(msg);
        }
        else if (duration > 50)
        {
            Log.verbose(msg);
        }

        return conn;
    }

    /**
     * Opens a new connection for the given user and URL, outside of the pool.
     */
    public Connection connect(String url, ConnectionContext connectionContext, String user, String password) throws SQLException
    {
        // This connection is not counted or tracked and gets none of the context's session setup;
        // only the caller can close it.
        PropertyUtil props = buildProperties(connectionContext, user, password);

        connectionContext.addConnectionProperties(settings, poolName, props);

        Connection conn = DriverManager.getConnection(url, props);

        Log.info("SecConnectionPool \""
            + poolName
            + "\": Created a new connection for user '"
            + user
            + "': "
            + conn.toString());

        return conn;
    }

    /**
     * Builds the user and password properties; missing values are replaced by empty
     * strings only if the connection context allows it.
     */
    private static PropertyUtil buildProperties(ConnectionContext connectionContext, String username, String password) throws SQLException
    {
        PropertyUtil props = new PropertyUtil();

        if (username != null)
        {
            props.setProperty("user", username);
        }
        else
        {
            // With a null user and no permission for an empty one, the call fails before any
            // connection attempt.
            if (!connectionContext.allowEmptyUserName())
            {
                throw new SQLException("Database Username not set in properties.");
            }
            else
            {
                Log.warning(
                    "Database Username not set in properties. Setting Username to an empty string."
                        + connectionContext.describeProperties());
                props.setProperty("user", "");
            }
        }

        if (password != null)
        {
            props.setProperty("password", password);
        }
        else
        {
            if (!connectionContext.allowEmptyPassword())
            {
                throw new SQLException("Database Password not set in properties.");
            }
            else
            {
                Log.warning(
                    "Database Password not set in properties. Setting Password to an empty string."
                        + connectionContext.describeProperties());
                props.setProperty("password", "");
            }
        }

        return props;
    }

    /**
     * Only connections for which isReusable holds after prepareForReturn go back to the idle list,
     * rolled back and marked idle first so the next borrower starts without an open transaction;
     * the others are closed, which also wakes waiters.
     */
    public synchronized void releaseConnection(ManagedConnection con) throws SQLException
    {
        con.prepareForReturn();
        if (con.isReusable())
        {
            Log.debug(
                "SecConnectionPool \""
                    + poolName
                    + "\": rollback pending statements before Return to pool Connection: "
                    + con.getName());
            con.rollback();
            con.markIdle();
            idleConnections.addLast(con);

            // Display the connection if the tracing is enabled
            if (traceEnabled)
            {
                Date now = new Date(System.currentTimeMillis());
                String logEntry = "\nreturned " + now;
                // The return replaces the connection's history entry instead of adding to it.
                connectionLog.put(con.getName(), logEntry);
                Log.debug("SecConnectionPool \"" + poolName + "\": Return to pool Connection: " + con.getName());
                Log.debug("SecConnectionPool \"" + poolName + "\": Active Connection: Count: " + activeCount);

                traceDatabaseSessions();

                if (stackTraceEnabled)
                {
                    try
                    {
                        throw new java.lang.Exception("DEBUG Origin of Return to Pool");
                    }
                    catch (java.lang.Exception e)
                    {
                        Log.exception(e);
                    }
                }
            }
            notifyAll(); // Threads waiting for a connection
        }
        else
        {
            closeConnection("Connection no longer reusable", con);
        }
    }

    /**
     * Removes the connection from tracking and lowers both counters before any rollback or close,
     * so its slot is freed even if those steps throw; the final notifyAll lets a waiting caller
     * create a replacement.
     */
    public synchronized void closeConnection(String status, ManagedConnection con) throws SQLException
    {
        Log.debug("SecConnectionPool \"" + poolName + "\": Terminating Connection: " + con.getName() + " Reason: " + status);

        connections.remove(con);

        --activeCount;
        --pooledCount;
        // Display the connection if the tracing is enabled
        if (traceEnabled)
        {
            Date now = new Date(System.currentTimeMillis());
            String logEntry = "\nreturned " + now;
            connectionLog.put(con.getName(), logEntry);

            Log.debug("SecConnectionPool \""
                + poolName
                + "\": Active Connection: Count: "
                + activeCount);

            traceDatabaseSessions();

            if (stackTraceEnabled)
            {
                try
                {
                    throw new java.lang.Exception("DEBUG Origin of Terminating");
                }
                catch (java.lang.Exception e)
                {
                    Log.exception(e);
                }
            }
        }
        String dbtype = settings.getDbType(poolName);
        if(!dbtype.isEmpty() || dbtype.startsWith("db2") )
        { 
            con.rollback();
        }
        // The mapping is removed first; then the physical connection is closed, then its pooled
        // handle.
        PooledConnection pooled = pooledConnections.remove(con);
        con.getConnection().close();
        if (pooled != null)
            pooled.close();
        notifyAll(); // Threads waiting for a connection
    }

    /**
     * Runs only for an empty or "oracle" database type with a trace user set; it logs in
     * separately with the trace credentials and counts sessions of the pool's user, upper-cased.
     * Any SQL failure is logged at debug level only.
     */
    private final void traceDatabaseSessions()
    {
        String dbtype = settings.getDbType(poolName);

        if (!dbtype.isEmpty() && !dbtype.equals("oracle"))
            return;

        String dbSessionUser = settings.getTraceUser(poolName);
        if (dbSessionUser.isEmpty())
            return;

        String sessionPassword = settings.getTracePassword(poolName);

        String query = "select count(*) from v$session where username = ?";

        try
        {
            Connection conn;
            PropertyUtil props = new PropertyUtil();
            props.setProperty("user", dbSessionUser);
            props.setProperty("password", sessionPassword);

            conn = DriverManager.getConnection(jdbcUrl, props);

            try
            {
                // This wrapper reuses the current counter value and is not added to the tracking
                // set or the counters.
                ManagedConnection con = new ManagedConnection(conn, this, connectionCounter, true);

                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, userName.toUpperCase());
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    int count = rs.getInt(1);

                    Log.debug("Database reports "
                        + count
                        + " Connections for User \""
                        + userName
                        + "\".");
                }
            }
            finally
            {
                // Closing in finally ends the trace login even when the query fails.
                conn.close();
            }
        }
        catch (SQLException e)
        {
            String msg = "*** Pool Tracing Error *** with Statement \""
                + query
                + "\" and User \""
                + dbSessionUser
                + "\".";
            Log.debug(msg);
        }
    }

    /**
     * A successful rollback changes nothing in the pool; a failed one marks the connection not
     * reusable, lowers activeCount and rethrows the original error.
     */
    public synchronized void rollbackConnection(ManagedConnection con) throws SQLException
    {
        try
        {
            con.getConnection().rollback();
        }

        catch (SQLException e)
        {
            con.setReusable(false);
            --activeCount;

            if (traceEnabled)
            {
                Log.debug("SecConnectionPool \""
                    + poolName
                    + "\": Error in rollback Connection "
                    + con.getName());
                Log.debug(
                    "SecConnectionPool \""
                        + poolName
                        + "\": Active Connections: "
                        + activeCount);
            }
            throw e;
        }
    }

    public int getPooledCount()
    {
        return pooledCount;
    }

    public void enableTracing()
    {
        // No method here turns tracing off again.
        traceEnabled = true;
    }

    public String getConnectionLog()
    {
        // Display the connection map
        return connectionLog.toString();
    }

    public boolean getTraceEnabled()
    {
        return traceEnabled;
    }

    private final static SimpleDateFormat createDateFormat()
    {
        // Day.month.year with 24-hour time; each call builds a new instance.
        String pattern = "dd.MM.yyyy HH:mm:ss";
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(pattern);

        return df;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public int getActiveCount()
    {
        return activeCount;
    }

    public int getPendingRequests()
    {
        return pendingRequests;
    }
}
