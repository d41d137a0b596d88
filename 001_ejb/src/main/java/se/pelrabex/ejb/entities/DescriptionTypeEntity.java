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
import javax.persistence.Transient;

import se.pelrabex.ejb.EmptyString;

/**
 * A kind of description with per-language title, summary and refinement, a list of entries, and
 * input type and data type strings. Ids come from the "DESCRIPTION_TYPE" row of id_gen.
 */
@Entity
@Table(name = "description_type")
public class DescriptionTypeEntity implements Serializable, HistoryEnabled {

    /**
     * Default description type.
     */
    @Transient
    public static final String DEFAULT_DESCRIPTION_UUID = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";
    /**
     * Default status type.
     */
    @Transient
    public static final String DEFAULT_STATUS_UUID = "24f0233a-a965-4fb9-8966-e2606eedb181";
    /**
     * Default category type.
     */
    @Transient
    public static final String DEFAULT_CATEGORY_UUID = "bd896b28-e40f-48bb-af24-5228c9fc6a1c";
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DescriptionType", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DESCRIPTION_TYPE", initialValue = 0)
    @GeneratedValue(generator = "DescriptionType")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    /**
     * Read-only copy of fk_repository; the key is written only through repositoryEntity.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();
    @Column(name = "history_path")
    private String historyPath;
    @Column(name = "history_edited")
    private boolean historyEdited = true;
    /**
     * Both collections are owned by the child rows through mappedBy. Cascade saves added children,
     * but each child must point back to this type for the link to be stored.
     */
    @OneToMany(mappedBy = "descriptionTypeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<DescriptionTypeLanguageEntity> languages = new ArrayList<DescriptionTypeLanguageEntity>();
    @OneToMany(mappedBy = "descriptionTypeEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<DescriptionTypeEntryEntity> entries =  new ArrayList<DescriptionTypeEntryEntity>();
    @Column(name = "input_type")
    private String inputType;
    /**
     * This initializer is always overwritten because both constructors assign dataType, so passing
     * null stores null.
     */
    @Column(name = "data_type_descr_xml")
    private String dataType = "se.pelrabex.rich.text";
    @Column(name = "icon")
    private String icon = "icon:t16/object_ball.png";
    public static final String DEFAULT_INPUT_TYPE = "rich-text-editor";
    public static final String DEFAULT_DATA_TYPE = "se.pelrabex.rich.text";

    /**
     * Sets up initial values.
     */
    public DescriptionTypeEntity() {
        // Delegates so that the uuid and both type strings are set in one place.
        this(DEFAULT_INPUT_TYPE, DEFAULT_DATA_TYPE);
    }

    /**
     * Constructor.
     * 
     * @param inputType The input type.
     * @param dataType The data type this description type holds.
     */
    public DescriptionTypeEntity(String inputType, String dataType) {
        this.uuid = UUID.randomUUID().toString();
        this.inputType = inputType;
        this.dataType = dataType;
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

    public String getDataType() {
        return this.dataType;
    }

    public String getIcon() {
        return icon;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * Set the input type.
     * @param string
     */
    public void setInputType(String string) {
        this.inputType = string;
    }

    /**
     * Set the data type.
     * @param string
     */
    public void setDataType(String string) {
        this.dataType = string;
    }

    /**
     * Set the URL for the icon to be displayed.
     * @param iconURL
     */
    public void setIconURL(String iconURL) {
        this.icon = iconURL;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Collection<DescriptionTypeLanguageEntity> getLanguages() {
        return this.languages;
    }

    public void setLanguages(Collection<DescriptionTypeLanguageEntity> languages) {
        this.languages = languages;
    }

    public Collection<DescriptionTypeEntryEntity> getEntries() {
        return this.entries;
    }

    public void setEntries(Collection<DescriptionTypeEntryEntity> entries) {
        this.entries = entries;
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
        final DescriptionTypeEntity other = (DescriptionTypeEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        // Both id and uuid must match, so an unsaved copy never equals its stored row.
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With id 5 this step gives 79 * 7 + 5 = 558.
        hash = 79 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 79 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }


    /**
     * Utility method to get the title for a given language.
     * 
     * @param lang The desired language.
     * @return The title for the language given or null if no such exists.
     */
    public String getTitle(LanguageEntity lang) {
        // The first matching language row wins. No match or no rows gives null.
        for (DescriptionTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getTitle();
            }
        }

        return null;
    }

    /**
     * Utility method for setting the title
     * 
     * @param lang The desired language to set the title
     * @param title The new title
     */
    public void setTitle(LanguageEntity lang, String title) {
        // Only an existing row for lang is updated. With no such row the title is dropped and no
        // row is added.
        for (DescriptionTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                langEntry.setTitle(title);
                return;
            }
        }
    }


    /**
     * Utility method to get the summary for a given language.
     * 
     * @param lang The desired language.
     * @return The summary for the language given or null if no such exists.
     */
    public String getSummary(LanguageEntity lang) {
        for (DescriptionTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getSummary();
            }
        }

        return null;
    }

    /**
     * Utility method for setting the summary
     * 
     * @param lang The desired language to set the summary
     * @param summary The new summary
     */
    public void setSummary(LanguageEntity lang, String summary) {
        // Like setTitle, this changes only an existing row for lang and silently does nothing
        // otherwise.
        for (DescriptionTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                langEntry.setSummary(summary);
                return;
            }
        }
    }

    /**
     * Utility method to get the refinement for a given language.
     *
     * @param lang The desired language.
     * @return The refinement for the language given or null if no such exists.
     */
    public String getRefinement(LanguageEntity lang) {
        for (DescriptionTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                return langEntry.getRefinement();
            }
        }

        return null;
    }

    /**
     * Utility method for setting the refinement
     *
     * @param lang The desired language to set the refinement
     * @param refinement The new refinement
     */
    public void setRefinement(LanguageEntity lang, String refinement) {
        // Like setTitle, this changes only an existing row for lang and silently does nothing
        // otherwise.
        for (DescriptionTypeLanguageEntity langEntry : this.getLanguages()) {
            if (langEntry.getLanguageEntity().equals(lang)) {
                langEntry.setRefinement(refinement);
                return;
            }
        }
    }
}
