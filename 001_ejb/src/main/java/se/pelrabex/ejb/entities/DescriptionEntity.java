/*
 * Maps a row of the description table to an object that ties per-language text to a symbol or
 * chart model, a description type and a repository. Each instance gets a random UUID when built
 * and a numeric id from the shared id_gen table when persisted, and equals and hashCode use both.
 * The language rows own the foreign key, so they must point back at this object to be stored, and
 * getText scans them to pick the text for one language.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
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

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "description")
public class DescriptionEntity implements Serializable {

    /**
     * The id is drawn from the id_gen row keyed DESCRIPTION, starting at 0; until the provider
     * assigns it, the field holds the long default 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Description", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DESCRIPTION", initialValue = 0)
    @GeneratedValue(generator = "Description")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    /**
     * Read-only copy of fk_symbol: with insertable and updatable false, the key is written only
     * through symbolEntity. The modelID, descriptionTypeID and repositoryID fields follow the same
     * rule.
     */
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_type")
    private DescriptionTypeEntity descriptionTypeEntity;
    @Column(name = "fk_type", insertable = false, updatable = false)
    private Long descriptionTypeID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    /**
     * Inverse side: mappedBy names the owning field in DescriptionLanguageEntity, so adding an
     * entry here stores no key unless that entry's descriptionEntity is set as well.
     * CascadeType.ALL carries persist, merge and remove on to each entry.
     */
    @OneToMany(mappedBy = "descriptionEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<DescriptionLanguageEntity> languages = new ArrayList<DescriptionLanguageEntity>();

    /**
     * Creates a new DescriptionEntity.
     */
    public DescriptionEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Creates a new DescriptionEntity with the model given.
     */
    public DescriptionEntity(ChartModelEntity model) {
        // Chaining to the no-argument constructor supplies the UUID; only the model side is set,
        // so symbolEntity stays null.
        this();
        this.modelEntity = model;
    }

    /**
     * Creates a new DescriptionEntity with the symbol given.
     */
    public DescriptionEntity(SymbolEntity symbol) {
        this();
        this.symbolEntity = symbol;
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

    public Collection<DescriptionLanguageEntity> getLanguages() {
        return this.languages;
    }

    public void setLanguages(Collection<DescriptionLanguageEntity> languages) {
        this.languages = languages;
    }

    public ChartModelEntity getModelEntity() {
        return this.modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public RepositoryEntity getRepositoryEntity() {
        return this.repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public SymbolEntity getSymbolEntity() {
        return this.symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    public String getUuid() {
        return EmptyString.value(this.uuid);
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
        final DescriptionEntity other = (DescriptionEntity) obj;
        // Both id and uuid must match, so two unsaved instances share id 0 yet still differ by
        // their random UUIDs.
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
        // Folds the 64-bit id into an int by XORing its high and low halves; for id 5 and a null
        // uuid: 41*7+5 = 292, then 41*292+0 = 11972.
        hash = 41 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 41 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }


    /**
     * Utility method to get the text for a given language.
     * 
     * @param lang The desired language.
     * @return The text for the language given or null if no such exists.
     */
    public String getText(LanguageEntity lang) {
        // Linear scan in collection order: the first entry whose language equals lang wins, later
        // duplicates are never reached, and an empty collection or no match gives null. Reading
        // the lazily fetched collection loads its entries.
        for (DescriptionLanguageEntity langEntry : getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getText();
            }
        }

        return null;
    }

}
