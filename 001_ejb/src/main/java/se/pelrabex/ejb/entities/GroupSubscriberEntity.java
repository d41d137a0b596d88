/*
 * Represents a named group as a subscriber, reporting its uuid as the email and its group name as
 * the first name through the inherited accessors. Members live in two sets mapped onto the same
 * join table with different member columns, one for email subscribers and one for user
 * subscribers. getMembers merges the two sets, and setMembers splits a collection back into them
 * by runtime type.
 */
package se.pelrabex.ejb.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "group_subscriber")
public class GroupSubscriberEntity extends SubscriberEntity
{

	@Column(name = "group_name")
	private String groupName = null;
	@Column(name = "uuid")
	private String uuid = null;
	/**
	 * Inverse side owned by ChartModelEntity.groupSubscribers, so changes made only here are not
	 * written.
	 */
	@ManyToMany(mappedBy = "groupSubscribers")
	private Collection<ChartModelEntity> models = new ArrayList<ChartModelEntity>();
	@ManyToMany
	@JoinTable(name = "group_subscriber_member",
		joinColumns = @JoinColumn(name = "fk_group"),
		inverseJoinColumns = @JoinColumn(name = "fk_email_subscriber_member")
	)
	private Set<EmailSubscriberEntity> emailSubscriberMembers = new HashSet<EmailSubscriberEntity>();
	@ManyToMany
	@JoinTable(name = "group_subscriber_member",
		joinColumns = @JoinColumn(name = "fk_group"),
		inverseJoinColumns = @JoinColumn(name = "fk_user_subscriber_member")
	)
	private Set<UserSubscriberEntity> userSubscriberMembers = new HashSet<UserSubscriberEntity>();

	public GroupSubscriberEntity()
	{
		super();
	}

	public GroupSubscriberEntity(String groupName, String uuid)
	{
		this.groupName = groupName;
		this.uuid = uuid;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	@Override
	public String getEmail()
	{
		return getUuid();
	}

	@Override
	public String getFirstName()
	{
		return getGroupName();
	}

	@Override
	public Collection<ChartModelEntity> getModels()
	{
		return models;
	}

	public void setModels(Collection<ChartModelEntity> models)
	{
		this.models = models;
	}

	/**
	 * Builds a new set on each call, so adding to or removing from the result leaves the
	 * membership unchanged; setMembers is the way to change it.
	 */
	public Collection<SubscriberEntity> getMembers()
	{
		Set<SubscriberEntity> members = new HashSet<>();
		members.addAll(emailSubscriberMembers);
		members.addAll(userSubscriberMembers);
		return members;
	}

	public void setMembers(Collection<SubscriberEntity> members)
	{
		// Both sets are cleared before the input is read, so the call replaces membership, and a
		// null argument throws after the clearing; an element of neither member type is dropped.
		this.emailSubscriberMembers.clear();
		this.userSubscriberMembers.clear();
		members.forEach((subscriberEntity) ->
		{
			if (subscriberEntity instanceof EmailSubscriberEntity)
			{
				this.emailSubscriberMembers.add((EmailSubscriberEntity) subscriberEntity);
			}
			if (subscriberEntity instanceof UserSubscriberEntity)
			{
				this.userSubscriberMembers.add((UserSubscriberEntity) subscriberEntity);
			}
		});
	}
}
