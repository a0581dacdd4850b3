package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A database of its own for one test class on the local PostgreSQL (127.0.0.1:5432, user postgres,
 * trust authentication), created with a unique name, loaded with schema.sql and dropped on close.
 */
public final class TestDatabase implements AutoCloseable {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    private static final String USER = "postgres";

    private final String name;

    public TestDatabase() throws SQLException, IOException {
        name = "test_" + UUID.randomUUID().toString().replace("-", "");
        try (Connection admin = DriverManager.getConnection(SERVER + "postgres", USER, "");
             Statement stmt = admin.createStatement()) {
            stmt.execute("CREATE DATABASE " + name);
        }
        String schema;
        try (InputStream in = TestDatabase.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection con = connect(); Statement stmt = con.createStatement()) {
            stmt.execute(schema);
        }
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return SERVER + name;
    }

    public String getUser() {
        return USER;
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(getUrl(), USER, "");
    }

    @Override
    public void close() throws SQLException {
        try (Connection admin = DriverManager.getConnection(SERVER + "postgres", USER, "");
             Statement stmt = admin.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
    }
}
