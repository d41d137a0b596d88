/*
 * Maps one row of table model together with its owner, group, repository, languages, vertices,
 * edges, layers, breakdowns, revision log, snapshots and subscribers. Languages, vertices, edges
 * and the revision log cascade with the model. The other associations have no cascade, so the
 * entities they refer to are saved on their own. Subscribers are split into three typed lists that
 * share one join table, and the subscriber methods at the end hide that split from callers. A new
 * instance gets a random uuid and the current time as created and last modified, and loading a row
 * overwrites all three.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A model (diagram) revision. Swimlane models are kept in the same table and told
 * apart by the discriminator column.
 */
@Entity
@Table(name = "model")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator")
@DiscriminatorValue("CHART_MODEL")
public class ChartModelEntity implements Serializable, HistoryEnabled {

    /**
     * Ids come from the MODEL row of id_gen and stay 0 until the entity is persisted, which
     * matters to equals and hashCode below.
     */
    @Id
    @Column(name = "model_id")
    @TableGenerator(name = "Model", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "MODEL", initialValue = 0)
    @GeneratedValue(generator = "Model")
    private long id;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "model_type")
    private String modelType;

    /**
     * Owner, group and repository are lazy and uncascaded, so the referenced rows must already
     * exist when the model is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_owner")
    private UserEntity owner;

    /**
     * Read-only copy of fk_owner, a string key unlike the numeric group and repository keys; the
     * owner changes only through the owner field.
     */
    @Column(name = "fk_owner", insertable = false, updatable = false)
    private String ownerID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group")
    private GroupEntity _group;

    @Column(name = "fk_group", insertable = false, updatable = false)
    private Long groupID;

    /**
     * Stored as a plain int; this class neither checks nor decodes its bits.
     */
    @Column(name = "permissions")
    private int permissions;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    /**
     * Cascade ALL means languages, vertices and edges are persisted, merged and removed with the
     * model. Each child must still point back through its own modelEntity field, which holds the
     * foreign key.
     */
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<ModelLanguageEntity> languages = new ArrayList<ModelLanguageEntity>();

    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<VertexEntity> vertexEntities = new ArrayList<VertexEntity>();

    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<EdgeEntity> edgeEntities = new ArrayList<EdgeEntity>();

    /**
     * Breakdowns and layers have no cascade: they are saved and removed separately, and this side
     * writes no column for them.
     */
    @OneToMany(mappedBy = "modelEntity", fetch = FetchType.LAZY)
    private Collection<BreakDownEntity> brokenDownFromEntities = new ArrayList<BreakDownEntity>();

    @OneToMany(mappedBy = "modelEntity", fetch = FetchType.LAZY)
    private Collection<LayerEntity> layers = new ArrayList<LayerEntity>();

    /**
     * Both timestamps start at construction time; a loaded row overwrites them.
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
     * A new model starts at revision 0, with no parent revision (null) and not revision locked.
     */
    @Column(name = "rev")
    private int revision = 0;

    @Column(name = "rev_from")
    private Integer parentRevision;

    @Column(name = "rev_locked")
    private boolean revisionLocked = false;

    /**
     * The revision log cascades with the model and is mapped by RevisionLogEntity's model field.
     */
    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<RevisionLogEntity> revisionLog = new ArrayList<RevisionLogEntity>();

    /**
     * Inverse side: the link rows belong to SnapshotEntity.models, so adding a snapshot to this
     * collection alone is not stored.
     */
    @ManyToMany(mappedBy = "models")
    private Collection<SnapshotEntity> snapshots = new ArrayList<SnapshotEntity>();

    @Column(name = "workflow_state")
    private String workflowState = "EDITABLE";

    @Column(name = "notify")
    private boolean notify = false;

    /**
     * The three subscriber collections share the join table model_subscriber and differ only in
     * their inverse column. A row reaches a collection only through that collection's own column.
     */
    @ManyToMany
    @JoinTable(name = "model_subscriber",
        joinColumns = @JoinColumn(name = "fk_model"),
        inverseJoinColumns = @JoinColumn(name = "fk_email_subscriber")
    )
    private Collection<EmailSubscriberEntity> emailSubscribers = new ArrayList<EmailSubscriberEntity>();

    @ManyToMany
    @JoinTable(name = "model_subscriber",
        joinColumns = @JoinColumn(name = "fk_model"),
        inverseJoinColumns = @JoinColumn(name = "fk_user_subscriber")
    )
    private Collection<UserSubscriberEntity> userSubscribers = new ArrayList<UserSubscriberEntity>();

    @ManyToMany
    @JoinTable(name = "model_subscriber",
        joinColumns = @JoinColumn(name = "fk_model"),
        inverseJoinColumns = @JoinColumn(name = "fk_group_subscriber")
    )
    private Collection<GroupSubscriberEntity> groupSubscribers = new ArrayList<GroupSubscriberEntity>();

    /**
     * referenceID is stored in alt_id and prefix in short_id; the field names differ from the
     * columns.
     */
    @Column(name = "alt_id")
    private String referenceID;

    @Column(name = "short_id")
    private String prefix;

    @Column(name = "short_id_locked")
    private boolean prefixLocked;

    @Column(name = "history_path")
    private String historyPath;

    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * The provider also calls this constructor when loading a row, so the random uuid is replaced
     * by the stored one.
     */
    public ChartModelEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public ChartModelEntity(String modelType) {
        this();
        this.modelType = modelType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public UserEntity getOwner() {
        return owner;
    }

    public void setOwner(UserEntity owner) {
        this.owner = owner;
    }

    public GroupEntity getGroup() {
        return _group;
    }

    public void setGroup(GroupEntity _group) {
        this._group = _group;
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

    public Collection<ModelLanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<ModelLanguageEntity> languages) {
        this.languages = languages;
    }

    public List<VertexEntity> getVertexEntities() {
        return vertexEntities;
    }

    public void setVertexEntities(List<VertexEntity> vertexEntities) {
        this.vertexEntities = vertexEntities;
    }

    public List<EdgeEntity> getEdgeEntities() {
        return edgeEntities;
    }

    public void setEdgeEntities(List<EdgeEntity> edgeEntities) {
        this.edgeEntities = edgeEntities;
    }

    public Collection<BreakDownEntity> getBrokenDownFromEntities() {
        return brokenDownFromEntities;
    }

    public void setBrokenDownFromEntities(Collection<BreakDownEntity> brokenDownFromEntities) {
        this.brokenDownFromEntities = brokenDownFromEntities;
    }

    public Collection<LayerEntity> getLayers() {
        return layers;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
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

    public UserEntity getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserEntity createdBy) {
        this.createdBy = createdBy;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public Integer getParentRevision() {
        return parentRevision;
    }

    public void setParentRevision(Integer parentRevision) {
        this.parentRevision = parentRevision;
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

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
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

    @Override
    public String getHistoryPath() {
        return historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }

    /**
     * All subscribers of the model (e-mail, user and group subscribers).
     */
    public Collection<SubscriberEntity> getSubscribers() {
        // Builds a new set on each call, so adding to or removing from it leaves the model
        // unchanged. The set also merges subscribers that SubscriberEntity's equals counts as the
        // same, and it has no fixed order.
        Set<SubscriberEntity> subscribers = new HashSet<>();
        subscribers.addAll(emailSubscribers);
        subscribers.addAll(userSubscribers);
        subscribers.addAll(groupSubscribers);
        return subscribers;
    }

    public void setSubscribers(Collection<SubscriberEntity> subscribers) {
        // Clears all three lists before adding, so the given collection replaces the subscribers
        // rather than being merged in. A null argument throws only after the lists are already
        // empty.
        this.emailSubscribers.clear();
        this.userSubscribers.clear();
        this.groupSubscribers.clear();
        subscribers.forEach(this::addSubscriber);
    }

    public void addSubscriber(SubscriberEntity subscriber) {
        // Routes the subscriber by runtime type. A subscriber of none of the three types is
        // ignored, and the contains checks keep each list free of duplicates.
        if (subscriber instanceof EmailSubscriberEntity && !emailSubscribers.contains(subscriber)) {
            emailSubscribers.add((EmailSubscriberEntity) subscriber);
        }
        if (subscriber instanceof UserSubscriberEntity && !userSubscribers.contains(subscriber)) {
            userSubscribers.add((UserSubscriberEntity) subscriber);
        }
        if (subscriber instanceof GroupSubscriberEntity && !groupSubscribers.contains(subscriber)) {
            groupSubscribers.add((GroupSubscriberEntity) subscriber);
        }
    }

    public void removeSubscriber(SubscriberEntity subscriber) {
        // Removing from a list that lacks the subscriber does nothing, so one call removes it
        // whatever its type.
        emailSubscribers.remove(subscriber);
        userSubscribers.remove(subscriber);
        groupSubscribers.remove(subscriber);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance stored in the same table
        // never equals a ChartModelEntity, even with the same id and uuid.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChartModelEntity other = (ChartModelEntity) obj;
        // Two unsaved models both have id 0 but different random uuids, so they are not equal.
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
        // Folds the long id into an int. For id 5 and a null uuid the hash is 71*(71*7+5)+0 =
        // 35642. The id is assigned at persist, so the hash of a new model changes at that point.
        hash = 71 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 71 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    public String getTitle(LanguageEntity lang) {
        // Returns null when lang is null or when no language entry matches. Entries are compared
        // by LanguageEntity's equals, and the first match wins.
        if (lang == null) {
            return null;
        }
        for (ModelLanguageEntity langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }

    /**
     * The title in the repository's default language.
     */
    public String getDefaultTitle() {
        for (ModelLanguageEntity langEntry : getLanguages()) {
            // Returns the title of the first entry whose language is marked default, or null if
            // none is.
            if (langEntry.getLanguageEntity().isDefaultLanguage()) {
                return langEntry.getTitle();
            }
        }
        return null;
    }

    public boolean isLocked() {
        // 600000 ms, ten minutes. A model locked at 12:00:00 reads as locked until just before
        // 12:10:00 but not at 12:10:00, because the test is strictly greater than. lockedBy is not
        // consulted, and a null lock date means unlocked.
        final int LOCK_TIME = 10 * 60 * 1000;
        Date now = new Date();
        if (locked != null) {
            if ((locked.getTime() + LOCK_TIME) > now.getTime()) {
                return true;
            }
        }
        return false;
    }
}
