/*
 * JSON view of a user: it copies the listed fields out of a UserEntity and exposes them read only.
 * Keys are hyphenated through @JsonProperty on the fields, and null fields are left out of the
 * output. The two flags are returned wrapped in Optional so callers have to deal with the unset
 * case.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import se.pelrabex.ejb.entities.UserEntity;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class User implements Serializable {

    @JsonProperty(value = "user-id") private String userId;
    @JsonProperty(value = "first-name") private String firstName;
    @JsonProperty(value = "last-name") private String lastName;
    @JsonProperty(value = "global-id") private String globalId;
    @JsonProperty(value = "administrator") private Boolean administrator;
    @JsonProperty(value = "disabled") private Boolean disabled;
    /**
     * A single string, copied from the entity as is.
     */
    @JsonProperty(value = "groups") private String groups;
    @JsonProperty(value = "privilege") private Integer privilege;

    /**
     * Needed for JSON deserialization; every field stays null, so an empty instance serializes as
     * an empty object.
     */
    public User() {
    }

    /**
     * Copies fields one to one, so any null entity value is simply left out of the JSON.
     */
    public User(UserEntity userEntity) {
        this.userId = userEntity.getUserId();
        this.firstName = userEntity.getFirstName();
        this.lastName = userEntity.getLastName();
        this.globalId = userEntity.getGlobalID();
        this.administrator = userEntity.isAdministrator();
        this.disabled = userEntity.isDisabled();
        this.groups = userEntity.getGroups();
        this.privilege = userEntity.getPrivilege();
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGlobalId() {
        return globalId;
    }

    /**
     * Wraps the nullable Boolean: empty when unset, rather than returning null or defaulting to
     * false.
     */
    public Optional<Boolean> isAdministrator() {
        return Optional.ofNullable(administrator);
    }

    public Optional<Boolean> isDisabled() {
        return Optional.ofNullable(disabled);
    }

    public String getGroups() {
        return groups;
    }

    public Integer getPrivilege() {
        return privilege;
    }

}
