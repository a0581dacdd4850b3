/*
 * Runs ConnectionPool against the test database. Two borrows get distinct connections, and closing
 * one hands it back with its open transaction undone. Borrowing again returns the same wrapper. A
 * second pool, whose only handed-out connection is still taken, refuses a further borrow with
 * SQLException instead of blocking.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The connection pool on a database of its own: connections handed out, taken back and handed out
 * again, with the work a borrower left uncommitted rolled back; a request while all are busy gives up
 * after the pool's wait timeout.
 */
class ConnectionPoolTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @Test
    void poolHandsOutTakesBackAndReusesConnections() throws Exception {
        ConnectionPool pool = new ConnectionPool("secpkidb", db.getUrl(), db.getUser(), null, 2, 600, 10, 0, 0, new ConfigProperties(new Properties()));
        ConnectionContext context = new ConnectionContext();

        ManagedConnection first = pool.acquireConnection(context);
        ManagedConnection second = pool.acquireConnection(context);
        assertNotSame(first.getConnection(), second.getConnection());
        // Both borrowed connections count as active.
        assertEquals(2, pool.getActiveCount());

        first.setAutoCommit(false);
        try (Statement stmt = first.createStatement()) {
            stmt.executeUpdate("INSERT INTO SecPKIDBVersion (version) VALUES ('uncommitted')");
        }
        // close hands the wrapper back to the pool, as the borrow below shows by getting the same
        // object.
        first.close();

        ManagedConnection again = pool.acquireConnection(context);
        assertSame(first, again);
        // The count is still 2 because the reborrowed connection takes the place of the returned
        // one.
        assertEquals(2, pool.getActiveCount());
        try (Statement stmt = again.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM SecPKIDBVersion")) {
            rs.next();
            // A count of zero shows the uncommitted insert did not survive the return to the pool.
            assertEquals(0, rs.getInt(1));
        }
        pool.releaseConnection(again);
        pool.releaseConnection(second);
    }

    @Test
    void busyPoolGivesUpAfterItsWaitTimeout() throws Exception {
        ConnectionPool pool = new ConnectionPool("secpkidb", db.getUrl(), db.getUser(), null, 1, 600, 200, 0, 0, new ConfigProperties(new Properties()));
        ConnectionContext context = new ConnectionContext();
        ManagedConnection only = pool.acquireConnection(context);
        // The preemptive 10-second bound fails the test instead of letting it hang if the pool
        // never gives up waiting.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SQLException.class, () -> pool.acquireConnection(context)));
        pool.releaseConnection(only);
    }
}
