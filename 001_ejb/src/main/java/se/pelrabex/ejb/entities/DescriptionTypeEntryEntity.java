/*
 * Maps a row of description_type_entry, one object-type entry belonging to a description type,
 * with a list position and a hidden marker. Its descriptionTypeEntity field is the owning side of
 * the entries collection in DescriptionTypeEntity, so this field alone writes fk_type. Identity
 * rests on the generated id only.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "description_type_entry")
public class DescriptionTypeEntryEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "DescriptionTypeEntry", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DESCRIPTION_TYPE_ENTRY", initialValue = 0)
    @GeneratedValue(generator = "DescriptionTypeEntry")
    private long id;
    @Column(name = "object_type")
    private String objectType;
    /**
     * Starts at -1 and changes only through setPosition.
     */
    @Column(name = "list_pos")
    private int position = -1;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_type")
    private DescriptionTypeEntity descriptionTypeEntity;
    @Column(name = "fk_type", insertable = false, updatable = false)
    private Long descriptionTypeID;
    @Column(name = "hidden")
    private String hidden = "";

    public DescriptionTypeEntryEntity() {
    }

    /**
     * Sets only this side of the link; the description type's in-memory entries collection is not
     * updated here.
     */
    public DescriptionTypeEntryEntity(String objectType, DescriptionTypeEntity descriptionType) {
        this.objectType = objectType;
        this.descriptionTypeEntity = descriptionType;
    }

    public DescriptionTypeEntity getDescriptionTypeEntity() {
        return this.descriptionTypeEntity;
    }

    public void setDescriptionTypeEntity(DescriptionTypeEntity descriptionTypeEntity) {
        this.descriptionTypeEntity = descriptionTypeEntity;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getHidden() {
        // A null, whether stored through setHidden(null) or read from the column, comes back as an
        // empty string, so callers never receive null.
        return hidden == null ? "" : hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final DescriptionTypeEntryEntity other = (DescriptionTypeEntryEntity) obj;
        // Only the id is compared, so any two entries not yet given an id (both 0) count as equal.
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // For id 0 the hash is 79*7+0 = 553.
        hash = 79 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }
}
