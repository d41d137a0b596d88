/*
 * Holds repository data in the shape Jackson reads and writes as JSON, with hyphenated property
 * names. It is filled either from request JSON through the no-argument constructor and setters, or
 * from a RepositoryEntity through the copying constructor. That constructor flattens related
 * entities into plain values: languages into Language objects, snapshots into their ids, and
 * access entries into user ids and group uuids. Some fields are only ever filled from JSON or
 * setters.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;

/**
 * NON_NULL leaves null fields out of the output; the primitive id is always written, as 0 when
 * unset.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Repository implements Serializable {

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("owner")
    private String owner;

    /**
     * The entity constructor never sets repositoryConfiguration, created, lastModifiedDate or
     * lockId, so they stay null, and are left out of the JSON, unless a setter fills them.
     */
    @JsonProperty("repository-configuration")
    private String repositoryConfiguration;

    @JsonProperty("created")
    private String created;

    @JsonProperty("last-modified-date")
    private String lastModifiedDate;

    @JsonProperty("lock-id")
    private Integer lockId;

    /**
     * Boxed so it can be absent; objects built from request JSON may return null from isTemplate.
     */
    @JsonProperty("template")
    private Boolean template;

    @JsonProperty("languages")
    private List<Language> languages;

    @JsonProperty("snapshot-ids")
    private List<Long> snapshotIds;

    @JsonProperty("users")
    private List<String> users;

    @JsonProperty("groups")
    private List<String> groups;

    /**
     * Kept as Long so an absent reference stays null and is omitted from output.
     */
    @JsonProperty("color-scheme-id")
    private Long colorSchemeId;

    @JsonProperty("directory-id")
    private Long directoryId;

    @JsonProperty("template-id")
    private Long templateId;

    /**
     * Used when reading request JSON; every field starts null except id, which starts at 0.
     */
    public Repository() {
    }

    /**
     * Scalar fields are copied directly, and owner becomes the owner's user id. The entity, its
     * owner and each collection it returns are dereferenced without a check, so none may be null.
     */
    public Repository(final RepositoryEntity repositoryEntity) {
        this.id = repositoryEntity.getId();
        this.name = repositoryEntity.getName();
        this.uuid = repositoryEntity.getUuid();
        this.owner = repositoryEntity.getOwner().getUserId();
        this.colorSchemeId = repositoryEntity.getColorSchemeID();
        this.directoryId = repositoryEntity.getDirectoryID();
        this.template = repositoryEntity.isTemplate();
        this.colorSchemeId = repositoryEntity.getColorSchemeID();
        this.directoryId = repositoryEntity.getDirectoryID();

        // Each language entity becomes a new Language. Its stored locale is passed to
        // FlagLocale.valueOf, and the resulting ISO code is stored in its place.
        this.languages = repositoryEntity.getLanguages().stream().map(lang -> {
            final Language l = new Language();
            l.setId(lang.getId());
            l.setUuid(lang.getUuid());
            l.setName(lang.getName());
            l.setLocale(FlagLocale.valueOf(lang.getLocale()).getISOCode());
            // The flag is set only for default languages; for the others the setter is not called,
            // and the Language keeps its initial value.
            if (lang.isDefaultLanguage()) {
                l.setDefaultLanguage(lang.isDefaultLanguage());
            }
            return l;
        }).collect(Collectors.toList());

        // Only snapshot ids are kept, in the order the entity's collection yields them.
        this.snapshotIds = repositoryEntity.getSnapshots().stream().map(SnapshotEntity::getId).collect(Collectors.toList());

        // Users and groups both come from the same access collection. An entry with a user entity
        // contributes its user id, and one with a group entity contributes the group's uuid. An
        // entry holding both appears in both lists, and one holding neither appears in neither.
        this.users = repositoryEntity.getUsers().stream()
                                     .filter(access -> access.getUserEntity() != null)
                                     .map(access -> access.getUserEntity().getUserId()).collect(Collectors.toList());

        this.groups = repositoryEntity.getUsers().stream()
                                      .filter(access -> access.getGroupEntity() != null)
                                      .map(access -> access.getGroupEntity().getUuid()).collect(Collectors.toList());
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(final String owner) {
        this.owner = owner;
    }

    public String getRepositoryConfiguration() {
        return repositoryConfiguration;
    }

    public void setRepositoryConfiguration(final String repositoryConfiguration) {
        this.repositoryConfiguration = repositoryConfiguration;
    }

    public Long getColorSchemeId() {
        return colorSchemeId;
    }

    public void setColorSchemeId(final Long colorSchemeId) {
        this.colorSchemeId = colorSchemeId;
    }

    public Long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(final Long directoryId) {
        this.directoryId = directoryId;
    }

    public Boolean isTemplate() {
        return template;
    }

    public void setTemplate(final Boolean template) {
        this.template = template;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(final List<Language> languages) {
        this.languages = languages;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(final String created) {
        this.created = created;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(final String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Integer getLockId() {
        return lockId;
    }

    public void setLockId(final Integer lockId) {
        this.lockId = lockId;
    }

    public List<Long> getSnapshotIds() {
        return snapshotIds;
    }

    public void setSnapshotIds(final List<Long> snapshotIds) {
        this.snapshotIds = snapshotIds;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(final List<String> users) {
        this.users = users;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(final List<String> groups) {
        this.groups = groups;
    }

    /**
     * Null unless set here or by JSON, since the entity constructor never assigns it.
     */
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(final Long templateId) {
        this.templateId = templateId;
    }
}
