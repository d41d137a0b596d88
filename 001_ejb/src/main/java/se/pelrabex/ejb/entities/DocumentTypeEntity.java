/*
 * Maps a row of the doc_type table to a document type that belongs to a repository and carries
 * per-language titles. A new instance gets a random UUID and the current time, the numeric id
 * comes from the id_gen row keyed DOC_TYPE on persist, and equals and hashCode combine id and
 * uuid. The history path and edited flag satisfy HistoryEnabled, and getTitle scans the language
 * rows, which own their foreign key through documentTypeEntity.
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
@Table(name = "doc_type")
public class DocumentTypeEntity implements Serializable, HistoryEnabled {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "DocumentType", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DOC_TYPE", initialValue = 0)
    @GeneratedValue(generator = "DocumentType")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    /**
     * Set to the construction time and changed only through setLastModified; nothing in this class
     * refreshes it when other fields change.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    /**
     * Read-only mirror of fk_repository; the column is written only through repositoryEntity.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    @Column(name = "history_path")
    private String historyPath;
    /**
     * Starts true for each new instance and changes only through setHistoryEdited.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;
    /**
     * Inverse side named by mappedBy, so a language row is linked only when its own
     * documentTypeEntity is set; CascadeType.ALL carries persist, merge and remove on to every
     * row.
     */
    @OneToMany(mappedBy = "documentTypeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<DocumentTypeLanguageEntity> languages = new ArrayList<DocumentTypeLanguageEntity>();

    /**
     * Creates a new DocumentTypeEntity.
     */
    public DocumentTypeEntity() {
        this.uuid = UUID.randomUUID().toString();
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
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Collection<DocumentTypeLanguageEntity> getLanguages() {
        return this.languages;
    }

    public void setLanguages(Collection<DocumentTypeLanguageEntity> languages) {
        this.languages = languages;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public RepositoryEntity getRepositoryEntity() {
        return this.repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public String getUuid() {
        // Returns the field unchanged, so a null passed to setUuid comes back as null.
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final DocumentTypeEntity other = (DocumentTypeEntity) obj;
        // Both id and uuid must match, so unsaved instances with id 0 still differ by their random
        // UUIDs.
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
        int hash = 7;
        // With id 1 and a null uuid: 67*7+1 = 470, then 67*470+0 = 31490.
        hash = 67 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 67 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Utility method to get the title for a given language.
     * 
     * @param lang The desired language.
     * @return The title for the language given or null if no such exists.
     */
    public String getTitle(LanguageEntity lang) {
        // First row whose language equals lang wins; an empty collection or no match returns null,
        // and iterating loads the lazy collection.
        for (DocumentTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }

        return null;
    }
}
