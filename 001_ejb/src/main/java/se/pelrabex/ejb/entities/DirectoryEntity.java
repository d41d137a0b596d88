/*
 * Maps one row of the directory table: a uuid, a name and the key of the ancestor directory. Only
 * setters and getId are offered. Neither the uuid nor the ancestor is filled in automatically.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * A folder that repositories are sorted into; directories nest through their ancestor.
 */
@Entity
@Table(name = "directory")
public class DirectoryEntity implements Serializable {

    /**
     * Ids come from the id_gen row whose table_id is DIRECTORY; getId returns 0 until JPA has
     * assigned one.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Directory", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "DIRECTORY", initialValue = 0)
    @GeneratedValue(generator = "Directory")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "name")
    private String name;
    /**
     * Unlike the read-only key copies in the other entities, this column is written straight from
     * the Long. The ancestor is therefore set by its id, and null leaves fk_ancestor empty.
     */
    @Column(name = "fk_ancestor")
    private Long ancestorID;

    public DirectoryEntity() {
    }

    public long getId() {
        return id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAncestorID(Long ancestorID) {
        this.ancestorID = ancestorID;
    }
}
