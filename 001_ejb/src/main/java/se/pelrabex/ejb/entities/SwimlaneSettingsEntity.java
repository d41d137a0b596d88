/*
 * Persists the swimlane settings for one object type of one SwimlaneModelEntity, joined through
 * fk_model to the model's model_id column, and holds the SwimlaneRelationEntity rows under it. The
 * relations own the foreign key (mappedBy settingsEntity), so a relation added to
 * swimlaneRelations also needs setSettingsEntity called on it for the link to be stored. Every
 * persistence operation on the settings cascades to the relations in the collection, and equality
 * is by object type and model, not by id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name="swimlane_settings")
public class SwimlaneSettingsEntity implements Serializable {
    
    @Id
    @Column(name="id", nullable=false)
    @TableGenerator(name="SwimlaneSettings", 
                    table="id_gen", 
                    pkColumnName="table_id", 
                    valueColumnName="id", 
                    pkColumnValue="SWIMLANE_SETTINGS", 
                    initialValue=0)
    @GeneratedValue(generator="SwimlaneSettings")
    private long id;
    
    @Column(name="object_type", nullable=false)
    private String objectType;
    
    @JoinColumn(name="fk_model", referencedColumnName="model_id", nullable=false)
    @ManyToOne(fetch=FetchType.LAZY)
    private SwimlaneModelEntity modelEntity;
    
    /**
     * Read-only mirror of fk_model; only modelEntity writes the column.
     */
    @Column(name="fk_model", insertable=false, updatable=false)
    private Long modelID;
    
    /**
     * Cascade ALL means persisting, merging or removing these settings does the same to each
     * relation currently in this collection.
     */
    @OneToMany(mappedBy="settingsEntity", cascade=CascadeType.ALL)
    private Collection<SwimlaneRelationEntity> swimlaneRelations;
    

    /**
     * Every constructor runs this one, so the relations collection is never null on a new instance
     * and objectType starts as ROLE unless the caller passes another value.
     */
    public SwimlaneSettingsEntity() {
        swimlaneRelations = new ArrayList<SwimlaneRelationEntity>();
        objectType = "ROLE";
    }

    public SwimlaneSettingsEntity(String objectType) {
        this();
        this.objectType = objectType;
    }
    
    public SwimlaneSettingsEntity(long id, String objectType) {
        this(objectType);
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

    public SwimlaneModelEntity getModelEntity() {
        return modelEntity;
    }

    public void setModelEntity(SwimlaneModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public Collection<SwimlaneRelationEntity> getSwimlaneRelations() {
        return swimlaneRelations;
    }

    public void setSwimlaneRelations(Collection<SwimlaneRelationEntity> swimlaneRelations) {
        this.swimlaneRelations = swimlaneRelations;
    }

    /**
     * Matches when objectType agrees (null equals only null) and the model entities are the same
     * instance or equal; the id and the relations collection are ignored, so comparing never walks
     * the relations.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SwimlaneSettingsEntity other = (SwimlaneSettingsEntity) obj;
        if ((this.objectType == null) ? 
            (other.objectType != null) : !this.objectType.equals(other.objectType)) {
            return false;
        }
        if (this.modelEntity != other.modelEntity && 
            (this.modelEntity == null || 
             !this.modelEntity.equals(other.modelEntity))) {
            return false;
        }
        return true;
    }

    /**
     * Hashes exactly the fields equals compares; with both null the result is 41*(41*5) = 8405.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + (this.objectType != null ? this.objectType.hashCode() : 0);
        hash = 41 * hash + (this.modelEntity != null ? this.modelEntity.hashCode() : 0);
        return hash;
    }
    
    
    
}
