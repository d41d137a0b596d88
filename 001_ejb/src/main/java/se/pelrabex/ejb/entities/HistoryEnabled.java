/*
 * Accessors for an entity's history path and history-edited flag.
 */
package se.pelrabex.ejb.entities;

public interface HistoryEnabled
{
	String getHistoryPath();
	void setHistoryPath(String historyPath);
	boolean isHistoryEdited();
	void setHistoryEdited(boolean edited);
}
