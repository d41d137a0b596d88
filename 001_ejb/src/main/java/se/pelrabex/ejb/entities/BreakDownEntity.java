/*
 * Maps one row of model_breakdown, which links a model to the symbol or the edge it breaks down,
 * plus an owning flag. Each reference is a lazy association that writes its foreign key, paired
 * with a read-only number column mirroring that key. The row has no uuid, only a generated id.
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

/**
 * A model that a symbol or an edge is broken down to.
 */
@Entity
@Table(name = "model_breakdown")
public class BreakDownEntity implements Serializable {

    /**
     * Ids come from the MODEL_BREAKDOWN row of table id_gen when the entity is persisted.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "BreakDown", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "MODEL_BREAKDOWN", initialValue = 0)
    @GeneratedValue(generator = "BreakDown")
    private long id;
    /**
     * This side owns fk_model. ChartModelEntity.brokenDownFromEntities is mapped by this field and
     * has no cascade, so adding to that collection alone writes nothing.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;
    /**
     * Has no setter; the value comes only from a constructor or from the loaded row.
     */
    @Column(name = "is_owning")
    private boolean owning;

    public BreakDownEntity() {
    }

    /**
     * Leaves edgeEntity null; the next constructor sets the edge and leaves the symbol null.
     */
    public BreakDownEntity(ChartModelEntity model, SymbolEntity symbol, boolean owning) {
        this.modelEntity = model;
        this.symbolEntity = symbol;
        this.owning = owning;
    }

    public BreakDownEntity(ChartModelEntity model, EdgeEntity edge, boolean owning) {
        this.modelEntity = model;
        this.edgeEntity = edge;
        this.owning = owning;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public SymbolEntity getSymbolEntity() {
        return symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity) {
        this.symbolEntity = symbolEntity;
    }

    public EdgeEntity getEdgeEntity() {
        return edgeEntity;
    }

    public void setEdgeEntity(EdgeEntity edgeEntity) {
        this.edgeEntity = edgeEntity;
    }

    public boolean isOwning() {
        return owning;
    }
}
