/*
 * A JPA entity for the "list" table. It holds an action object, a script, a UI-generated flag, a
 * repository id and a colon-joined string of column names, and it owns a lazily loaded, fully
 * cascaded collection of ListLanguageEntity rows. The two static helpers convert between the
 * colon-joined column string and a List<String>, and the List overload of setColumns uses one of
 * them. The history path and edited flag satisfy HistoryEnabled. Equality and hashing use both the
 * generated id and the uuid set at construction.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "list")
public class ListEntity implements Serializable, HistoryEnabled {

    /**
     * The id comes from the shared "id_gen" table, from the row whose table_id is "LIST", and
     * stays 0 until the entity is persisted.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "List",
    table = "id_gen",
    pkColumnName = "table_id",
    valueColumnName = "id",
    pkColumnValue = "LIST",
    initialValue = 0)
    @GeneratedValue(generator = "List")
    private long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "action_object")
    private String actionObject;

    @Column(name = "ui_generated")
    private boolean uiGenerated;

    @Column(name = "script")
    private String script;

    @Column(name = "columns")
    private String columns; // ":" separated column names

    /**
     * This is stored as a plain foreign-key number with no relationship mapping, so setting it
     * never loads or checks a repository entity.
     */
    @Column(name = "fk_repository")
    private long repositoryID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();
    @Column(name = "history_path")
    private String historyPath;
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * mappedBy makes ListLanguageEntity.listEntity the owning side, so a child's foreign key
     * follows that field, not its presence in this list. CascadeType.ALL carries persist, merge
     * and remove on to every child.
     */
    @OneToMany(mappedBy = "listEntity",
    cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<ListLanguageEntity> langs = new ArrayList<ListLanguageEntity>();

    public ListEntity() {
        // Every new instance gets a random uuid. With field access, JPA replaces it with the
        // stored column value when an existing row is loaded.
        uuid = UUID.randomUUID().toString();
    }

    public String getActionObject() {
        return actionObject;
    }

    public void setActionObject(String actionObject) {
        this.actionObject = actionObject;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    /**
     * Joins the names with ':' through stringListToColumns; for example ["a","b"] is stored as
     * "a:b".
     */
    public void setColumns(List<String> columns) {
        this.columns = ListEntity.stringListToColumns(columns);
    }

    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }

    @Override
    public String getHistoryPath() {
        return historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<ListLanguageEntity> getLangs() {
        return langs;
    }

    public void setLangs(List<ListLanguageEntity> langs) {
        this.langs = langs;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(long repositoryID) {
        this.repositoryID = repositoryID;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isUiGenerated() {
        return uiGenerated;
    }

    public void setUiGenerated(boolean uiGenerated) {
        this.uiGenerated = uiGenerated;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ListEntity other = (ListEntity) obj;
        // Both id and uuid must match, so two unsaved lists (both id 0) still differ through their
        // random uuids.
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XOR-ing its high and low 32 bits before mixing in the
        // uuid hash.
        hash = 13 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 13 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    public static List<String> columnsToStringList(String colonSeparatedColumnsList) {
        // A null argument throws NullPointerException. String.split drops trailing empty strings,
        // so "a:b:" gives [a, b], "a::b" gives [a, "", b] and "" gives a one-element list holding
        // "".
        String[] cols = colonSeparatedColumnsList.split(":");
        // Copies into an ArrayList so that callers can add or remove entries.
        return new ArrayList<String>(Arrays.asList(cols));
    }

    public static String stringListToColumns(List<String> columns) {
        // An empty list becomes "", which columnsToStringList turns back into [""] rather than an
        // empty list.
        if (columns.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            sb.append(col);
            sb.append(":");
        }
        // Drops the final ':' appended after the last name, so ["a","b"] builds "a:b:" and returns
        // "a:b". A name that itself contains ':' splits into several names when read back.
        return sb.substring(0, sb.length() - 1);
    }
}
