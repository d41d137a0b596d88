package se.pelrabex.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Copies the rows of a table graph that hang off one root row (sourceId) to another root row (targetId).
 * A copied row gets a new primary key where its table has a row in the id generator table (as the entities'
 * table generators use it), and its foreign keys to the root and to other copied rows are set to the new ids.
 */
public class GraphOperations {

	// the table generator of the entities: @TableGenerator(table = "id_gen", pkColumnName = "table_id", valueColumnName = "id")
	private static final String ID_GEN_UPDATE = "UPDATE id_gen SET id = id + ? WHERE table_id = ?";
	private static final String ID_GEN_SELECT = "SELECT id FROM id_gen WHERE table_id = ?";
	private static final int BATCH_SIZE = 500;

	private final TableGraph graph;
	private final Connection connection;
	private final long sourceId;
	private final String quote;
	// old value -> new value, per "table.column" of the root and of the copied tables
	private final Map<String,Map<Object,Object>> newValues = new HashMap<>();
	// the tables that condition is building the current chain of parents for
	private final List<Table> path = new ArrayList<>();

	/**
	 * Only one GraphOperations per copy: newValues fills up as copyTables runs and is never
	 * cleared.
	 */
	public GraphOperations(TableGraph graph,long sourceId,long targetId) throws SQLException {
		this.graph = graph;
		this.connection = graph.getSchema().getConnection();
		this.sourceId = sourceId;
		// getIdentifierQuoteString gives a space when the database has no identifier quoting.
		// Trimmed, it becomes empty, so names go unquoted.
		this.quote = connection.getMetaData().getIdentifierQuoteString().trim();
		Table root = graph.getRoot();
		Map<Object,Object> rootIds = new HashMap<>();
		rootIds.put(sourceId, targetId);
		// The root's key column maps sourceId to targetId, so foreign keys that point at the
		// source root are written with targetId.
		newValues.put(columnKey(root, root.getPrimaryKey().get(0)), rootIds);
	}

	/**
	 * The number of rows that copyTables copies.
	 */
	public long getTotalCount() throws SQLException {
		long total = 0;
		for (Table table : graph.getTables()) {
			List<Object> params = new ArrayList<>();
			// The same condition as copyTables, so the total matches the rows it will copy while
			// the data stays unchanged.
			String sql = "SELECT COUNT(*) FROM " + quote(table.getName()) + " t0 WHERE " + condition(table, 0, params);
			try (PreparedStatement stmt = connection.prepareStatement(sql)) {
				setParameters(stmt, params);
				try (ResultSet rs = stmt.executeQuery()) {
					// COUNT(*) always gives exactly one row.
					rs.next();
					total += rs.getLong(1);
				}
			}
		}
		return total;
	}

