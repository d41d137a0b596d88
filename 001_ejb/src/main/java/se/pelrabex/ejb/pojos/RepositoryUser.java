/*
 * Carries one user's access to one repository as JSON with hyphenated property names. Jackson can
 * fill it through the no-argument constructor and setters. It can also be built from a
 * RepositoryAccessEntity, which copies the user, the repository and each privilege flag into the
 * nested Privileges object. Privileges keeps every flag as a nullable Boolean and returns it as an
 * Optional, so callers can tell an absent flag from false.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import se.pelrabex.ejb.entities.RepositoryAccessEntity;

/**
 * Null fields are left out of the JSON, so an instance with nothing set is written without the
 * user-id, repository-id and privileges keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RepositoryUser implements Serializable {

    @JsonProperty(value = "user-id") private String userId;
    @JsonProperty(value = "repository-id") private Long repositoryId;
    @JsonProperty(value = "privileges") private Privileges privileges;

    /**
     * Leaves every field null; Jackson needs this constructor to deserialize.
     */
    public RepositoryUser() {
    }

    /**
     * A null user entity fails with NullPointerException here, before any field is assigned.
     */
    public RepositoryUser(RepositoryAccessEntity accessEntity) {
        Objects.requireNonNull(accessEntity.getUserEntity());
        this.userId = accessEntity.getUserEntity().getUserId();
        this.repositoryId = accessEntity.getRepositoryEntity().getId();

        // Each instance gets its own Privileges object, so two users never share flags.
        this.privileges = new Privileges();
        this.privileges.throwOut = accessEntity.isThrowOut();
        this.privileges.snapshotLock = accessEntity.isSnaptshotLock();
        this.privileges.languageEdit = accessEntity.isLanguageEdit();
        this.privileges.snapshotCreate = accessEntity.isSnapshotCreate();
        this.privileges.manageUsers = accessEntity.isManageUsers();
        this.privileges.manageLayers = accessEntity.isManageLayers();
        this.privileges.manageLists = accessEntity.isManageLists();
        this.privileges.exportData = accessEntity.isExportData();
        this.privileges.publish = accessEntity.isPublish();
        this.privileges.manageFields = accessEntity.isManageFields();
        this.privileges.lockPrefix = accessEntity.isLockPrefix();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Unboxes the stored Long, so this throws NullPointerException while repositoryId is unset, as
     * it is after the no-argument constructor.
     */
    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Privileges getPrivileges() {
        return privileges;
    }

    public void setPrivileges(Privileges privileges) {
        this.privileges = privileges;
    }

    /**
     * A null flag means the privilege was not stated; the getters return it as an empty Optional
     * instead of false.
     */
    public static class Privileges {
        @JsonProperty(value = "throw-out") Boolean throwOut;
        @JsonProperty(value = "snapshot-lock") Boolean snapshotLock;
        @JsonProperty(value = "language-edit") Boolean languageEdit;
        @JsonProperty(value = "snapshot-create") Boolean snapshotCreate;
        @JsonProperty(value = "manage-users") Boolean manageUsers;
        @JsonProperty(value = "manage-layers") Boolean manageLayers;
        @JsonProperty(value = "manage-lists") Boolean manageLists;
        @JsonProperty(value = "export-data") Boolean exportData;
        @JsonProperty(value = "publish") Boolean publish;
        @JsonProperty(value = "manage-fields") Boolean manageFields;
        @JsonProperty(value = "lock-prefix") Boolean lockPrefix;

        public Optional<Boolean> isThrowOut() {
            return Optional.ofNullable(throwOut);
        }

        public Optional<Boolean> isSnapshotLock() {
            return Optional.ofNullable(snapshotLock);
        }

        public Optional<Boolean> isLanguageEdit() {
            return Optional.ofNullable(languageEdit);
        }

        public Optional<Boolean> isSnapshotCreate() {
            return Optional.ofNullable(snapshotCreate);
        }

        public Optional<Boolean> isManageUsers() {
            return Optional.ofNullable(manageUsers);
        }

        public Optional<Boolean> isManageLayers() {
            return Optional.ofNullable(manageLayers);
        }

        public Optional<Boolean> isManageLists() {
            return Optional.ofNullable(manageLists);
        }

        public Optional<Boolean> isExportData() {
            return Optional.ofNullable(exportData);
        }

        public Optional<Boolean> isPublish() {
            return Optional.ofNullable(publish);
        }

        public Optional<Boolean> isManageFields() {
            return Optional.ofNullable(manageFields);
        }

        public Optional<Boolean> isLockPrefix() {
            return Optional.ofNullable(lockPrefix);
        }
    }

}
