/*
 * Maps a repository row: name, uuid, status, flags, timestamps, owner, and the ids of its color
 * scheme and directory. It also has four lazily loaded inverse collections: languages, snapshots,
 * access entries and permission groups. Only the snapshots mapping cascades, so persist, merge and
 * remove on a repository carry on to its snapshots. The other collections must be changed through
 * their own entities, which own the foreign keys. The owner is mapped twice on fk_owner, as a
 * writable association and as a read-only string id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import se.pelrabex.mt.server.RepositoryStatus;

@Entity
@Table(name = "repository")
public class RepositoryEntity implements Serializable {

    /**
     * The id comes from id_gen under REPOSITORY; setId allows assigning one directly.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Repository", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "REPOSITORY", initialValue = 0)
    @GeneratedValue(generator = "Repository")
    private long id;
    /**
     * Unlike ModelLanguageEntity, nothing here generates a uuid, so it stays null until setUuid is
     * called.
     */
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "name")
    private String name;
    /**
     * Stored by enum constant name, so renaming a RepositoryStatus constant leaves rows holding
     * the old name unreadable. New repositories start ONLINE.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private RepositoryStatus status = RepositoryStatus.ONLINE;
    @Column(name = "is_template")
    private boolean template = false;
    @Column(name = "draft")
    private boolean draft = false;
    /**
     * Neither this date nor lastModifiedDate has a default; both stay null until their setters are
     * called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_date")
    private Date creationDate;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModifiedDate;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_owner")
    private UserEntity owner;
    /**
     * A read-only copy of fk_owner, filled when the row is loaded. setOwner changes the written
     * column but not this field.
     */
    @Column(name = "fk_owner", insertable = false, updatable = false)
    private String ownerID;
    /**
     * Stored as a short, so values range from -32768 to 32767; new repositories start at 0.
     */
    @Column(name = "lock_id")
    private short lockId = 0;
    /**
     * The color scheme and directory are plain nullable ids rather than associations. Null means
     * none is set, and reading them never triggers a lazy load.
     */
    @Column(name = "fk_color_scheme")
    private Long colorSchemeID;
    @Column(name = "fk_directory")
    private Long directoryID;
    @Column(name = "enable_permissions")
    private boolean enablePermissions = false;
    /**
     * Inverse side keyed by LanguageEntity.repositoryEntity. Adding to this list alone does not
     * set that field, so the link is saved only when the language side is set.
     */
    @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
    private Collection<LanguageEntity> languages = new ArrayList<LanguageEntity>();
    /**
     * CascadeType.ALL means removing the repository also removes its snapshots, and persisting it
     * persists snapshots already in this list. The foreign key is still written from each
     * snapshot's own repository field.
     */
    @OneToMany(mappedBy = "repository", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<SnapshotEntity> snapshots = new ArrayList<SnapshotEntity>();
    /**
     * Inverse side of RepositoryAccessEntity.repositoryEntity. With no cascade, this mapping does
     * not remove access rows along with the repository.
     */
    @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
    private Collection<RepositoryAccessEntity> users = new ArrayList<RepositoryAccessEntity>();
    /**
     * Inverse side of PermissionGroupEntity.repositoryEntity; it has no cascade and no setter, so
     * changes are made on the group side.
     */
    @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
    private Collection<PermissionGroupEntity> permissionGroups = new ArrayList<PermissionGroupEntity>();

    public RepositoryEntity() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public void setStatus(RepositoryStatus status) {
        this.status = status;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public UserEntity getOwner() {
        return owner;
    }

    public void setOwner(UserEntity owner) {
        this.owner = owner;
    }

    public short getLockId() {
        return lockId;
    }

    public void setLockId(short lockId) {
        this.lockId = lockId;
    }

    public Long getColorSchemeID() {
        return colorSchemeID;
    }

    public void setColorSchemeID(Long colorSchemeID) {
        this.colorSchemeID = colorSchemeID;
    }

    public Long getDirectoryID() {
        return directoryID;
    }

    public void setDirectoryID(Long directoryID) {
        this.directoryID = directoryID;
    }

    public boolean isEnablePermissions() {
        return enablePermissions;
    }

    public void setEnablePermissions(boolean enablePermissions) {
        this.enablePermissions = enablePermissions;
    }

    public Collection<LanguageEntity> getLanguages() {
        return languages;
    }

    public Collection<SnapshotEntity> getSnapshots() {
        return snapshots;
    }

    /**
     * Replaces the collection reference outright. Because the mapping cascades everything,
     * snapshots in the new collection take part in the next persist or merge of the repository.
     */
    public void setSnapshots(Collection<SnapshotEntity> snapshots) {
        this.snapshots = snapshots;
    }

    public Collection<RepositoryAccessEntity> getUsers() {
        return users;
    }

    public void setUsers(Collection<RepositoryAccessEntity> users) {
        this.users = users;
    }

    public Collection<PermissionGroupEntity> getPermissionGroups() {
        return permissionGroups;
    }
}
