/*
 * Persists a repository symbol with its ownership, permissions, audit timestamps, editing lock,
 * revision data and short-id settings, plus per-language titles held in SymbolLanguageEntity rows.
 * Every constructor path assigns a fresh random UUID, and equality combines that UUID with the
 * generated id. Titles are read by matching a LanguageEntity against the language collection, and
 * the editing lock counts as held only for ten minutes after the locked timestamp. The class also
 * implements HistoryEnabled, carrying a history path and an edited flag that starts as true.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "symbol")
public class SymbolEntity implements Serializable, HistoryEnabled {

	/**
	 * Ids come from the SYMBOL row of the shared id_gen table; until the entity is persisted the
	 * field stays 0.
	 */
	@Id
	@Column(name = "id")
	@TableGenerator(name = "Symbol", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "SYMBOL", initialValue = 0)
	@GeneratedValue(generator = "Symbol")
	private long id;
	
	@Column(name = "alt_symbol")
	private String alternativeSymbol;
	
	/**
	 * The object type is kept in the column named discriminator; it is an ordinary string column
	 * here, as this class declares no inheritance mapping.
	 */
	@Column(name = "discriminator")
	private String objectType;

	@Column(name = "uuid")
	private String uuid;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_owner")
	private UserEntity owner;
	
	/**
	 * Read-only copies of the foreign-key columns, here and for the group, repository and audit
	 * users below, let the stored ids be read without loading the lazy associations; only the
	 * relationship fields write these columns.
	 */
	@Column(name = "fk_owner", insertable = false, updatable = false)
	private String ownerID;
	
        @ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_group")
	private GroupEntity _group;
	
	@Column(name = "fk_group", insertable = false, updatable = false)
	private Long groupID;
        
	@Column(name = "permissions")
	private int permissions;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository")
	private RepositoryEntity repositoryEntity;
	
	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;
	
	/**
	 * Per-language titles; cascade ALL saves and removes them together with the symbol, and
	 * getTitle scans this collection.
	 */
	@OneToMany(mappedBy = "symbolEntity", 
			   cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Collection<SymbolLanguageEntity> languages = new ArrayList<SymbolLanguageEntity>();

	/**
	 * Both timestamps default to the moment the object is built, so a new symbol is stamped with
	 * its creation time while a loaded one gets the stored values written over them.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_modified")
	private Date lastModified = new Date();
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created")
	private Date created = new Date();
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_last_modified_by")
	private UserEntity lastModifiedBy;
	
	@Column(name = "fk_last_modified_by", insertable = false, updatable = false)
	private String lastModifiedByID;
	
	/**
	 * Time the lock was taken; isLocked treats null as unlocked.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "locked_date")
	private Date locked;
	
	@Column(name = "locked_by")
	private String lockedBy;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_created_by")
	private UserEntity createdBy;
	
	
	@Column(name = "fk_created_by", insertable = false, updatable = false)
	private String createdByID;
	
	/**
	 * rev starts at 0, and rev_from is nullable and stays null unless a parent revision is set.
	 */
	@Column(name = "rev")
	private int revision = 0;
	
	@Column(name = "rev_from")
	private Integer parentRevision;

	@Column(name = "rev_locked")
	private boolean revisionLocked = false;
	
	@OneToMany(mappedBy = "symbol", 
			   cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Collection<RevisionLogEntity> revisionLog = new ArrayList<RevisionLogEntity>();
	
        /**
         * Inverse side of the many-to-many owned by SnapshotEntity.symbols; changes made only to
         * this collection are not written to the join table.
         */
        @ManyToMany(mappedBy="symbols")
        private Collection<SnapshotEntity> snapshots = new ArrayList<SnapshotEntity>();
        
	@Column(name = "alt_id")
	private String referenceID;
	
	@Column(name = "short_id")
	private String prefix;
	
	@Column(name = "short_id_locked")
	private boolean prefixLocked;

	
	/*HISTORY*/
	
	@Column(name = "history_path")
	private String historyPath;
	
	/**
	 * Starts true, so a new symbol is flagged as edited for the history mechanism until something
	 * clears it.
	 */
	@Column(name = "history_edited")
	private boolean historyEdited = true;
	
	/**
	 * Used by the persistence provider when loading; the BUSINESS_OBJECT type and random UUID set
	 * here are replaced by the row's values once the fields are filled.
	 */
	protected SymbolEntity() {
		this("BUSINESS_OBJECT");
	}

	public SymbolEntity(String objectType) {
            this(objectType, null);
	}
        
        /**
         * Each new instance gets a random UUID here, so two unsaved symbols do not compare equal
         * even though both still have id 0.
         */
        public SymbolEntity(String objectType, String alternativeSymbol) {
		this.objectType = objectType;
		this.alternativeSymbol = alternativeSymbol;
		this.uuid = UUID.randomUUID().toString();
	}

    public GroupEntity getGroup() {
        return _group;
    }

    public void setGroup(GroupEntity _group) {
        this._group = _group;
    }

	public String getReferenceID() {
		return referenceID;
	}

	public void setReferenceID(String referenceID) {
		this.referenceID = referenceID;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public boolean isPrefixLocked() {
		return prefixLocked;
	}

	public void setPrefixLocked(boolean prefixLocked) {
		this.prefixLocked = prefixLocked;
	}

	public String getAlternativeSymbol() {
		return alternativeSymbol;
	}

	public void setAlternativeSymbol(String alternativeSymbol) {
		this.alternativeSymbol = alternativeSymbol;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public UserEntity getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserEntity createdBy) {
		this.createdBy = createdBy;
	}

	public boolean isHistoryEdited() {
		return historyEdited;
	}

	public void setHistoryEdited(boolean historyEdited) {
		this.historyEdited = historyEdited;
	}

	public String getHistoryPath() {
		return historyPath;
	}

	public void setHistoryPath(String historyPath) {
		this.historyPath = historyPath;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Collection<SymbolLanguageEntity> getLanguages() {
		return languages;
	}

	public void setLanguages(Collection<SymbolLanguageEntity> languages) {
		this.languages = languages;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public UserEntity getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(UserEntity lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date getLocked() {
		return locked;
	}

	public void setLocked(Date locked) {
		this.locked = locked;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public UserEntity getOwner() {
		return owner;
	}

	public void setOwner(UserEntity owner) {
		this.owner = owner;
	}

	public Integer getParentRevision() {
		return parentRevision;
	}

	public void setParentRevision(Integer parentRevision) {
		this.parentRevision = parentRevision;
	}

	public int getPermissions() {
		return permissions;
	}

	public void setPermissions(int permissions) {
		this.permissions = permissions;
	}

	public RepositoryEntity getRepositoryEntity() {
		return repositoryEntity;
	}

	public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
		this.repositoryEntity = repositoryEntity;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public boolean isRevisionLocked() {
		return revisionLocked;
	}

	public void setRevisionLocked(boolean revisionLocked) {
		this.revisionLocked = revisionLocked;
	}

	public Collection<RevisionLogEntity> getRevisionLog() {
		return revisionLog;
	}

	public void setRevisionLog(Collection<RevisionLogEntity> revisionLog) {
		this.revisionLog = revisionLog;
	}

        public Collection<SnapshotEntity> getSnapshots() {
            return snapshots;
        }

        public void setSnapshots(Collection<SnapshotEntity> snapshots) {
            this.snapshots = snapshots;
        }

	/**
	 * equals and hashCode read the raw uuid field, not this getter, so whatever EmptyString.value
	 * returns for a missing value plays no part in equality.
	 */
	public String getUuid() {
		return EmptyString.value(uuid);
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * Compare this SymbolEntity with another object of the same type.
	 * They must be identical with regards to id and uuid.
	 */
	public boolean equals(Object obj) {
		// The class check is exact, so an instance of a subclass never equals a plain
		// SymbolEntity.
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SymbolEntity other = (SymbolEntity) obj;
		if (this.id != other.id) {
			return false;
		}
		if ((this.uuid == null) ? (other.uuid != null) : !this.uuid
				.equals(other.uuid)) {
			return false;
		}
		return true;
	}

	/**
	 * Folds the 64-bit id into an int by XOR of its two halves, then mixes in the UUID hash.
	 * Example: id 5 gives 5 ^ 0 = 5, so the hash is 67*(67*7 + 5) + uuid.hashCode() = 31758 +
	 * uuid.hashCode(). Because the id is hashed, a new entity's hash changes once its id is
	 * generated.
	 */
	public int hashCode() {
		int hash = 7;
		hash = 67 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 67 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	/**
	 * Returns the title of the first language entry whose LanguageEntity equals the given one, or
	 * null when lang is null or no entry matches.
	 */
	public String getTitle(LanguageEntity lang) {
		if (lang == null) {
			return null;
		}
		for (SymbolLanguageEntity langEntry : getLanguages()) {
			if (langEntry.getLanguageEntity().equals(lang)) {
				return langEntry.getTitle();
			}
		}
		return null;
	}

	public boolean isLocked() {
		// Lock lifetime in milliseconds: 10 * 60 * 1000 = 600000, ten minutes.
		final int LOCK_TIME = 10 * 60 * 1000;
		Date now = new Date();
		if (locked != null) {
			// Strictly greater: a lock taken at 1000000 ms is held while now is below 1600000 and
			// has expired at exactly 1600000; lockedBy is not consulted.
			if ((locked.getTime() + LOCK_TIME) > now.getTime()) {
				return true;
			}
		}
		return false;
	}
}
