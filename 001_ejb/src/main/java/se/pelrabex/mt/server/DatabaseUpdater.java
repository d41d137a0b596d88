/*
 * Reads the current schema version, then for each missing step writes the next version number and
 * a history row, in that order; the loop runs no other SQL.
 */
package se.pelrabex.mt.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Brings the schema version recorded in version.database_version up to DATABASE_VERSION, the version
 * that the schema script creates, one step at a time; each step is recorded in version_history.
 */
public class DatabaseUpdater {

    /**
     * Raising this constant makes update add one step per new version, each with its own version
     * write and history row.
     */
    public static final int DATABASE_VERSION = 1;

    private final Connection conn;

    public DatabaseUpdater(Connection conn) {
        this.conn = conn;
    }

    public void update() throws SQLException {
        int version;
        // The version table must hold a row; only the first row returned is read.
        try (Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery("select database_version from version")) {
            rs.next();
            version = rs.getInt(1);
        }
        // For a stored 0 the loop runs once, setting 1 and logging a row from 0 to 1 with message
        // "Updated database from version 0 to 1"; at 1 or above nothing is written.
        for (; version < DATABASE_VERSION; version++) {
            // Nothing is committed here; whether a failure mid-loop keeps earlier writes depends
            // on the connection's auto-commit setting and on the caller.
            try (PreparedStatement ps = conn.prepareStatement("update version set database_version = ?")) {
                ps.setInt(1, version + 1);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("insert into version_history (from_version, to_version, updated_time, message, success) values (?, ?, ?, ?, 1)")) {
                ps.setInt(1, version);
                ps.setInt(2, version + 1);
                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                ps.setString(4, "Updated database from version " + version + " to " + (version + 1));
                ps.executeUpdate();
            }
        }
    }
}
