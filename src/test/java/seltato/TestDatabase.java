package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import welroren.mobile.bo.SecSignID;

/**
 * A database of its own for one test class on the local PostgreSQL (127.0.0.1:5432, user postgres,
 * trust authentication), created with a unique name and loaded with schema.sql on first use, and
 * dropped on close. Registered as {@code @RegisterExtension static final TestDatabase db = new TestDatabase();}
 * it is dropped after all tests of the class.
 */
public final class TestDatabase implements AutoCloseable, AfterAllCallback {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    private static final String USER = "postgres";

    private String name;

    private synchronized String created() {
        if (name != null)
            return name;
        String created = "test_" + UUID.randomUUID().toString().replace("-", "");
        try {
            try (Connection admin = DriverManager.getConnection(SERVER + "postgres", USER, "");
                 Statement stmt = admin.createStatement()) {
                stmt.execute("CREATE DATABASE " + created);
            }
            String schema;
            try (InputStream in = TestDatabase.class.getResourceAsStream("/schema.sql")) {
                schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            try (Connection con = DriverManager.getConnection(SERVER + created, USER, "");
                 Statement stmt = con.createStatement()) {
                stmt.execute(schema);
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("The test database " + created + " could not be made", e);
        }
        name = created;
        return name;
    }

    public String getName() {
        return created();
    }

    public String getUrl() {
        return SERVER + created();
    }

    public String getUser() {
        return USER;
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(getUrl(), USER, "");
    }

    /** Settings whose pool secpkidb is this database, with the further settings given as name, value pairs. */
    public Properties properties(String... settings) {
        Properties p = new Properties();
        p.setProperty("db.secpkidb.url", getUrl());
        p.setProperty("db.secpkidb.user", USER);
        for (int i = 0; i + 1 < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        return p;
    }

    /** A request context on this database (see properties), not made the current one. */
    public RequestContext context(String... settings) {
        return new RequestContext(new ConfigProperties(properties(settings)));
    }

    /** A SecSign ID of the user in the org, not frozen, cancelled or a test account, ready to be inserted. */
    public static SecSignID account(String userName, long userIdId, long orgId) {
        SecSignID id = new SecSignID();
        id.setUserName(userName);
        id.setPriorityCode("p");
        id.setUserIdId(userIdId);
        id.setIsTestAccount(false);
        id.setFreezeCount(0);
        id.setPassIconIndex(0);
        id.setCancelCount(0);
        id.setOrgId(orgId);
        return id;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (name == null)
            return;
        try (Connection admin = DriverManager.getConnection(SERVER + "postgres", USER, "");
             Statement stmt = admin.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
        name = null;
    }

    @Override
    public void afterAll(ExtensionContext context) throws SQLException {
        close();
    }
}
