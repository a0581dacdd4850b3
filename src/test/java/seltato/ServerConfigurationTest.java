/*
 * Tests the config script importer and the licence report on the registered test database. A
 * context with empty configuration is installed once before the tests. Each test first inserts its
 * rows with plain SQL: a data process for the grant script, or two user accounts for the report.
 * The row count of ProcessAccess shows whether a grant or revoke took effect.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The parts of the server configuration that work on the database: config scripts and the licence report. */
class ServerConfigurationTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @BeforeAll
    static void createContext() throws Exception {
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
    }

    private static ConfigScriptLine line(String command) {
        ConfigScriptLine line = new ConfigScriptLine();
        line.setCommand(command);
        return line;
    }

    /**
     * Counts every access rights row, whatever its group or process.
     */
    private static int rights(Connection con) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM ProcessAccess"); ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void scriptCreatesGroupGrantsAndRevokesAndReportsBadLines() throws Exception {
        try (Connection con = db.connect()) {
            try (PreparedStatement stmt = con.prepareStatement("INSERT INTO DataProcess (processName) VALUES ('welroren.test.Process')")) {
                stmt.executeUpdate();
            }
            // Four lines: create the group Auditors, grant the inserted process to it, grant a
            // process that has no DataProcess row, and an unknown command.
            List<ConfigScriptLine> grant = List.of(line("group Auditors"), line("grant welroren.test.Process Auditors"), line("grant welroren.test.Missing Auditors"), line("frobnicate"));
            // The importer sets each line's outcome on the line object itself, so the same list is
            // read afterwards.
            new ConfigScriptImporter(null).importScripts(grant, 7L, con);

            assertTrue(grant.get(0).isOk() && grant.get(1).isOk());
            // A successful grant records on its line the group it went to.
            assertEquals("Auditors", grant.get(1).getUserGroup());
            assertFalse(grant.get(2).isOk());
            assertFalse(grant.get(3).isOk());
            // Only the grant of the existing process wrote a row.
            assertEquals(1, rights(con));

            // A revoke with the same process and group removes that row again.
            new ConfigScriptImporter(null).importScripts(List.of(line("revoke welroren.test.Process Auditors")), 7L, con);
            assertEquals(0, rights(con));
        }
    }

    @Test
    void licenceReportCountsAccountsAndGrantsNoneWithoutLicence() throws Exception {
        try (Connection con = db.connect()) {
            try (PreparedStatement stmt = con.prepareStatement("INSERT INTO UserId (orgId) VALUES (1), (1)")) {
                stmt.executeUpdate();
            }
            // With no licence options set, the report still counts the two inserted accounts of
            // org 1 but makes none of them available.
            LicenceInfo info = new LicenceInfoCollector(RequestContext.getInstance(), null).collect(con, new LicenceOptions());
            assertEquals(2, info.getTotalAccounts());
            assertEquals(0, info.getAvailableAccounts());
        }
    }
}
