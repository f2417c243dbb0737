/*
 * Every public method opens its own connection through connect and closes it with
 * try-with-resources, so no connection is shared between calls. getSyncNum reports errors by its
 * return value, while the two writers throw them.
 */
package Client.db;

import Client.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps the client's sync number in the SQLite file client.db in the working folder. The table is
 * made, holding the number 0, on first use.
 */
public class DBHelper {

    private static final String URL = "jdbc:sqlite:client.db";

    /**
     * Runs the setup on every connect. The table and its single row with id 1 are created only if
     * absent, so a stored number is never reset. The caller must close the returned connection.
     */
    private static Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS sync (id INTEGER PRIMARY KEY, num INTEGER NOT NULL)");
            statement.execute("INSERT OR IGNORE INTO sync (id, num) VALUES (1, 0)");
        }
        return connection;
    }

    /**
     * Returns -1 on a database error.
     */
    public static int getSyncNum() {
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT num FROM sync WHERE id = 1")) {
            return rs.getInt(1);
        } catch (SQLException e) {
            Logger.console("SQL Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Unlike getSyncNum, a failure reaches the caller as SQLException.
     */
    public static void setSyncNum(int num) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement("UPDATE sync SET num = ? WHERE id = 1")) {
            statement.setInt(1, num);
            statement.executeUpdate();
        }
    }

    /**
     * The increment happens inside one SQL statement, so the value is read and written by the
     * database, e.g. 2 becomes 3.
     */
    public static void incrementSyncNum() throws SQLException {
        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE sync SET num = num + 1 WHERE id = 1");
        }
    }
}
