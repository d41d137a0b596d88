/*
 * Maps a row of model_categories, linking one ChartModelEntity to one DataObjectCategoryEntity.
 * The composite key is the pair of foreign key columns, held twice: as plain long fields that form
 * the identity and as relationship fields that write the columns. The nested ModelCategoryID is
 * the key class the provider uses for this pair. The two-argument constructor fills both views
 * together, but each setter changes only one of them.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "model_categories")
@IdClass(ModelCategoryEntity.ModelCategoryID.class)
public class ModelCategoryEntity implements Serializable {
    
    /**
     * Marked read-only because the model relationship below writes the same fk_model column; this
     * long only mirrors it as part of the key.
     */
    @Id
    @Column(name = "fk_model", insertable = false, updatable = false)
    private long modelID;
    
    @Id
    @Column(name = "fk_category", insertable = false, updatable = false)
    private long categoryID;
    
    /**
     * Joins fk_model to the model_id column of the model's table.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model", referencedColumnName = "model_id")
    private ChartModelEntity model;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_category", referencedColumnName = "id")
    private DataObjectCategoryEntity category;
    
    
    public ModelCategoryEntity() {
    }

    /**
     * Copies each entity's current id into the key fields, so both must already have their ids; an
     * unsaved category still reports 0, and a null argument throws NullPointerException at getId.
     */
    public ModelCategoryEntity(ChartModelEntity model, DataObjectCategoryEntity category) {
        this.model = model;
        this.modelID = model.getId();
        this.category = category;
        this.categoryID = category.getId();
    }
    
    
    public DataObjectCategoryEntity getCategory() {
        return category;
    }

    /**
     * Changes only the relationship; categoryID keeps its old value, so update both to keep the
     * key and the link in step.
     */
    public void setCategory(DataObjectCategoryEntity category) {
        this.category = category;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
    }

    public ChartModelEntity getModel() {
        return model;
    }

    public void setModel(ChartModelEntity model) {
        this.model = model;
    }

    public long getModelID() {
        return modelID;
    }

    public void setModelID(long modelID) {
        this.modelID = modelID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelCategoryEntity other = (ModelCategoryEntity) obj;
        // Compares only the two key ids, never the related objects.
        if (this.modelID != other.modelID) {
            return false;
        }
        if (this.categoryID != other.categoryID) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // For modelID 2 and categoryID 5: 67*3+2 = 203, then 67*203+5 = 13606.
        hash = 67 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
        hash = 67 * hash + (int) (this.categoryID ^ (this.categoryID >>> 32));
        return hash;
    }

    public static class ModelCategoryID implements Serializable {
    
        private long modelID;    
        private long categoryID;

        
        public ModelCategoryID() {
        }

        public ModelCategoryID(long modelID, long categoryID) {
            this.modelID = modelID;
            this.categoryID = categoryID;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ModelCategoryID other = (ModelCategoryID) obj;
            if (this.modelID != other.modelID) {
                return false;
            }
            if (this.categoryID != other.categoryID) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // For modelID 2 and categoryID 5: 31*7+2 = 219, then 31*219+5 = 6794.
            hash = 31 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
            hash = 31 * hash + (int) (this.categoryID ^ (this.categoryID >>> 32));
            return hash;
        }

        
    }
    
}
