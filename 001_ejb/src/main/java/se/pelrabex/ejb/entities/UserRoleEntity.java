/*
 * Persists a named role of a repository in the roles table, holding a privilege value and the
 * users assigned through the user_roles join table. Each instance gets a random UUID at
 * construction. Because mapping is on fields, a loaded row overwrites that UUID. equals and
 * hashCode combine the generated id with the UUID.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name="roles")
public class UserRoleEntity implements Serializable {
	
	/**
	 * Ids come from the ROLES row of the id_gen table, so id stays 0 until the entity is
	 * persisted.
	 */
	@Id @Column(name="id")
	@TableGenerator(name="Role", table="id_gen", pkColumnName="table_id", 
	valueColumnName="id", pkColumnValue="ROLES", initialValue=0)
	@GeneratedValue(generator="Role")
	private long id;
	
	@Column(name="uuid")
	private String uuid;
	
	@Column(name="role_name")
	private String name = "";
	
	@Column(name="privilege")
	private long privilege;
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="fk_repository")
	private RepositoryEntity repository;
	
	/**
	 * Read-only copy of the fk_repository column; the two-argument constructor and loading fill
	 * it, and setRepository does not.
	 */
	@Column(name="fk_repository",insertable = false,updatable = false)
	private Long repositoryID;
	
	/**
	 * Persisting a role also persists new users in this collection; fk_roles points at this role
	 * and fk_user at each user.
	 */
	@ManyToMany(cascade=CascadeType.PERSIST)
	@JoinTable(name="user_roles",joinColumns=@JoinColumn(name="fk_roles"),
	inverseJoinColumns=@JoinColumn(name="fk_user"))
	private Collection<UserEntity> users = new ArrayList<>();

	public UserRoleEntity() {
		uuid = UUID.randomUUID().toString();
	}

	public UserRoleEntity(RepositoryEntity repository,String roleName) {
		uuid = UUID.randomUUID().toString();
		this.repository = repository;
		repositoryID = repository.getId();
		this.name = roleName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return EmptyString.value(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPrivilege() {
		return privilege;
	}

	public void setPrivilege(long privilege) {
		this.privilege = privilege;
	}

	public RepositoryEntity getRepository() {
		return repository;
	}

	public void setRepository(RepositoryEntity repository) {
		this.repository = repository;
	}

	public Collection<UserEntity> getUsers() {
		return users;
	}

	public void setUsers(Collection<UserEntity> users) {
		this.users = users;
	}

	public String getUuid() {
		return EmptyString.value(uuid);
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Compares the generated id and the UUID, so two unsaved roles still differ by their random
	 * UUIDs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;

		final UserRoleEntity other = (UserRoleEntity) obj;

		if (this.id != other.id)
			return false;
		
		if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid))
			return false;
		
		return true;
	}

	/**
	 * With id 0 and a null uuid the result is 61*(61*3) = 11163.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 61 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 61 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}
	
}
