/*
 * A JPA entity for a subscriber identified by e-mail address, with optional first and last names.
 * It adds inverse links to the chart models and group subscribers that list it. Both collections
 * are mappedBy, so only changes made on the owning sides (emailSubscribers and
 * emailSubscriberMembers) are written to the join tables.
 */
package se.pelrabex.ejb.entities;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "email_subscriber")
public class EmailSubscriberEntity extends SubscriberEntity {

	/**
	 * The column is unique, so two e-mail subscribers cannot share an address.
	 */
	@Column(name = "e_mail", unique = true)
	private String email;

	@Column(name = "first_name")
	private String firstName = null;

	@Column(name = "last_name")
	private String lastName = null;

	@ManyToMany(mappedBy = "emailSubscribers")
	private Collection<ChartModelEntity> models = new ArrayList<ChartModelEntity>();

	@ManyToMany(mappedBy = "emailSubscriberMembers")
	private Collection<GroupSubscriberEntity> groups = new ArrayList<GroupSubscriberEntity>();

	public EmailSubscriberEntity() {
	}

	public EmailSubscriberEntity(String email, String firstName, String lastName) {
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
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

	/**
	 * This always throws, because an e-mail subscriber carries no user. Callers must branch on the
	 * subscriber type before assigning one.
	 */
	public void setUser(UserEntity user) {
		throw new IllegalStateException("Cannot set user for email subscriber");
	}

	@Override
	public Collection<ChartModelEntity> getModels() {
		return models;
	}

	public void setModels(Collection<ChartModelEntity> models) {
		this.models = models;
	}

	public Collection<GroupSubscriberEntity> getGroups() {
		return groups;
	}

	public void setGroups(Collection<GroupSubscriberEntity> groups) {
		this.groups = groups;
	}
}
