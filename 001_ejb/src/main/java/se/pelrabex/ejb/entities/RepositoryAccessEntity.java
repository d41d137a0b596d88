/*
 * Grants one user or one group a set of privileges on one repository. Privileges are packed as
 * bits in a single long and read and written through paired is/set methods over isFlag and
 * setFlag. The foreign-key id columns are the writable ones, and the three lazy entity links share
 * those columns read-only. updateIDs copies ids from the linked entities before every insert or
 * update so the two views agree. Equality and hashing use only the id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "repository_access")
public class RepositoryAccessEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "RepositoryAccess", table = "id_gen",
            pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "REPOSITORY_ACCESS", initialValue = 0)
    @GeneratedValue(generator = "Group")
    private long id;

    /**
     * Written to fk_repository; the repositoryEntity link maps the same column but cannot write
     * it, so this value is what reaches the database.
     */
    @Column(name = "fk_repository")
    private long repositoryID;

    @Column(name = "fk_user")
    private String userID;

    /**
     * A wrapper type, unlike repositoryID, so it can hold null; updateIDs stores null here when no
     * group is linked.
     */
    @Column(name = "fk_group")
    private Long groupID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user", insertable = false, updatable = false)
    private UserEntity userEntity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group", insertable = false, updatable = false)
    private GroupEntity groupEntity;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repositoryEntity;

    /**
     * Bit set that defaults to 0. At 0 every plain flag reads off, while the three inverted flags
     * (export, publish, manage fields) read on.
     */
    @Column(name = "privilege")
    private long privilege = 0L;

    /**
     * Each constant is a distinct power of two, so each one names a single bit of privilege.
     */
    private static final long THROW_OUT = 1L;
    private static final long SNAPSHOT_LOCK = 2L;
    private static final long LANGUAGE_EDIT = 4L;
    private static final long SNAPSHOT_CREATE = 8L;
    private static final long MANAGE_USERS = 16L;
    private static final long MANAGE_LAYERS = 32L;
    private static final long MANAGE_LISTS = 64L;
    private static final long EXPORT_DATA = 128L;
    private static final long PUBLISH = 256L;
    private static final long MANAGE_FIELDS = 512L;
    private static final long LOCK_PREFIX = 1024L;

    public RepositoryAccessEntity() {
    }

    /**
     * Both arguments must be non-null, because the setters read their ids immediately.
     */
    public RepositoryAccessEntity(UserEntity user, RepositoryEntity repository) {
        setUserEntity(user);
        setRepositoryEntity(repository);
    }

    public RepositoryAccessEntity(GroupEntity group, RepositoryEntity repository) {
        setGroupEntity(group);
        setRepositoryEntity(repository);
    }

    /**
     * Runs before insert and update. repositoryEntity must be set by then, while a missing user or
     * group becomes a null column.
     */
    @PrePersist
    @PreUpdate
    void updateIDs() {
        repositoryID = repositoryEntity.getId();
        userID = userEntity == null ? null : userEntity.getUserId();
        groupID = groupEntity == null ? null : groupEntity.getId();
    }

    public GroupEntity getGroupEntity() {
        return groupEntity;
    }

    public void setGroupEntity(GroupEntity group) {
        this.groupEntity = group;
    }

    public long getPrivilege() {
        return privilege;
    }

    public void setPrivilege(long privilege) {
        this.privilege = privilege;
    }

    public boolean isThrowOut() {
        return isFlag(THROW_OUT);
    }

    public boolean isSnaptshotLock() {
        return isFlag(SNAPSHOT_LOCK);
    }

    public boolean isLanguageEdit() {
        return isFlag(LANGUAGE_EDIT);
    }

    public boolean isSnapshotCreate() {
        return isFlag(SNAPSHOT_CREATE);
    }

    public boolean isManageUsers() {
        return isFlag(MANAGE_USERS);
    }

    public boolean isManageLayers() {
        return isFlag(MANAGE_LAYERS);
    }

    public boolean isManageLists() {
        return isFlag(MANAGE_LISTS);
    }

    /**
     * Inverted bit: a set EXPORT_DATA bit means export is off, so a fresh row with privilege 0
     * allows it. Publish and manage fields follow the same rule.
     */
    public boolean isExportData() {
        return !isFlag(EXPORT_DATA);
    }

    public boolean isPublish() {
        return !isFlag(PUBLISH);
    }

    public boolean isManageFields() {
        return !isFlag(MANAGE_FIELDS);
    }

    public boolean isLockPrefix() {
        return isFlag(LOCK_PREFIX);
    }

    public void setThrowOut(boolean enabled) {
        setFlag(THROW_OUT, enabled);
    }

    public void setSnaptshotLock(boolean enabled) {
        setFlag(SNAPSHOT_LOCK, enabled);
    }

    public void setLanguageEdit(boolean enabled) {
        setFlag(LANGUAGE_EDIT, enabled);
    }

    public void setSnapshotCreate(boolean enabled) {
        setFlag(SNAPSHOT_CREATE, enabled);
    }

    public void setManageUsers(boolean enabled) {
        setFlag(MANAGE_USERS, enabled);
    }

    public void setManageLayers(boolean enabled) {
        setFlag(MANAGE_LAYERS, enabled);
    }

    public void setManageLists(boolean enabled) {
        setFlag(MANAGE_LISTS, enabled);
    }

    /**
     * Stores the negation to match isExportData; for example, setExportData(false) on privilege 0
     * sets bit 128 and leaves privilege at 128.
     */
    public void setExportData(boolean enabled) {
        setFlag(EXPORT_DATA, !enabled);
    }

    public void setPublish(boolean enabled) {
        setFlag(PUBLISH, !enabled);
    }

    public void setManageFields(boolean enabled) {
        setFlag(MANAGE_FIELDS, !enabled);
    }

    public void setLockPrefix(boolean enabled) {
        setFlag(LOCK_PREFIX, enabled);
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public final void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
        this.repositoryID = repositoryEntity.getId();
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public final void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
        this.userID = userEntity.getUserId();
    }

    /**
     * OR sets the bit and AND with the complement clears it, leaving all other bits untouched.
     * Clearing flag 4 from privilege 5 gives 5 & ~4 = 1.
     */
    private void setFlag(long flag, boolean enabled) {
        if (enabled) {
            privilege |= flag;
        } else {
            privilege &= ~flag;
        }
    }

    /**
     * Masks and then compares with the flag, so a single-bit flag reads true only when that bit is
     * set; privilege 10 and flag 8 give 8, which is true.
     */
    private boolean isFlag(long flag) {
        return (privilege & flag) == flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RepositoryAccessEntity that = (RepositoryAccessEntity) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

}
