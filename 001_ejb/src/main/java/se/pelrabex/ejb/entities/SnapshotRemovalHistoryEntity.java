/*
 * Maps rows keyed jointly by a snapshot id and a UUID, each row carrying a history path string.
 * The nested SnapshotRemovalHistoryID is the composite key class the provider uses for lookups.
 * Its field names and types mirror the entity's two @Id fields, as JPA requires for @IdClass.
 * Entity and key apply the same equality and hashing, so they agree on the same pair.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "snapshot_removal_history")
@IdClass(SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID.class)
public class SnapshotRemovalHistoryEntity implements Serializable {

    @Id
    @Column(name = "fk_snapshot")
    private long snapshotID;
    @Id
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "history_path")
    private String historyPath;

    public SnapshotRemovalHistoryEntity() {
    }

    public SnapshotRemovalHistoryEntity(long snapshotId, String uuid, String historyPath) {
        this.snapshotID = snapshotId;
        this.uuid = uuid;
        this.historyPath = historyPath;
    }

    public String getHistoryPath() {
        return historyPath;
    }

    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(long snapshotID) {
        this.snapshotID = snapshotID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SnapshotRemovalHistoryEntity) {
            SnapshotRemovalHistoryEntity other = (SnapshotRemovalHistoryEntity) obj;
            // A match needs a non-null uuid on this side. instanceof also lets subclasses compare
            // equal, unlike the key class, which checks getClass.
            return this.snapshotID == other.snapshotID && this.uuid != null && this.uuid.equals(other.uuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (int) (snapshotID ^ (snapshotID >>> 32));
        // With snapshotID 2 and no uuid: 31 * 7 + 2 = 219, then 31 * 219 + 0 = 6789.
        hash = 31 * hash + (null == uuid ? 0 : uuid.hashCode());
        return hash;
    }

    public static class SnapshotRemovalHistoryID implements Serializable {

        private long snapshotID;
        private String uuid;

        /**
         * JPA requires a public no-argument constructor on an id class.
         */
        public SnapshotRemovalHistoryID() {
        }

        public SnapshotRemovalHistoryID(long snapshotID, String uuid) {
            this.snapshotID = snapshotID;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SnapshotRemovalHistoryID other = (SnapshotRemovalHistoryID) obj;
            // Same rule as the entity's equals, so a key for (2, "a") equals another key for (2,
            // "a"), while two keys with a null uuid never match.
            return this.snapshotID == other.snapshotID && this.uuid != null && this.uuid.equals(other.uuid);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + (int) (snapshotID ^ (snapshotID >>> 32));
            hash = 31 * hash + (null == uuid ? 0 : uuid.hashCode());
            return hash;
        }

    }
}
