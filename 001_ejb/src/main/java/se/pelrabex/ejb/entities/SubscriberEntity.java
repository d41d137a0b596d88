/*
 * Abstract base for subscribers, each identified by an id drawn from the SUBSCRIBER row of id_gen.
 * With table-per-class inheritance each concrete subclass has its own table, and the single
 * generator row keeps ids distinct across those tables. Subclasses supply the email, the first
 * name and the chart models. Equality and hashing combine the id with the email when the instance
 * is a UserSubscriberEntity or an EmailSubscriberEntity.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.TableGenerator;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class SubscriberEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "Subscriber", table = "id_gen",
            pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "SUBSCRIBER", initialValue = 0)
    @GeneratedValue(generator = "Subscriber")
    private long id;

    public SubscriberEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public abstract String getEmail();

    public abstract String getFirstName();

    public abstract Collection<ChartModelEntity> getModels();

    @Override
    public int hashCode() {
        int hash = 7;
        // id 1 gives 37 * 7 + 1 = 260 before any email is mixed in.
        hash = 37 * hash + (int) (this.id ^ (this.id >>> 32));
        if (this instanceof UserSubscriberEntity) {
            hash = 37 * hash + Objects.hashCode(((UserSubscriberEntity) this).getEmail());
        }
        if (this instanceof EmailSubscriberEntity) {
            hash = 37 * hash + Objects.hashCode(((EmailSubscriberEntity) this).getEmail());
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so instances of two different subclasses are never equal
        // even when they share an id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SubscriberEntity other = (SubscriberEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        // Once the ids are equal, the emails must also match. This instance's email must be
        // non-null here, because equals is called on it.
        if (this instanceof EmailSubscriberEntity && other instanceof EmailSubscriberEntity) {
            if (!((EmailSubscriberEntity) this).getEmail().equals(((EmailSubscriberEntity) other).getEmail())) {
                return false;
            }
        }
        if (this instanceof UserSubscriberEntity && other instanceof UserSubscriberEntity) {
            if (!((UserSubscriberEntity) this).getEmail().equals(((UserSubscriberEntity) other).getEmail())) {
                return false;
            }
        }

        return true;
    }

}
