package se.pelrabex.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a table: its columns and the columns of the referenced table, pairwise.
 */
public class ForeignKey {

	private final String referencedTable;
	private final List<String> columns = new ArrayList<>();
	private final List<String> referencedColumns = new ArrayList<>();

	public ForeignKey(String referencedTable) {
		this.referencedTable = referencedTable;
	}

	void addColumn(String column,String referencedColumn) {
		columns.add(column);
		referencedColumns.add(referencedColumn);
	}

	public String getReferencedTable() {
		return referencedTable;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<String> getReferencedColumns() {
		return referencedColumns;
	}

}
