/*
 * Maps a row of language_model: a title for one chart model in one language, plus a translated
 * flag. Each new instance gets a random UUID string in the no-argument constructor, and the
 * three-argument constructor chains to it, so both paths produce one. The model and the language
 * are each mapped twice on the same foreign-key column. One mapping is a lazily loaded association
 * that JPA writes. The other is a read-only Long id.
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "language_model")
public class ModelLanguageEntity implements Serializable {

    /**
     * The id is drawn from the shared id_gen table under the row key LANGUAGE_MODEL; setId can
     * still assign one directly.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ModelLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_MODEL", initialValue = 0)
    @GeneratedValue(generator = "ModelLanguage")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "title")
    private String title;
    @Column(name = "translated")
    private boolean translated;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    /**
     * This field mirrors fk_model read-only, because insertable and updatable are false. The
     * column is written only through modelEntity, and setModelEntity does not fill this field on
     * an unsaved instance.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public ModelLanguageEntity() {
        // Each instance gets a fresh random UUID. When JPA loads a row it overwrites the field
        // with the stored uuid column, so only new entities keep the generated value.
        uuid = UUID.randomUUID().toString();
    }

    public ModelLanguageEntity(String title, ChartModelEntity modelEntity, LanguageEntity languageEntity) {
        // Chains to the no-argument constructor so that this path also receives a generated uuid.
        this();
        this.title = title;
        this.modelEntity = modelEntity;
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

    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
