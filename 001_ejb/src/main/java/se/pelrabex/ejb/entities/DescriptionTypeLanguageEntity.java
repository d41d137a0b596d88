/*
 * Holds a description type's title, summary and refinement in one language. It links a
 * DescriptionTypeEntity and a LanguageEntity, and unlike the other language rows here it has no
 * translated flag. Each text getter passes its field through EmptyString.value, and the setters
 * replace fields or links before JPA writes them.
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

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "language_description_type")
public class DescriptionTypeLanguageEntity implements Serializable {

    /**
     * Ids are taken from the id_gen row with table_id LANGUAGE_DESCRIPTION_TYPE, starting from 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DescriptionTypeLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_DESCRIPTION_TYPE", initialValue = 0)
    @GeneratedValue(generator = "DescriptionTypeLanguage")
    private long id;
    @Column(name = "title")
    private String title;
    @Column(name = "summary")
    private String summary;
    @Column(name = "refinement")
    private String refinement;
    /**
     * Owns fk_description_type. LAZY allows the type to be fetched only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_description_type")
    private DescriptionTypeEntity descriptionTypeEntity;
    /**
     * This read-only copy of fk_description_type is filled on load. Writes go only through
     * descriptionTypeEntity.
     */
    @Column(name = "fk_description_type", insertable = false, updatable = false)
    private Long descriptionTypeID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public DescriptionTypeLanguageEntity() {
    }

    /**
     * Sets the title, the summary and both links, but leaves refinement null until setRefinement
     * is called.
     */
    public DescriptionTypeLanguageEntity(String title, String summary, DescriptionTypeEntity descriptionTypeEntity, LanguageEntity languageEntity) {
        this.title = title;
        this.summary = summary;
        this.descriptionTypeEntity = descriptionTypeEntity;
        this.languageEntity = languageEntity;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Passes the title through EmptyString.value; getSummary and getRefinement below do the same
     * with their fields.
     */
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return EmptyString.value(summary);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRefinement() {
        return EmptyString.value(refinement);
    }

    public void setRefinement(String refinement) {
        this.refinement = refinement;
    }

    public DescriptionTypeEntity getDescriptionTypeEntity() {
        return descriptionTypeEntity;
    }

    /**
     * Changes the key that JPA writes. descriptionTypeID is not touched here, so it keeps the
     * value it had when the row was loaded.
     */
    public void setDescriptionTypeEntity(DescriptionTypeEntity descriptionTypeEntity) {
        this.descriptionTypeEntity = descriptionTypeEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
