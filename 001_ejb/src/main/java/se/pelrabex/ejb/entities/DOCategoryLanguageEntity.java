/*
 * Holds the title of one data object category in one language, with a flag that tells whether that
 * title is translated. Each row points to a DataObjectCategoryEntity and a LanguageEntity. The
 * constructor with arguments sets the title and both links, and JPA writes the two foreign keys
 * from those links.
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
@Table(name = "language_data_object_category")
public class DOCategoryLanguageEntity implements Serializable {

    /**
     * Ids come from the id_gen row keyed LANGUAGE_DATA_OBJECT_CATEGORY and start from 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DOCategoryLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_DATA_OBJECT_CATEGORY", initialValue = 0)
    @GeneratedValue(generator = "DOCategoryLanguage")
    private long id;
    @Column(name = "title")
    private String title;
    @Column(name = "translated")
    private boolean translated;
    /**
     * LAZY lets the provider load the category only when it is first used; this association is the
     * mapping that writes fk_data_object_category.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_data_object_category")
    private DataObjectCategoryEntity categoryEntity;
    /**
     * Maps the same column a second time, read-only: JPA fills it when it loads the row but never
     * writes it, so the key can only be changed through categoryEntity.
     */
    @Column(name = "fk_data_object_category", insertable = false, updatable = false)
    private Long categoryID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public DOCategoryLanguageEntity() {
    }

    /**
     * translated is left false here and is set afterwards through setTranslated.
     */
    public DOCategoryLanguageEntity(String title, DataObjectCategoryEntity categoryEntity, LanguageEntity languageEntity) {
        this.title = title;
        this.categoryEntity = categoryEntity;
        this.languageEntity = languageEntity;
    }

    /**
     * Returns the stored title passed through EmptyString.value rather than the raw field.
     */
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }
}
