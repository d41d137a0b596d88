/*
 * Persists a subscriber that stands for an existing UserEntity, extending SubscriberEntity. Name
 * and email are not stored here but read through the lazily loaded user, so their setters throw
 * IllegalStateException instead of storing anything. The subscriber belongs to chart models and
 * group subscribers through inverse many-to-many collections owned by those entities.
 */
package se.pelrabex.ejb.entities;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "user_subscriber")
public class UserSubscriberEntity extends SubscriberEntity {

	public UserSubscriberEntity() {
            // Needed by the JPA API when retrieving
	}

	/**
	 * The user must be non-null, since its user id is read at once to fill userId.
	 */
	public UserSubscriberEntity(UserEntity user) {
            this.user = user;
            this.userId = user.getUserId();
	}

	@OneToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="fk_user")
	private UserEntity user;
	
	/**
	 * Read-only mirror of fk_user, set by the constructor and setUser so it matches the user
	 * before any flush; the column itself is written only through user.
	 */
	@Column(name="fk_user", insertable=false, updatable=false)
	private String userId;
	
	/**
	 * Both collections are inverse sides, owned by ChartModelEntity.userSubscribers and
	 * GroupSubscriberEntity.userSubscriberMembers, so membership changes must be made on those
	 * entities to be stored.
	 */
	@ManyToMany(mappedBy="userSubscribers")
	private Collection<ChartModelEntity> models 
                = new ArrayList<ChartModelEntity>();
	
	@ManyToMany(mappedBy="userSubscriberMembers")
	private Collection<GroupSubscriberEntity> groups
                = new ArrayList<GroupSubscriberEntity>();

        public void setEmail(String email) {
            throw new IllegalStateException("Cannot set email for subscriber "
                    + "that is user");
        }

	@Override
	public String getEmail() {
            // The user's global ID serves as the email; a missing user, a null ID or an empty one
            // all yield null rather than an empty string.
            if (user == null || user.getGlobalID() == null || 
                    user.getGlobalID().isEmpty()) {
                return null;
            }
            
            return user.getGlobalID();
	}

	@Override
	public String getFirstName() {
            if (user != null) {
                return user.getFirstName();
            }
            return null;
	}
        
        
        
        public void setFirstName(String firstName) {
            throw new IllegalStateException("Cannot set first name for "
                    + "subscriber that is user");
        }   

    public String getLastName() {
        if (user != null) {
            return user.getLastName();
        }
        return null;
    }

    public void setLastName(String lastName) {
        throw new IllegalStateException("Cannot set last name for subscriber"
                + " that is user");
    }

			
	public UserEntity getUser() {
		return user;
	}

	/**
	 * Keeps userId in step with user; a null argument throws NullPointerException from the
	 * getUserId call.
	 */
	public void setUser(UserEntity user) {
            this.user = user;
            this.userId = user.getUserId();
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
