/*
 * Maps a row of symbol_categories, linking one SymbolEntity to one DataObjectCategoryEntity. Two
 * foreign key columns form the composite key, exposed both as read-only long fields that make up
 * the identity and as lazy relationship fields that write the columns. SymbolCategoryID is the
 * matching key class. Only the two-argument constructor sets both views at once.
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
@Table(name = "symbol_categories")
@IdClass(SymbolCategoryEntity.SymbolCategoryID.class)
public class SymbolCategoryEntity implements Serializable {
    
    /**
     * Read-only because the symbol relationship below maps and writes the same fk_symbol column;
     * this field mirrors it for the key.
     */
    @Id
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private long symbolID;
    
    @Id
    @Column(name = "fk_category", insertable = false, updatable = false)
    private long categoryID;
    
    /**
     * Joins fk_symbol to the id column of the symbol's table.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol", referencedColumnName = "id")
    private SymbolEntity symbol;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_category", referencedColumnName = "id")
    private DataObjectCategoryEntity category;
    
    
    public SymbolCategoryEntity() {
    }

    /**
     * Takes the ids from the given entities at call time, so both must already carry their ids; an
     * unsaved category yields categoryID 0, and null arguments throw NullPointerException.
     */
    public SymbolCategoryEntity(SymbolEntity symbol, DataObjectCategoryEntity category) {
        this.symbol = symbol;
        this.symbolID = symbol.getId();
        this.category = category;
        this.categoryID = category.getId();
    }
    
    
    public DataObjectCategoryEntity getCategory() {
        return category;
    }

    public void setCategory(DataObjectCategoryEntity category) {
        this.category = category;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
    }

    public SymbolEntity getSymbol() {
        return symbol;
    }

    /**
     * Sets only the relationship; symbolID is not updated, so callers must keep both in step.
     */
    public void setSymbol(SymbolEntity symbol) {
        this.symbol = symbol;
    }

    public long getSymbolID() {
        return symbolID;
    }

    public void setSymbolID(long symbolID) {
        this.symbolID = symbolID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SymbolCategoryEntity other = (SymbolCategoryEntity) obj;
        // Equality rests on the two key ids alone.
        if (this.symbolID != other.symbolID) {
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
        // For symbolID 2 and categoryID 5: 41*3+2 = 125, then 41*125+5 = 5130.
        hash = 41 * hash + (int) (this.symbolID ^ (this.symbolID >>> 32));
        hash = 41 * hash + (int) (this.categoryID ^ (this.categoryID >>> 32));
        return hash;
    }
    
    
    public static class SymbolCategoryID implements Serializable {
    
        private long symbolID;    
        private long categoryID;

        
        public SymbolCategoryID() {
        }

        public SymbolCategoryID(long symbolID, long categoryID) {
            this.symbolID = symbolID;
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
            final SymbolCategoryID other = (SymbolCategoryID) obj;
            if (this.symbolID != other.symbolID) {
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
            // For symbolID 2 and categoryID 5: 31*7+2 = 219, then 31*219+5 = 6794.
            hash = 31 * hash + (int) (this.symbolID ^ (this.symbolID >>> 32));
            hash = 31 * hash + (int) (this.categoryID ^ (this.categoryID >>> 32));
            return hash;
        }

        
    }

}
