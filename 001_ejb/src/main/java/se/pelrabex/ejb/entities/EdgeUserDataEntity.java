/*
 * Holds one piece of data stored on an edge in a large text column, under a uuid that the caller
 * supplies. The row points to an EdgeEntity, whose key JPA writes from that link. The data can be
 * read and replaced later.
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

/**
 * A piece of data that a client stores on an edge under a uuid of its own.
 */
@Entity
@Table(name = "edge_user_data")
public class EdgeUserDataEntity implements Serializable {

    /**
     * Ids come from the id_gen row keyed EDGE_USER_DATA.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "EdgeUserData", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "EDGE_USER_DATA", initialValue = 0)
    @GeneratedValue(generator = "EdgeUserData")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Lob
    @Column(name = "user_data")
    private String data;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_edge")
    private EdgeEntity edgeEntity;
    /**
     * This read-only copy of fk_edge is filled on load. The stored key comes only from edgeEntity.
     */
    @Column(name = "fk_edge", insertable = false, updatable = false)
    private Long edgeID;

    public EdgeUserDataEntity() {
    }

    /**
     * The uuid is taken from the caller and is not generated. Nothing here checks that it is
     * unique on the edge.
     */
    public EdgeUserDataEntity(EdgeEntity edge, String uuid, String data) {
        this.edgeEntity = edge;
        this.uuid = uuid;
        this.data = data;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the raw field, so it can be null; it does not go through EmptyString.value as the
     * title getters do.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEdgeEntity(EdgeEntity edgeEntity) {
        this.edgeEntity = edgeEntity;
    }
}
