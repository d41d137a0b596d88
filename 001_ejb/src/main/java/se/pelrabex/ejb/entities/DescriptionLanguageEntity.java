/*
 * Holds the text of one description in one language, with a translated flag and a uuid of its own.
 * Each row links a DescriptionEntity and a LanguageEntity, which can be replaced through setters.
 * A new instance always receives a random uuid, and callers may overwrite that uuid with setUuid.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "language_description")
public class DescriptionLanguageEntity implements Serializable {

    /**
     * Ids come from the id_gen row keyed LANGUAGE_DESCRIPTION and start from 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DescriptionLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_DESCRIPTION", initialValue = 0)
    @GeneratedValue(generator = "DescriptionLanguage")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Lob
    @Column(name = "description_text")
    private String text;
    @Column(name = "translated")
    private boolean translated;
    /**
     * This association writes fk_description, and LAZY lets the description load only when it is
     * first used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_description")
    private DescriptionEntity descriptionEntity;
    /**
     * This read-only mirror of fk_description is filled when the row is loaded.
     * setDescriptionEntity does not update it.
     */
    @Column(name = "fk_description", insertable = false, updatable = false)
    private Long descriptionID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    /**
     * Every instance gets a fresh random uuid, including the ones JPA creates while loading rows.
     * Because the mapping is on the fields, JPA then puts the stored uuid in its place.
     */
    public DescriptionLanguageEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public DescriptionLanguageEntity(String text, DescriptionEntity descriptionEntity, LanguageEntity languageEntity) {
        // Calls this() first so that the uuid exists before the text and the links are set.
        this();
        this.text = text;
        this.descriptionEntity = descriptionEntity;
        this.languageEntity = languageEntity;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the text through EmptyString.value rather than the raw field.
     */
    public String getText() {
        return EmptyString.value(text);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public DescriptionEntity getDescriptionEntity() {
        return descriptionEntity;
    }

    public void setDescriptionEntity(DescriptionEntity descriptionEntity) {
        this.descriptionEntity = descriptionEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