	/**
	 * Copies the tables, parents before children. The callback gets the table being copied and the number
	 * of rows copied so far in all.
	 */
	public void copyTables(BiConsumer<String,Long> callback) throws SQLException {
		long copied = 0;
		for (Table table : graph.getTables()) {
			List<String> columns = new ArrayList<>();
			List<Integer> types = new ArrayList<>();
			List<Object[]> rows = new ArrayList<>();
			List<Object> params = new ArrayList<>();
			// t0.* takes only the copied table's columns, not those of the EXISTS subqueries.
			String sql = "SELECT t0.* FROM " + quote(table.getName()) + " t0 WHERE " + condition(table, 0, params);
			try (PreparedStatement stmt = connection.prepareStatement(sql)) {
				setParameters(stmt, params);
				try (ResultSet rs = stmt.executeQuery()) {
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						columns.add(meta.getColumnName(i));
						types.add(meta.getColumnType(i));
					}
					while (rs.next()) {
						Object[] row = new Object[columns.size()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1);
						}
						rows.add(row);
					}
				}
			}
			if (rows.isEmpty()) {
				continue;
			}
			// This must come before the maps are built, so the table's own key column finds its
			// new ids in newValues.
			allocateIds(table, columns, rows);
			List<Map<Object,Object>> maps = new ArrayList<>();
			for (String column : columns) {
				Map<Object,Object> map = newValues.get(columnKey(table, column));
				// Otherwise the column takes the map of the parent column it references. Parents
				// are copied first, so that map already exists. Only the first matching key
				// counts.
				for (ForeignKey key : table.getImportedKeys()) {
					Table parent = graph.getTable(key.getReferencedTable());
					for (int i = 0; map == null && parent != null && i < key.getColumns().size(); i++) {
						if (key.getColumns().get(i).equalsIgnoreCase(column)) {
							map = newValues.get(columnKey(parent, key.getReferencedColumns().get(i)));
						}
					}
				}
				maps.add(map);
				// a key column set from a parent's new ids maps old to new as the parent's does
				if (map != null && containsIgnoreCase(table.getPrimaryKey(), column)) {
					newValues.put(columnKey(table, column), map);
				}
			}
			List<String> quoted = new ArrayList<>();
			List<String> marks = new ArrayList<>();
			for (String column : columns) {
				quoted.add(quote(column));
				marks.add("?");
			}
			String insert = "INSERT INTO " + quote(table.getName()) + " (" + String.join(", ", quoted) + ") VALUES (" + String.join(", ", marks) + ")";
			try (PreparedStatement stmt = connection.prepareStatement(insert)) {
				int batch = 0;
				for (Object[] row : rows) {
					for (int i = 0; i < row.length; i++) {
						Object value = row[i];
						Map<Object,Object> map = maps.get(i);
						// Values with no new value, such as foreign keys to rows outside the
						// graph, are inserted as read.
						if (value != null && map != null && map.containsKey(valueKey(value))) {
							value = map.get(valueKey(value));
						}
						if (value == null) {
							// setNull gets the column's type from the result metadata.
							stmt.setNull(i + 1, types.get(i));
						} else {
							stmt.setObject(i + 1, value);
						}
					}
					stmt.addBatch();
					copied++;
					// Executes every 500 rows. The callback's count runs over all tables, not just
					// this one.
					if (++batch == BATCH_SIZE) {
						stmt.executeBatch();
						batch = 0;
						callback.accept(table.getName(), copied);
					}
				}
				if (batch > 0) {
					stmt.executeBatch();
					callback.accept(table.getName(), copied);
				}
			}
		}
	}

	/**
	 * Takes new ids for the rows from the id generator table, if it has a row for the table
	 * (its pkColumnValue is the table name in upper case), and bumps it past them.
	 */
	private void allocateIds(Table table,List<String> columns,List<Object[]> rows) throws SQLException {
		// Only single-column keys get new ids. Composite key columns change only through a
		// parent's map.
		if (table.getPrimaryKey().size() != 1) {
			return;
		}
		// The generator row is keyed by the upper-cased table name, e.g. "LANGUAGE_SYMBOL".
		String name = table.getName().toUpperCase(Locale.ROOT);
		try (PreparedStatement stmt = connection.prepareStatement(ID_GEN_UPDATE)) {
			stmt.setLong(1, rows.size());
			stmt.setString(2, name);
			// No generator row means no new ids, and the rows keep their keys unless a parent's
			// map covers them.
			if (stmt.executeUpdate() == 0) {
				return;
			}
		}
		long last;
		try (PreparedStatement stmt = connection.prepareStatement(ID_GEN_SELECT)) {
			stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery()) {
				rs.next();
				last = rs.getLong(1);
			}
		}
		String primaryKey = table.getPrimaryKey().get(0);
		int index = 0;
		// Assumes the key column is among the selected ones. Metadata may give the name in another
		// case.
		while (!columns.get(index).equalsIgnoreCase(primaryKey)) {
			index++;
		}
		// The update reserved the n values above the old one. For example, id 10 and 3 rows give
		// last 13, so the new ids are 11, 12 and 13.
		long next = last - rows.size() + 1;
		Map<Object,Object> ids = new HashMap<>();
		for (Object[] row : rows) {
			ids.put(valueKey(row[index]), next++);
		}
		newValues.put(columnKey(table, primaryKey), ids);
	}

	/**
	 * The SQL condition that picks the rows of the table (alias t + depth) that hang off the source row.
	 * Adds the statement parameters it uses.
	 */
	private String condition(Table table,int depth,List<Object> params) {
		// Each nesting level has its own alias, so a subquery compares with its own parent as
		// t(depth + 1).
		String alias = "t" + depth;
		if (table == graph.getRoot()) {
			// Parameters are added in the order their marks appear in the SQL text, because the
			// recursion builds the text in that order.
			params.add(sourceId);
			return alias + "." + quote(table.getPrimaryKey().get(0)) + " = ?";
		}
		String parentAlias = "t" + (depth + 1);
		List<String> conditions = new ArrayList<>();
		path.add(table);
		for (ForeignKey key : table.getImportedKeys()) {
			Table parent = graph.getTable(key.getReferencedTable());
			// Self-references and tables already on the chain are skipped, which ends the
			// recursion on cycles.
			if (parent != null && parent != table && !path.contains(parent)) {
				StringBuilder sql = new StringBuilder("EXISTS (SELECT 1 FROM ").append(quote(parent.getName())).append(' ').append(parentAlias).append(" WHERE ");
				for (int i = 0; i < key.getColumns().size(); i++) {
					sql.append(parentAlias).append('.').append(quote(key.getReferencedColumns().get(i)))
						.append(" = ").append(alias).append('.').append(quote(key.getColumns().get(i))).append(" AND ");
				}
				sql.append(condition(parent, depth + 1, params)).append(')');
				conditions.add(sql.toString());
			}
		}
		path.remove(path.size() - 1);
		if (conditions.isEmpty()) {
			// A table with no usable parent selects no rows.
			return "1 = 0";
		}
		// A row is copied if any one of its parents hangs off the source.
		return "(" + String.join(" OR ", conditions) + ")";
	}

	private static void setParameters(PreparedStatement stmt,List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			stmt.setObject(i + 1, params.get(i));
		}
	}

	private String quote(String identifier) {
		return quote + identifier + quote;
	}

	private static String columnKey(Table table,String column) {
		// Lower case, so names from the metadata and from the graph match whatever their case.
		return (table.getName() + "." + column).toLowerCase(Locale.ROOT);
	}

	// ids come back as Integer, Long or BigDecimal depending on the column type
	private static Object valueKey(Object value) {
		// Integer 5 and Long 5 are different HashMap keys, so numbers are unified as long.
		return value instanceof Number ? (Object)((Number)value).longValue() : value;
	}

	private static boolean containsIgnoreCase(List<String> names,String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

}
