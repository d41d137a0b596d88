/*
 * Maps plugin_relation rows, keyed by the triple of parent id, child id and relation type, so one
 * parent and child pair can be linked once per type. The nested PluginRelationID repeats those
 * three key fields by name and type, as @IdClass requires. It also supplies the equals and
 * hashCode that JPA uses to compare keys. Position and the strong flag are plain columns outside
 * the key.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A typed, ordered relation from one plugin data entry to another. A strong
 * relation means the child belongs to the parent.
 */
@Entity
@Table(name = "plugin_relation")
@IdClass(PluginRelationEntity.PluginRelationID.class)
public class PluginRelationEntity implements Serializable {

    @Id
    @Column(name = "fk_parent")
    private long parent;
    @Id
    @Column(name = "fk_child")
    private long child;
    /**
     * Relation type is part of the key, so two relations between the same parent and child with
     * different types are distinct rows.
     */
    @Id
    @Column(name = "relation_type")
    private String relationType;
    /**
     * Holds the list order. No constructor sets it, so it stays 0 unless setPosition is called.
     */
    @Column(name = "list_pos")
    private int position;
    @Column(name = "is_strong")
    private boolean strong;

    public PluginRelationEntity() {
    }

    public PluginRelationEntity(long parent, long child, String relationType) {
        this.parent = parent;
        this.child = child;
        this.relationType = relationType;
    }

    /**
     * Sets the key through the three-argument constructor, then sets the strong flag; position is
     * left at 0.
     */
    public PluginRelationEntity(long parent, long child, String relationType, boolean strong) {
        this(parent, child, relationType);
        this.strong = strong;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public long getChild() {
        return child;
    }

    public void setChild(long child) {
        this.child = child;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    public static class PluginRelationID implements Serializable {

        private long parent;
        private long child;
        private String relationType;

        public PluginRelationID() {
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PluginRelationID other = (PluginRelationID) obj;
            if (this.parent != other.parent) {
                return false;
            }
            if (this.child != other.child) {
                return false;
            }
            // Compares relation types null-safely: two null types count as equal, while a null and
            // a non-null type do not.
            if ((this.relationType == null) ? (other.relationType != null) : !this.relationType.equals(other.relationType)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Folds each 64-bit id into an int by XOR-ing its high and low halves, the same mixing
            // that Long.hashCode uses.
            hash = 31 * hash + (int) (this.parent ^ (this.parent >>> 32));
            hash = 31 * hash + (int) (this.child ^ (this.child >>> 32));
            hash = 31 * hash + (this.relationType != null ? this.relationType.hashCode() : 0);
            return hash;
        }
    }
}
