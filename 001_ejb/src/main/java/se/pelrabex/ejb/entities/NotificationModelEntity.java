/*
 * A JPA entity for the "notification_model" table. Each row records one model revision within a
 * publication, with the model uuid, the revision number, a workflow state and a publish date. It
 * refers lazily to its PublicationEntity, and the NotificationReceiptEntity rows point back at it
 * through their notificationModel field. Receipts are reached only through the live list from
 * getNotificationReceipts, since there is no setter. Equality and hashing use only the generated
 * id.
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
@Table(name = "notification_model")
public class NotificationModelEntity implements Serializable{
    /**
     * Generated from the "NOTIFICATION_MODEL" row of the id_gen table; it holds 0 from
     * construction until persist.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "NotificationModel",
    table = "id_gen",
    pkColumnName = "table_id",
    valueColumnName = "id",
    pkColumnValue = "NOTIFICATION_MODEL",
    initialValue = 0)
    @GeneratedValue(generator = "NotificationModel")
    private long id = 0L;

    /**
     * Protected rather than private, so subclasses can read and write the state directly.
     */
    @Column(name = "workflow_state")
    protected String workflowState;

    @Column(name = "rev")
    private int revision = 0;

    @Column(name = "model_uuid")
    private String modelUuid;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "publish_date")
    private Date publishDate;
    
    /**
     * Loaded lazily through the fk_publication column, and written from this field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_publication")
    private PublicationEntity publication;
    
    /**
     * The receipt's notificationModel field owns the foreign key, and no cascade is declared. Each
     * receipt must therefore be persisted on its own, and adding one here does not link it in the
     * database.
     */
    @OneToMany(mappedBy = "notificationModel")
    protected List<NotificationReceiptEntity> notificationReceipts = new ArrayList<NotificationReceiptEntity>();
    
    public NotificationModelEntity(){
        
    }
    
    /**
     * Does not set the id, so it stays 0 until the generator assigns one at persist.
     */
    public NotificationModelEntity(PublicationEntity publication, Date publishDate, String modelUuid, int revision, String workflowState){
        this.publication = publication;
        this.modelUuid = modelUuid;
        this.revision = revision;
        this.workflowState = workflowState;
        this.publishDate = publishDate;
    }

    public long getId() {
        return id;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getModelUuid() {
        return modelUuid;
    }

    public void setModelUuid(String modelUuid) {
        this.modelUuid = modelUuid;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public PublicationEntity getPublication() {
        return publication;
    }

    public void setPublication(PublicationEntity publication) {
        this.publication = publication;
    }

    /**
     * Returns the entity's own list, so callers that add receipts change this entity's in-memory
     * state directly.
     */
    public List<NotificationReceiptEntity> getNotificationReceipts() {
        return notificationReceipts;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode boxes the long id, which gives Long.hashCode of its value.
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
        final NotificationModelEntity other = (NotificationModelEntity) obj;
        // Compares the boxed ids by value. Unsaved instances all share id 0, so they compare
        // equal, and a persisted entity's hash changes once its id is assigned.
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }
}
