/*
 * Maps a users row keyed by a string user id, with names, admin and disabled flags, a privilege
 * bit set, a last-seen time, group ids and a small avatar. Login state is not stored; the static
 * isLoggedIn derives it from a last-seen millisecond value and a ten-minute window. Privilege
 * checks mask the privilege integer with one bit per right. Equality and hashing use only the user
 * id, so two instances with the same id are equal whatever their other fields hold.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import se.pelrabex.ejb.EmptyString;

/**
 * A user of the server. The id is the user's uuid in the account service and the
 * global id the user's e-mail address.
 */
@Entity
@Table(name = "users")
public class UserEntity implements Serializable {

    /**
     * How long (ms) after it was last seen a user still counts as logged in.
     */
    private static final long LOGGED_IN_TIME = 10 * 60 * 1000;
    /**
     * Server privilege bits.
     */
    private static final int CREATE_REPOSITORY = 1;
    /**
     * Bit value 2, separate from CREATE_REPOSITORY's 1, so a privilege of 3 grants both rights.
     */
    private static final int IMPORT_DRAFTS = 2;

    @Id
    @Column(name = "user_id")
    private String userId;
    @Column(name = "first_name")
    private String firstName;
    @Column(name = "last_name")
    private String lastName;
    @Column(name = "administrator")
    private boolean administrator = false;
    /**
     * The bit set tested by canCreateRepository and canImportDrafts; 0 grants neither.
     */
    @Column(name = "privilege")
    private int privilege = 0;
    @Column(name = "disabled")
    private boolean disabled = false;
    /**
     * Epoch milliseconds, nullable; null makes isLoggedIn return false.
     */
    @Column(name = "last_seen")
    private Long lastSeen;
    @Column(name = "global_id")
    private String globalID;
    /**
     * Stored as a single string column; this class neither splits nor parses it.
     */
    @Column(name = "group_ids")
    private String groups;
    /**
     * A large-object text column that this class stores and returns unchanged.
     */
    @Lob
    @Column(name = "avatar")
    private String avatar24;
    /**
     * Inverse one-to-one owned by UserSubscriberEntity.user, so setting it here alone writes
     * nothing to the database.
     */
    @OneToOne(mappedBy = "user", fetch = FetchType.LAZY)
    private UserSubscriberEntity subscriber;
    @OneToMany(mappedBy = "userEntity", fetch = FetchType.LAZY)
    private Collection<RepositoryAccessEntity> repositories = new ArrayList<RepositoryAccessEntity>();

    public UserEntity() {
    }

    public UserEntity(String userId, String firstName, String lastName, boolean administrator, boolean disabled) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.administrator = administrator;
        this.disabled = disabled;
    }

    public static boolean isLoggedIn(Long lastSeen) {
        // Returns true while lastSeen plus 600000 ms is still in the future. For example, a
        // lastSeen from one minute ago gives true, and one from eleven minutes ago gives false.
        return lastSeen != null && lastSeen + LOGGED_IN_TIME > System.currentTimeMillis();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the same value as getUserId.
     */
    public String getUsername() {
        return userId;
    }

    public String getFirstName() {
        return EmptyString.value(firstName);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return EmptyString.value(lastName);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    public int getPrivilege() {
        return privilege;
    }

    public void setPrivilege(int privilege) {
        this.privilege = privilege;
    }

    public boolean canCreateRepository() {
        // Tests bit 1: a privilege of 1 or 3 gives true, and 2 gives false.
        return (privilege & CREATE_REPOSITORY) != 0;
    }

    public boolean canImportDrafts() {
        // Tests bit 2: a privilege of 2 or 3 gives true, and 1 gives false.
        return (privilege & IMPORT_DRAFTS) != 0;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getGlobalID() {
        return globalID;
    }

    public void setGlobalID(String globalID) {
        this.globalID = globalID;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getAvatar24() {
        return avatar24;
    }

    public void setAvatar24(String avatar24) {
        this.avatar24 = avatar24;
    }

    public UserSubscriberEntity getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(UserSubscriberEntity subscriber) {
        this.subscriber = subscriber;
    }

    public Collection<RepositoryAccessEntity> getRepositories() {
        return repositories;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserEntity other = (UserEntity) obj;
        // Two users with null ids are equal to each other, and a null id never equals a non-null
        // one.
        return (this.userId == null) ? (other.userId == null) : this.userId.equals(other.userId);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Depends only on userId, matching equals; a null id hashes to 7 * 59 = 413.
        hash = 59 * hash + (this.userId != null ? this.userId.hashCode() : 0);
        return hash;
    }
}
