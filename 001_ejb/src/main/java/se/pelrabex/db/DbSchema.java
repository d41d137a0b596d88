package se.pelrabex.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The tables of one catalog (and the connection's schema), read from the database metadata.
 * Table names are matched case-insensitively; a table's keys are read the first time it is asked for.
 */
public class DbSchema {

	private final Connection connection;
	private final String catalog;
	private final String schema;
	private final Map<String,String> tableNames = new HashMap<>();
	private final Map<String,Table> tables = new HashMap<>();

	public DbSchema(Connection connection,String catalog) throws SQLException {
		this.connection = connection;
		this.catalog = catalog;
		this.schema = connection.getSchema();
		try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, "%", new String[] {"TABLE"})) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				tableNames.put(name.toLowerCase(Locale.ROOT), name);
			}
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * The table of that name, or null if the schema has none.
	 */
	public Table getTable(String name) throws SQLException {
		String key = name.toLowerCase(Locale.ROOT);
		Table table = tables.get(key);
		if (table == null && tableNames.containsKey(key)) {
			DatabaseMetaData meta = connection.getMetaData();
			table = new Table(meta, catalog, schema, tableNames.get(key));
			tables.put(key, table);
		}
		return table;
	}

}
