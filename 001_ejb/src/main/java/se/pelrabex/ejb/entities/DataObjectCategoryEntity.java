/*
 * Maps one row of data_object_category: a category record with a type string, list position,
 * timestamp, repository link, history fields and per-language title rows. Each new instance gets a
 * random UUID, and together with the generated id it forms the identity used by equals and
 * hashCode. getTitle searches the language rows for one language's title, and every persistence
 * operation on the category cascades to those rows.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "data_object_category")
public class DataObjectCategoryEntity implements Serializable, HistoryEnabled {
    
    /**
     * Ids come from the id_gen row whose table_id is DATA_OBJECT_CATEGORY; until the entity is
     * persisted the field keeps the Java default of 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DataObjectCategory", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DATA_OBJECT_CATEGORY", initialValue = 0)
    @GeneratedValue(generator = "DataObjectCategory")
    private long id;
    
    /**
     * Stays "PROCESS" unless the one-argument constructor or setObjectType supplies another value.
     */
    @Column(name = "object_type")
    private String objectType = "PROCESS";
    
    @Column(name = "uuid")
    private String uuid = "";
    
    @Column(name = "list_pos")
    private int position;
    
    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    
    // Read-only view of the repository foreign key
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    
    @Column(name = "history_path")
    private String historyPath;
    
    /**
     * Starts true, so a freshly built instance reports itself as edited until
     * setHistoryEdited(false) is called.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * mappedBy puts the foreign key on the language side, so adding an entry here without setting
     * its categoryEntity stores no link; CascadeType.ALL passes persist, merge and remove on to
     * each entry.
     */
    @OneToMany(mappedBy = "categoryEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<DOCategoryLanguageEntity> languages = new ArrayList<DOCategoryLanguageEntity>();

    
    /**
     * Replaces the empty initializer with a random UUID; when the provider loads a row, the stored
     * uuid column overwrites this value.
     */
    public DataObjectCategoryEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public DataObjectCategoryEntity(String objectType) {
        // Runs the no-arg constructor first so the UUID exists before the type default is
        // replaced.
        this();
        this.objectType = objectType;
    }
    
    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }
    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }
    @Override
    public String getHistoryPath() {
        return historyPath;
    }
    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public Collection<DOCategoryLanguageEntity> getLanguages() {
        return languages;
    }
    public void setLanguages(Collection<DOCategoryLanguageEntity> languages) {
        this.languages = languages;
    }
    public Date getLastModified() {
        return lastModified;
    }
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
    public String getObjectType() {
        return objectType;
    }
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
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
        final DataObjectCategoryEntity other = (DataObjectCategoryEntity) obj;
        // Both id and uuid must match; two unsaved instances both hold id 0, so they differ only
        // by uuid.
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds the 64-bit id into 32 bits; for id 1 and a null uuid this gives 61*5+1 = 306, then
        // 61*306+0 = 18666.
        hash = 61 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 61 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Returns the title of the first row whose language equals lang, or null when the collection
     * is empty or nothing matches.
     */
    public String getTitle(LanguageEntity lang) {
        for (DOCategoryLanguageEntity langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }
        return null;
    }
    
}
