/*
 * Maps one row of object_link: a link, with its own uuid, from either a chart model or a symbol to
 * a document named by a source id and a document id. Each of the two constructors sets one owner
 * and leaves the other null, so JPA writes a null key for the unused side. An int position is
 * stored in link_pos and can be read and changed through its accessors.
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

/**
 * A link from a model or a symbol to a document; the document is named by its
 * source (the document provider) and its id in that source.
 */
@Entity
@Table(name = "object_link")
public class ExternalDocLinkEntity implements Serializable {

    /**
     * Ids come from the id_gen row keyed OBJECT_LINK, starting from 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ExternalDocLink", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "OBJECT_LINK", initialValue = 0)
    @GeneratedValue(generator = "ExternalDocLink")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "source_id")
    private String sourceId;
    @Column(name = "doc_id")
    private String docId;
    /**
     * Being an int, position is 0 until setPosition is called, so links built by the constructors
     * all start at 0.
     */
    @Column(name = "link_pos")
    private int position;
    /**
     * Owns fk_model; with LAZY the model may be loaded only on access. fk_symbol below is mapped
     * the same way.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    /**
     * This is a read-only key copy that is filled on load, like symbolID below.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;

    /**
     * Gives every new instance a random uuid. When JPA loads a row, it replaces that uuid with the
     * stored value.
     */
    public ExternalDocLinkEntity() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Calls this() for the uuid, then sets the model as the owner. symbolEntity stays null.
     */
    public ExternalDocLinkEntity(ChartModelEntity model, String sourceId, String docId) {
        this();
        this.modelEntity = model;
        this.sourceId = sourceId;
        this.docId = docId;
    }

    /**
     * This is the symbol counterpart of the model constructor. modelEntity stays null here.
     */
    public ExternalDocLinkEntity(SymbolEntity symbol, String sourceId, String docId) {
        this();
        this.symbolEntity = symbol;
        this.sourceId = sourceId;
        this.docId = docId;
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

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    /**
     * Setting one owner does not clear the other, so the caller decides which of the two links is
     * set.
     */
    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public SymbolEntity getSymbolEntity() {
        return symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }
}
