/*
 * Holds an edge's title in one language, together with a raw title, a translated flag and a uuid
 * of its own. A row links an EdgeEntity and a LanguageEntity, and a new instance always receives a
 * random uuid first. Unlike most language rows here, its translated flag can be read back with
 * isTranslated.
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
@Table(name = "language_edge")
public class EdgeLanguageEntity implements Serializable {

    /**
     * Ids are drawn from the id_gen row with table_id LANGUAGE_EDGE.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "EdgeLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_EDGE", initialValue = 0)
    @GeneratedValue(generator = "EdgeLanguage")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "title")
    private String title;
    /**
     * getRawTitle returns this field as it is, without EmptyString.value, so it can return null
     * where getTitle would not pass the raw value.
     */
    @Column(name = "raw_title")
    private String rawTitle;
    @Column(name = "translated")
    private boolean translated;
    /**
     * Owns fk_edge. LAZY allows the edge to load only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;
    /**
     * This read-only mirror of fk_edge is filled on load. setEdgeEntity does not update it.
     */
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    /**
     * Each new instance gets a random uuid. When JPA loads a row, it replaces that uuid with the
     * stored one through the field mapping.
     */
    public EdgeLanguageEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public EdgeLanguageEntity(String title, EdgeEntity edgeEntity, LanguageEntity languageEntity) {
        // Runs the no-argument constructor first so that the uuid is set before the title and the
        // links.
        this();
        this.title = title;
        this.edgeEntity = edgeEntity;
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
     * Passes the title through EmptyString.value, unlike getRawTitle.
     */
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public void setRawTitle(String rawTitle) {
        this.rawTitle = rawTitle;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public EdgeEntity getEdgeEntity() {
        return edgeEntity;
    }

    public void setEdgeEntity(EdgeEntity edgeEntity) {
        this.edgeEntity = edgeEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
