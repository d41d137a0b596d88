package se.pelrabex.db;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A root table and every table that refers to it, directly or through other tables of the graph.
 */
public class TableGraph {

	private final DbSchema schema;
	private final Table root;
	private final Map<String,Table> members = new LinkedHashMap<>();
	private final List<Table> tables = new ArrayList<>();

	public TableGraph(DbSchema schema,Table root) throws SQLException {
		this.schema = schema;
		this.root = root;
		members.put(key(root.getName()), root);
		Deque<Table> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			for (String name : queue.poll().getReferencingTables()) {
				if (!members.containsKey(key(name))) {
					Table table = schema.getTable(name);
					if (table != null) {
						members.put(key(name), table);
						queue.add(table);
					}
				}
			}
		}
		Set<Table> visited = new HashSet<>();
		visited.add(root);
		for (Table table : members.values()) {
			order(table, visited);
		}
	}

	/**
	 * Adds the table to the list after the graph tables it refers to.
	 */
	private void order(Table table,Set<Table> visited) {
		if (visited.add(table)) {
			for (ForeignKey key : table.getImportedKeys()) {
				Table parent = getTable(key.getReferencedTable());
				if (parent != null) {
					order(parent, visited);
				}
			}
			tables.add(table);
		}
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	public DbSchema getSchema() {
		return schema;
	}

	public Table getRoot() {
		return root;
	}

	/**
	 * The tables of the graph but the root, each after the tables it refers to.
	 */
	public List<Table> getTables() {
		return tables;
	}

	/**
	 * The graph's table of that name, or null if it is not in the graph.
	 */
	public Table getTable(String name) {
		return members.get(key(name));
	}

}
