/*
 * Walks a JPA result list like a cursor: nextRow advances to the next row, and the typed next
 * methods read its columns left to right. A row may be a List, an Object array or a single value,
 * which counts as one column returned whole. The typed readers convert the driver's Number, date
 * and boolean forms to one Java type each, returning null for null columns except in
 * nextStringNotNull.
 */
package se.pelrabex.ejb.store;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import javax.persistence.Query;

/**
 * Used to read JPQL results in a uniform way. Useful since JPA returns different types depending on the query.
 *
 */
public class JPQLResultSet {

	private List rows;
	private Object currentRow;
	private int rowIndex = -1;
	private int columnIndex = -1;
	
	public JPQLResultSet(List rows) {
		this.rows = rows;
	}
	
	public JPQLResultSet(Query q) {
		this(q.getResultList());
	}
	
	/**
	 * Rewinds to before the first row so the same list can be read again.
	 */
	public void reset() {
		currentRow = null;
		rowIndex = -1;
		columnIndex = -1;
	}
	
	public boolean nextRow() {
		if (!hasMoreRows()) {
			return false;
		}
		rowIndex++;
		currentRow = rows.get(rowIndex);
		columnIndex = -1;
		return true;
	}
	
	public Object nextObject() {
		// Reading when rows exist but before nextRow is an error; on an empty list the column
		// check below throws instead.
		if (rowIndex == -1 && !rows.isEmpty()) {
			throw new IllegalStateException("Current row index is -1, call nextRow() first.");
		}
		if (!hasMoreColumns()) {
			throw new IllegalStateException("There are no more columns in the current row.");
		}
		if (currentRow instanceof List) {
			return ((List) currentRow).get(++columnIndex);
		} else if (currentRow instanceof Object[]) {
			return ((Object[]) currentRow)[++columnIndex];
		} else {
			return currentRow;
		}
	}
	
	public String nextString() {
		return (String)nextObject();
	}

	public String nextStringNotNull() {
		String s = nextString();
		return s == null ? "" : s;
	}

	public Long nextLong() {
		Number n = (Number)nextObject();      
		return n == null ? null : n.longValue();
	}

	public Integer nextInteger() {
		Number n = (Number)nextObject();      
		return n == null ? null : n.intValue();
	}

	public Short nextShort() {
		Number n = (Number)nextObject();      
		return n == null ? null : n.shortValue();
	}

	public Float nextFloat() {
		Number n = (Number)nextObject();      
		return n == null ? null : n.floatValue();
	}

	/**
	 * LocalDateTime becomes a Timestamp and LocalDate a java.sql.Date, both subclasses of Date;
	 * any other non-null type throws.
	 */
	public Date nextDate() {
		Object object = nextObject();
      if (object instanceof Date) {
         return (Date) object;
		} else if (object instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime)object);
		} else if (object instanceof LocalDate) {
			return java.sql.Date.valueOf((LocalDate)object);
		} else if (object == null) {
			return null;
		} else {
			throw new RuntimeException("The object gotten from the JDBC-driver is not a recognized date type (not java.time.LocalDateTime, java.time.LocalDate, java.util.Date or null). Type is: '" + 
		object.getClass().getName() +"'");
		}
	}

	public <T extends Enum<T>> T nextEnum(Class<T> enumClass) {
		return (T)nextObject();		
	}
	
	public Boolean nextBoolean() {
		Object o = nextObject();
		// Numeric flags map nonzero to true, so 1 gives true and 0 gives false; a null column
		// stays null.
		if (o instanceof Number) {
			return ((Number)o).intValue() != 0;
		} else {
			return (Boolean)o;
		}
	}
	
	public byte[] nextByteArray() {
		return (byte[])nextObject();
	}
	
	/**
	 * Always false before the first nextRow.
	 */
	public boolean hasMoreColumns() {
		return rowIndex >= 0 && columnIndex+1 < currentRowColumnCount();
	}
	
	private boolean hasMoreRows() {
		return rowIndex + 1 < rows.size(); 
	}
	
	private int currentRowColumnCount() {
		if (currentRow instanceof List) {
			return ((List) currentRow).size();
		} else if (currentRow instanceof Object[]) {
			return ((Object[]) currentRow).length;
		} else {
			return 1;
		}
	}	
}
