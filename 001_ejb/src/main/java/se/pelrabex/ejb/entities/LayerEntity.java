/*
 * Maps one row of the layer table. The row joins a chart model to a layer type and has a uuid of
 * its own, which every new instance receives at random. The constructor with arguments sets both
 * links, and JPA writes fk_model and fk_layer_type from them.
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
 * A layer of a layer type in one model; vertices are placed on layers.
 */
@Entity
@Table(name = "layer")
public class LayerEntity implements Serializable {

    /**
     * Although the table is layer, the generator is named ModelLayer and uses the id_gen row keyed
     * MODEL_LAYER.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ModelLayer", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "MODEL_LAYER", initialValue = 0)
    @GeneratedValue(generator = "ModelLayer")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    /**
     * Owns fk_model. LAZY allows the model to load only when it is first used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    /**
     * This is a read-only copy of the key that is filled on load. Writes go only through
     * modelEntity, as with layerTypeID below.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_layer_type")
    private LayerTypeEntity layerType;
    @Column(name = "fk_layer_type", insertable = false, updatable = false)
    private Long layerTypeID;

    /**
     * Each new instance gets a random uuid. JPA replaces it with the stored uuid when the layer is
     * loaded from a row.
     */
    public LayerEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public LayerEntity(ChartModelEntity model, LayerTypeEntity layerType) {
        // Calls this() first so that the uuid is set before the model and the layer type are
        // linked.
        this();
        this.modelEntity = model;
        this.layerType = layerType;
    }

    public long getId() {
        return id;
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
     * Because the mapping is LAZY, the layer type may be fetched only when it is accessed through
     * what this returns.
     */
    public LayerTypeEntity getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerTypeEntity layerType) {
        this.layerType = layerType;
    }
}
