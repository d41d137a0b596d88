/*
 * Maps one row of language_bounds: the label rectangle of a single vertex or edge in a single
 * language. The rectangle is stored as four int columns and handed out as a fresh
 * java.awt.Rectangle. Each of the three references is mapped twice: once as a lazy association
 * that writes the foreign key, and once as a read-only number column.
 */
package se.pelrabex.ejb.entities;

import java.awt.Rectangle;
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

/**
 * Label bounds of a vertex or an edge in one language.
 */
@Entity
@Table(name = "language_bounds")
public class BoundsEntity implements Serializable {

    /**
     * Ids come from the LANGUAGE_BOUNDS row of table id_gen, the same table the other entities'
     * generators use with their own rows, and are assigned when the entity is persisted.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Bounds", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_BOUNDS", initialValue = 0)
    @GeneratedValue(generator = "Bounds")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "x")
    private int x;
    @Column(name = "y")
    private int y;
    @Column(name = "width")
    private int width;
    @Column(name = "height")
    private int height;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_vertex")
    private VertexEntity vertexEntity;
    /**
     * Read-only mirror of fk_vertex. The column is written only through vertexEntity, and fk_edge
     * and fk_language work the same way with their own fields.
     */
    @Column(name = "fk_vertex", insertable = false, updatable = false)
    private Long vertexID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    public BoundsEntity() {
        // Every instance gets a random uuid, including one the provider creates to load a row;
        // loading then overwrites it with the stored value.
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Leaves edgeEntity null; the edge constructor below sets the edge and leaves the vertex null
     * instead.
     */
    public BoundsEntity(VertexEntity vertex, LanguageEntity lang) {
        this();
        this.vertexEntity = vertex;
        this.languageEntity = lang;
    }

    public BoundsEntity(EdgeEntity edge, LanguageEntity lang) {
        this();
        this.edgeEntity = edge;
        this.languageEntity = lang;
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
     * Builds a new Rectangle on each call, so changing it does not change the entity; pass it back
     * to setBounds to store new values.
     */
    public Rectangle getBounds() {
        return new Rectangle(x, y, width, height);
    }

    public void setBounds(Rectangle bounds) {
        this.x = bounds.x;
        this.y = bounds.y;
        this.width = bounds.width;
        this.height = bounds.height;
    }

    public VertexEntity getVertexEntity() {
        return vertexEntity;
    }

    public void setVertexEntity(VertexEntity vertexEntity) {
        this.vertexEntity = vertexEntity;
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
