/*
 * Maps one row of customer_group: a uuid and a name, together with a generated id. The uuid is set
 * only through setUuid.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * A user group of the account service, known here by its uuid.
 */
@Entity
@Table(name = "customer_group")
public class GroupEntity implements Serializable {

    /**
     * Ids come from the id_gen row whose table_id is CUSTOMER_GROUP; getId returns 0 before one is
     * assigned.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Group", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "CUSTOMER_GROUP", initialValue = 0)
    @GeneratedValue(generator = "Group")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    /**
     * The name is stored in the column title, not in a column called name.
     */
    @Column(name = "title")
    private String name;

    public GroupEntity() {
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
