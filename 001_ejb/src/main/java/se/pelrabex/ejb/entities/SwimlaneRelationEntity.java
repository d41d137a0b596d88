/*
 * Persists one swimlane relation row: an object type, an edge type and a direction, attached to
 * one SwimlaneSettingsEntity through the fk_settings foreign key. The settings entity holds the
 * collection of these rows and cascades all operations to them, but this class is the owning side
 * of the link, so the foreign key is written from settingsEntity here. Equality is by value (the
 * three strings plus the settings entity), not by the generated id.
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
@Table(name="swimlane_relation")
public class SwimlaneRelationEntity implements Serializable{
    
    /**
     * The key comes from the shared id_gen table, in the row whose table_id is SWIMLANE_RELATION,
     * rather than from a database sequence; the other entities shown use their own rows of the
     * same table.
     */
    @Id
    @Column(name="id", nullable=false)
    @TableGenerator(name="SwimlaneRelation", 
                    table="id_gen", 
                    pkColumnName="table_id", 
                    valueColumnName="id", 
                    pkColumnValue="SWIMLANE_RELATION", 
                    initialValue=0)
    @GeneratedValue(generator="SwimlaneRelation")
    private long id;
    
    @Column(name="object_type", nullable=false)
    private String objectType;
    
    @Column(name="edge_type", nullable=false)
    private String edgeType;
    
    @Column(name="direction", nullable=false)
    private String direction;
    
    @JoinColumn(name="fk_settings", referencedColumnName="id", nullable=false)
    @ManyToOne(fetch=FetchType.LAZY)
    private SwimlaneSettingsEntity settingsEntity;
    
    /**
     * Maps fk_settings a second time as a plain number; insert and update are off, so only
     * settingsEntity writes the column and this field just mirrors the stored value without going
     * through the lazy association.
     */
    @Column(name="fk_settings", insertable=false, updatable=false)
    private Long settingsID;
    
    /**
     * The persistence provider uses this constructor when loading, then replaces these defaults
     * with the row's values; direction is left null, so it must be set before the row is inserted
     * because its column is declared not nullable.
     */
    public SwimlaneRelationEntity() {
        objectType = "PROCEDURE";
        edgeType = "RACI_RESPONSIBLE";
    }

    public SwimlaneRelationEntity(String objectType, String edgeType, 
                                  String direction) {
        this.objectType = objectType;
        this.edgeType = edgeType;
        this.direction = direction;
    }

    public SwimlaneRelationEntity(long id, String objectType, 
                                  String edgeType, String direction) {
        // Reuses the three-field constructor and then sets the id, for building an instance that
        // stands for an existing row.
        this(objectType, edgeType, direction);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getEdgeType() {
        return edgeType;
    }

    public void setEdgeType(String edgeType) {
        this.edgeType = edgeType;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public SwimlaneSettingsEntity getSettingsEntity() {
        return settingsEntity;
    }

    public void setSettingsEntity(SwimlaneSettingsEntity settingsEntity) {
        this.settingsEntity = settingsEntity;
    }

    /**
     * Two relations are equal when object type, edge type and direction match (null equals only
     * null) and their settings entities are the same instance or equal by
     * SwimlaneSettingsEntity.equals; the id is not compared, so two unsaved rows with the same
     * values count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SwimlaneRelationEntity other = (SwimlaneRelationEntity) obj;
        if ((this.objectType == null) ? 
            (other.objectType != null) : !this.objectType.equals(other.objectType)) {
            return false;
        }
        if ((this.edgeType == null) ? 
            (other.edgeType != null) : !this.edgeType.equals(other.edgeType)) {
            return false;
        }
        if ((this.direction == null) ? 
            (other.direction != null) : !this.direction.equals(other.direction)) {
            return false;
        }
        if (this.settingsEntity != other.settingsEntity && 
            (this.settingsEntity == null || 
             !this.settingsEntity.equals(other.settingsEntity))) {
            return false;
        }
        return true;
    }

    /**
     * direction is left out of the hash although equals compares it; the contract still holds,
     * because equal objects agree on every hashed field. Example: with all fields null the result
     * is 67*(67*(67*5)) = 1503815.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + (this.objectType != null ? this.objectType.hashCode() : 0);
        hash = 67 * hash + (this.edgeType != null ? this.edgeType.hashCode() : 0);
        hash = 67 * hash + (this.settingsEntity != null ? this.settingsEntity.hashCode() : 0);
        return hash;
    }
    
    
    
}
