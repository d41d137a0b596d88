/*
 * Holds the title of one document type in one language, with a flag that tells whether it is
 * translated. A row links a DocumentTypeEntity and a LanguageEntity, which can be given in the
 * constructor or replaced through setters. JPA writes both foreign keys from those links, and the
 * matching Long fields only mirror what was loaded.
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
@Table(name = "language_document_type")
public class DocumentTypeLanguageEntity implements Serializable {

    /**
     * Ids come from the id_gen row keyed LANGUAGE_DOCUMENT_TYPE.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "DocumentTypeLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_DOCUMENT_TYPE", initialValue = 0)
    @GeneratedValue(generator = "DocumentTypeLanguage")
    private long id;
    @Column(name = "title")
    private String title;
    @Column(name = "translated")
    private boolean translated;
    /**
     * This association writes fk_document_type. LAZY lets the document type load only when it is
     * used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_document_type")
    private DocumentTypeEntity documentTypeEntity;
    /**
     * This read-only copy of the key is set by JPA on load and is never written back.
     */
    @Column(name = "fk_document_type", insertable = false, updatable = false)
    private Long documentTypeID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public DocumentTypeLanguageEntity() {
    }

    /**
     * translated stays false here until setTranslated is called.
     */
    public DocumentTypeLanguageEntity(String title, DocumentTypeEntity documentTypeEntity, LanguageEntity languageEntity) {
        this.title = title;
        this.documentTypeEntity = documentTypeEntity;
        this.languageEntity = languageEntity;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the title through EmptyString.value rather than the raw field.
     */
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public DocumentTypeEntity getDocumentTypeEntity() {
        return documentTypeEntity;
    }

    /**
     * Changes the key that will be written. documentTypeID keeps its loaded value, because this
     * setter does not touch it.
     */
    public void setDocumentTypeEntity(DocumentTypeEntity documentTypeEntity) {
        this.documentTypeEntity = documentTypeEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
