/*
 * Maps a snapshot row linking a repository to the model and symbol revisions it contains, through
 * the snapshot_model and snapshot_symbol join tables that this side owns. Snapshots chain through
 * a self-referencing parent, and each one points to its repository. Both links are also mapped as
 * read-only Long ids on the same columns. New instances start active and unlocked, stamped with
 * the time they were constructed.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A workspace (or, when locked, a snapshot) of a repository: the set of model
 * and symbol revisions that belong to it.
 */
@Entity
@Table(name = "snapshot")
public class SnapshotEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "Snapshot", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "SNAPSHOT", initialValue = 0)
    @GeneratedValue(generator = "Snapshot")
    private long id;
    @Column(name = "title")
    private String title;
    /**
     * True for new snapshots; only setActive changes it.
     */
    @Column(name = "active")
    private boolean active = true;
    /**
     * Set when the object is constructed, not when it is persisted. Loading a row overwrites it
     * with the stored time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_date")
    private Date creationDate = new Date();
    @Column(name = "locked")
    private boolean locked = false;
    /**
     * A large text column; setConfig stores any string as given, and this class does no parsing.
     */
    @Lob
    @Column(name = "config")
    private String config;
    /**
     * Lazily loaded, so the first read of this field may query the database; it is null when
     * fk_parent is null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_parent")
    private SnapshotEntity parent;
    /**
     * This field and repositoryID below mirror their columns read-only and are set from the row on
     * load. Assigning parent or repository does not update them.
     */
    @Column(name = "fk_parent", insertable = false, updatable = false)
    private Long parentID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repository;
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    /**
     * This side owns snapshot_model, so changes to this collection are what write the join rows.
     * There is no cascade, so each model must already be managed or be persisted separately.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "snapshot_model",
        joinColumns = @JoinColumn(name = "fk_snapshot"),
        inverseJoinColumns = @JoinColumn(name = "fk_model")
    )
    private Collection<ChartModelEntity> models = new ArrayList<ChartModelEntity>();
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "snapshot_symbol",
        joinColumns = @JoinColumn(name = "fk_snapshot"),
        inverseJoinColumns = @JoinColumn(name = "fk_symbol")
    )
    private Collection<SymbolEntity> symbols = new ArrayList<SymbolEntity>();

    public SnapshotEntity() {
    }

    /**
     * Sets only the title. Parent and repository stay null until their setters run.
     */
    public SnapshotEntity(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setParent(SnapshotEntity parent) {
        this.parent = parent;
    }

    public RepositoryEntity getRepository() {
        return repository;
    }

    public void setRepository(RepositoryEntity repository) {
        this.repository = repository;
    }

    /**
     * Swaps the whole collection; at flush JPA brings the snapshot_model rows in line with the new
     * contents.
     */
    public void setModels(Collection<ChartModelEntity> models) {
        this.models = models;
    }

    public void setSymbols(Collection<SymbolEntity> symbols) {
        this.symbols = symbols;
    }
}
