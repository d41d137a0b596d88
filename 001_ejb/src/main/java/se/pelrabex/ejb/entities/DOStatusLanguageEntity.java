/*
 * Holds the title of one data object status in one language, with a flag that tells whether it is
 * translated. A row links a DataObjectStatusEntity and a LanguageEntity, and the constructor with
 * arguments sets the title and both links. The keys are written from those links only.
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
@Table(name = "language_data_object_status")
public class DOStatusLanguageEntity implements Serializable {

    /**
     * Ids come from the id_gen row whose table_id is LANGUAGE_DATA_OBJECT_STATUS.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DOStatusLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_DATA_OBJECT_STATUS", initialValue = 0)
    @GeneratedValue(generator = "DOStatusLanguage")
    private long id;
    @Column(name = "title")
    private String title;
    @Column(name = "translated")
    private boolean translated;
    /**
     * Owns the fk_data_object_status column; with LAZY the status may be fetched only when it is
     * accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_data_object_status")
    private DataObjectStatusEntity statusEntity;
    /**
     * This is a read-only copy of the key that is filled on load. Setting it would not change the
     * stored row, because statusEntity writes the column.
     */
    @Column(name = "fk_data_object_status", insertable = false, updatable = false)
    private Long statusID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public DOStatusLanguageEntity() {
    }

    /**
     * Leaves translated at false until setTranslated is called.
     */
    public DOStatusLanguageEntity(String title, DataObjectStatusEntity statusEntity, LanguageEntity languageEntity) {
        this.title = title;
        this.statusEntity = statusEntity;
        this.languageEntity = languageEntity;
    }

    /**
     * Passes the title through EmptyString.value instead of returning the field as it is.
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
