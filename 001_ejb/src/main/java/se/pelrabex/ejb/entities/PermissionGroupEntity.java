/*
 * A JPA entity for the "permission_group" table, granting a group a permissions integer on a
 * repository. Both foreign-key columns are mapped twice: once as writable long fields, and once as
 * lazy GroupEntity and RepositoryEntity references that are not insertable or updatable. The
 * entity setters and the pre-persist/pre-update callback copy each related entity's id into its
 * long field, so the written columns follow the references.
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
@Table(name = "permission_group")
public class PermissionGroupEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "PermissionGroup",
    table = "id_gen",
    pkColumnName = "table_id",
    valueColumnName = "id",
    pkColumnValue = "PERMISSION_GROUP",
    initialValue = 0)
    @GeneratedValue(generator = "PermissionGroup")
    private long id;

    /**
     * The column written for the repository link; repositoryEntity below reads the same column.
     */
    @Column(name = "fk_repository")
    private long repositoryID;

    @Column(name = "fk_group")
    private long groupID;

    /**
     * insertable and updatable are false, so only groupID writes fk_group and the two mappings do
     * not compete for the column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group", insertable = false, updatable = false)
    private GroupEntity groupEntity;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repositoryEntity;
    @Column(name = "permissions")
    private int permissions = 31;

    public PermissionGroupEntity() {
    }

    /**
     * Neither argument may be null, because both setters read getId() at once.
     */
    public PermissionGroupEntity(GroupEntity group, RepositoryEntity repository) {
        setGroupEntity(group);
        setRepositoryEntity(repository);
    }

    /**
     * Runs before every insert and update, copying the related entities' current ids. This picks
     * up ids assigned after construction, and it throws NullPointerException if either reference
     * is null.
     */
    @PrePersist
    @PreUpdate
    void updateIDs() {
        repositoryID = repositoryEntity.getId();
        groupID = groupEntity.getId();
    }

    public GroupEntity getGroupEntity() {
        return groupEntity;
    }

    public void setGroupEntity(GroupEntity group) {
        this.groupEntity = group;
        groupID = group.getId();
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

    /**
     * Declared final because the constructor calls it, so a subclass cannot override it.
     */
    public final void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
        repositoryID = repositoryEntity.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PermissionGroupEntity that = (PermissionGroupEntity) o;
        // Identity is the generated id alone, so unsaved instances (id 0) all compare equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
