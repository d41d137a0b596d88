/*
 * Maps one row of the publication table: when something was published, for which profile, under
 * which base URL, and from which snapshot. The id comes from the shared id_gen table under the
 * PUBLICATION key. The snapshot link is loaded lazily. The notification models hold the inverse
 * side of their own publication reference. Equality and hashing use only the id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "publication")
public class PublicationEntity implements Serializable {

    /**
     * Stays 0 until the provider assigns a value from the id_gen row keyed PUBLICATION at persist
     * time; neither constructor sets it.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Publication", table = "id_gen",
        pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "PUBLICATION", initialValue = 0)
    @GeneratedValue(generator = "Publication")
    private long id = 0L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "publish_date")
    private Date publishDate;

    @Column(name = "base_url")
    private String baseUrl;

    @Column(name = "profile_id")
    private String profileId;

    /**
     * Loaded lazily; the fk_snapshot column on this table owns the link.
     */
    @JoinColumn(name = "fk_snapshot")
    @ManyToOne(fetch = FetchType.LAZY)
    private SnapshotEntity snapshot;

    /**
     * Inverse side: the foreign key is written from each NotificationModelEntity's publication
     * field, so adding to this list alone changes nothing in the database. Starts as an empty list
     * rather than null.
     */
    @OneToMany(mappedBy = "publication")
    protected List<NotificationModelEntity> notificationModels = new ArrayList<>();

    public PublicationEntity() {
    }

    public PublicationEntity(Date publishDate, String profileId, SnapshotEntity snapshot, String baseUrl) {
        this.publishDate = publishDate;
        this.profileId = profileId;
        this.snapshot = snapshot;
        this.baseUrl = baseUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public List<NotificationModelEntity> getNotificationModels() {
        return notificationModels;
    }

    public void setNotificationModels(List<NotificationModelEntity> notificationModels) {
        this.notificationModels = notificationModels;
    }

    public SnapshotEntity getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(SnapshotEntity snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode boxes the long and yields Long.hashCode, so id 5 gives 97 * 7 + 5 =
        // 684.
        hash = 97 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PublicationEntity other = (PublicationEntity) obj;
        // Compares boxed ids, which matches plain numeric equality for long values.
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

}
