package se.pelrabex.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table as the database metadata describes it: primary key, its own foreign keys and the tables that refer to it.
 */
public class Table {

	private final String name;
	private final List<String> primaryKey = new ArrayList<>();
	private final List<ForeignKey> importedKeys = new ArrayList<>();
	private final List<String> referencingTables = new ArrayList<>();

	Table(DatabaseMetaData meta,String catalog,String schema,String name) throws SQLException {
		this.name = name;
		try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, name)) {
			while (rs.next()) {
				primaryKey.add(rs.getString("COLUMN_NAME"));
			}
		}
		Map<String,ForeignKey> keys = new LinkedHashMap<>();
		try (ResultSet rs = meta.getImportedKeys(catalog, schema, name)) {
			while (rs.next()) {
				String referencedTable = rs.getString("PKTABLE_NAME");
				ForeignKey key = keys.computeIfAbsent(referencedTable + "." + rs.getString("FK_NAME"), k -> new ForeignKey(referencedTable));
				key.addColumn(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
			}
		}
		importedKeys.addAll(keys.values());
		try (ResultSet rs = meta.getExportedKeys(catalog, schema, name)) {
			while (rs.next()) {
				String table = rs.getString("FKTABLE_NAME");
				if (!referencingTables.contains(table)) {
					referencingTables.add(table);
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * The foreign keys of this table.
	 */
	public List<ForeignKey> getImportedKeys() {
		return importedKeys;
	}

	/**
	 * The names of the tables that have a foreign key to this table.
	 */
	public List<String> getReferencingTables() {
		return referencingTables;
	}

}
