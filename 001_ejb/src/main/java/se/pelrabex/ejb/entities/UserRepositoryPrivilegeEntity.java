/*
 * Maps one row of repository_users, the grant of a user to a repository, keyed by the repository
 * id and username pair in UserPrivilegePK. The id fields and the two lazy relations share the
 * fk_repository and fk_user columns, and only the id fields write them. Constructors, the relation
 * setters and the pre-persist/pre-update hook copy the ids from the related entities. Capabilities
 * are bits in privilege, read and written through isFlag and setFlag. Three of them are stored
 * inverted, so a set bit denies that capability.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@IdClass(UserPrivilegePK.class)
@Entity
@Table(name="repository_users")
public class UserRepositoryPrivilegeEntity implements Serializable {
	
	@Id
	@Column(name="fk_repository")
	private long repositoryID;
	
	@Id
	@Column(name="fk_user")
	private String userID;
	
	/**
	 * Not insertable or updatable because userID already writes fk_user; this field is only for
	 * navigation.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="fk_user",insertable=false,updatable=false)
	private UserEntity userEntity;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="fk_repository",insertable=false,updatable=false)
	private RepositoryEntity repositoryEntity;
	
	/**
	 * Bit set of capabilities. With the default 0, every plain flag reads false while
	 * isExportData, isPublish and isManageFields read true, because those three bits mean denial.
	 */
	@Column(name="privilege")
	private long privilege = 0;
	
	@Column(name="permissions")
	private int permissions = 31;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="fk_group")
	private GroupEntity group;
	
	/**
	 * Single-bit masks, each a distinct power of two, so they combine in privilege without
	 * overlap.
	 */
	private static final long THROW_OUT = 1;
	private static final long SNAPSHOT_LOCK = 2;
	private static final long LANGUAGE_EDIT = 4;
	private static final long SNAPSHOT_CREATE = 8;
	private static final long MANAGE_USERS = 16;
	private static final long MANAGE_LAYERS = 32;
	private static final long MANAGE_LISTS = 64;
	private static final long EXPORT_DATA = 128;
	private static final long PUBLISH = 256;
	private static final long MANAGE_FIELDS = 512;
	private static final long LOCK_PREFIX = 1024;

	public UserRepositoryPrivilegeEntity() {
						
	}
	
	public UserRepositoryPrivilegeEntity(UserEntity user, RepositoryEntity repository) {
		this.setUserEntity(user);
		this.setRepositoryEntity(repository);
	}
	
	/**
	 * Runs before insert and update to refresh the key columns from the related entities, so both
	 * relations must be non-null by then.
	 */
	@PrePersist
	@PreUpdate
	void updateIDs() {
		this.repositoryID = this.repositoryEntity.getId();
		this.userID = this.userEntity.getUsername();
	}

	public GroupEntity getGroup() {
		return group;
	}

	public void setGroup(GroupEntity group) {
		this.group = group;
	}

	public int getPermissions() {
		return permissions;
	}

	public void setPermissions(int permissions) {
		this.permissions = permissions;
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
	 * Inverted: a set EXPORT_DATA bit means export is not allowed.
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
		setFlag(THROW_OUT,enabled);
	}

	public void setSnaptshotLock(boolean enabled) {
		setFlag(SNAPSHOT_LOCK,enabled);
	}

	public void setLanguageEdit(boolean enabled) {
		setFlag(LANGUAGE_EDIT,enabled);
	}

	public void setSnapshotCreate(boolean enabled) {
		setFlag(SNAPSHOT_CREATE,enabled);
	}

	public void setManageUsers(boolean enabled) {
		setFlag(MANAGE_USERS,enabled);
	}

	public void setManageLayers(boolean enabled) {
		setFlag(MANAGE_LAYERS,enabled);
	}

	public void setManageLists(boolean enabled) {
		setFlag(MANAGE_LISTS,enabled);
	}

	/**
	 * Stores the negation, so setExportData(false) on privilege 0 sets bit 128 and leaves
	 * privilege at 128.
	 */
	public void setExportData(boolean enabled) {
		setFlag(EXPORT_DATA,!enabled);
	}

	public void setPublish(boolean enabled) {
		setFlag(PUBLISH,!enabled);
	}

	public void setManageFields(boolean enabled) {
		setFlag(MANAGE_FIELDS, !enabled);
	}

	public void setLockPrefix(boolean enabled) {
		setFlag(LOCK_PREFIX,enabled);
	}

	public long getRepositoryID() {
		return repositoryID;
	}

	public RepositoryEntity getRepositoryEntity() {
		return repositoryEntity;
	}

	/**
	 * Declared final and called from the constructor; it keeps repositoryID in step with the
	 * entity, so the key is filled before any persist.
	 */
	public final void setRepositoryEntity(RepositoryEntity repositoryEntity) {
		this.repositoryEntity = repositoryEntity;
		this.repositoryID = repositoryEntity.getId();
	}

	public UserEntity getUserEntity() {
		return userEntity;
	}

	public final void setUserEntity(UserEntity userEntity) {
		this.userEntity = userEntity;
		this.userID = userEntity.getUsername();
	}

	/**
	 * Ors the mask in to grant and ands with its complement to clear; e.g. privilege 3 with
	 * THROW_OUT cleared becomes 2.
	 */
	private void setFlag(long flag,boolean enabled) {
		if(enabled)
			privilege |= flag;
		else
			privilege &= ~flag;
	}

	/**
	 * Compares the masked value with the whole mask; for these single-bit masks that is the same
	 * as testing the bit for nonzero.
	 */
	private boolean isFlag(long flag) {
		return (privilege & flag) == flag;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		final UserRepositoryPrivilegeEntity other = (UserRepositoryPrivilegeEntity) obj;
		if (this.repositoryID != other.repositoryID)
			return false;
		if ((this.userID == null) ? (other.userID != null) : !this.userID.equals(other.userID))
			return false;
		return true;
	}

	/**
	 * Hashes the same two fields that equals compares; e.g. repositoryID 5 and a null userID give
	 * 97*7+5 = 684, then 97*684 = 66348.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 97 * hash + (int) (this.repositoryID ^ (this.repositoryID >>> 32));
		hash = 97 * hash + (this.userID != null ? this.userID.hashCode() : 0);
		return hash;
	}

}
