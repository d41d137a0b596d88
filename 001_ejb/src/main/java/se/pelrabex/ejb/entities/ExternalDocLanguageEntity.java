/*
 * Holds an external document's title and XML data in one language, with a translated flag. A row
 * links an ExternalDocEntity and a LanguageEntity. Both text getters pass their fields through
 * EmptyString.value, and the setters replace the texts or the links before JPA writes them.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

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
@Table(name = "language_external_doc")
public class ExternalDocLanguageEntity implements Serializable {

    /**
     * Ids are taken from the id_gen row whose table_id is LANGUAGE_EXTERNAL_DOC.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ExternalDocLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_EXTERNAL_DOC", initialValue = 0)
    @GeneratedValue(generator = "ExternalDocLanguage")
    private long id;
    @Column(name = "title")
    private String title;
    @Lob
    @Column(name = "xml_data")
    private String xmlData;
    @Column(name = "translated")
    private boolean translated;
    /**
     * This association writes fk_external_doc, and LAZY lets the document load only when it is
     * used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_external_doc")
    private ExternalDocEntity externalDocEntity;
    /**
     * This read-only mirror of the key is filled by JPA on load and is never written.
     */
    @Column(name = "fk_external_doc", insertable = false, updatable = false)
    private Long externalDocID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public ExternalDocLanguageEntity() {
    }

    /**
     * Sets the title and both links only. xmlData stays null until setXmlData is called, and
     * translated stays false.
     */
    public ExternalDocLanguageEntity(String title, ExternalDocEntity externalDocEntity, LanguageEntity languageEntity) {
        this.title = title;
        this.externalDocEntity = externalDocEntity;
        this.languageEntity = languageEntity;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the XML through EmptyString.value rather than the raw field.
     */
    public String getXmlData() {
        return EmptyString.value(xmlData);
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public ExternalDocEntity getExternalDocEntity() {
        return externalDocEntity;
    }

    public void setExternalDocEntity(ExternalDocEntity externalDocEntity) {
        this.externalDocEntity = externalDocEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
