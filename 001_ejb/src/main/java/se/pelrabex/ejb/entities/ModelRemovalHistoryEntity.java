/*
 * A JPA entity for the "model_removal_history" table. Each row links a model id and a uuid to a
 * history path. The primary key is composite: the two @Id fields are mirrored by the nested
 * ModelRemovalHistoryID class, which JPA uses as the key type for lookups. The three-argument
 * constructor fills every column, and the no-argument one is left for JPA.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "model_removal_history")
@IdClass(ModelRemovalHistoryEntity.ModelRemovalHistoryID.class)
public class ModelRemovalHistoryEntity implements Serializable {
    
    /**
     * modelID and uuid together form the primary key, so both must be set before the entity is
     * persisted.
     */
    @Id
    @Column(name = "fk_model")
    private long modelID;
    @Id
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "history_path")
    private String historyPath;
    
    public ModelRemovalHistoryEntity(){
    }
    
    /**
     * Sets both key fields and the path at once, so the entity is ready to persist.
     */
    public ModelRemovalHistoryEntity(long modelID, String uuid, String historyPath) {
        this.modelID = modelID;
        this.uuid = uuid;
        this.historyPath = historyPath;
    }

    public String getHistoryPath() {
        return historyPath;
    }

    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getModelID() {
        return modelID;
    }

    public void setModelID(long modelID) {
        this.modelID = modelID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelRemovalHistoryEntity other = (ModelRemovalHistoryEntity) obj;
        if (this.modelID != other.modelID) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds modelID's high and low halves into the hash, then mixes in the uuid hash (0 when
        // uuid is null).
        hash = 37 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
        hash = 37 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
    
    public static class ModelRemovalHistoryID implements Serializable{
        private long modelID;
        private String uuid;
        
        public ModelRemovalHistoryID(){
            
        }
        
        public ModelRemovalHistoryID(long modelID, String uuid){
            this.modelID = modelID;
            this.uuid = uuid;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ModelRemovalHistoryID other = (ModelRemovalHistoryID) obj;
            
            // Requires equal modelID and a non-null uuid equal to the other's. An id whose uuid is
            // null therefore equals no other id.
            return (modelID == other.modelID) && (uuid != null && uuid.equals(other.uuid));
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
            // Uses multiplier 31 over the same two fields as equals.
            hash = 31 * hash + (this.uuid == null ? 0 : this.uuid.hashCode());
            return hash;
        }
    }
}
