/*
 * Composite key for repository privilege rows, pairing a repository id with a username. JPA
 * matches its field names and types to the entity's @Id fields, and equals and hashCode combine
 * both parts.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

public class UserPrivilegePK implements Serializable {

	private long repositoryID;
	private String userID;

	public UserPrivilegePK() {
		
	}
	
	public UserPrivilegePK(String user,Long repository) {
		this.userID = user;
		this.repositoryID = repository;
	}
	
	public Long getRepository() {
		return repositoryID;
	}

	public String getUser() {
		return userID;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UserPrivilegePK) {
			UserPrivilegePK other = (UserPrivilegePK)obj;
			return other.repositoryID == this.repositoryID && other.userID.equals(this.userID);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 23 * userID.hashCode() + 7 * Long.valueOf(repositoryID).hashCode();
	}
	
}
