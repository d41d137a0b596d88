/*
 * A JPA entity for the "notification_receipt" table. Each row records that one subscriber received
 * one notification model, with a confirmation flag and time, a random token and a bulk token. The
 * subscriber is stored in one of three typed, lazy many-to-one fields (email, user or group),
 * chosen by its runtime type. getSubscriber returns the first non-null one in that order. The
 * string id is built in the constructor from the model id and subscriber ids, so the model and
 * subscriber should already have their generated ids when a receipt is created.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.RandomStringUtils;

@Entity
@Table(name = "notification_receipt")
public class NotificationReceiptEntity implements Serializable{
    /**
     * A string key built in the constructor; no generator is used.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "confirmed")
    private boolean confirmed = false;

    @Column(name = "token")
    private String token;

    /**
     * Stored and returned as given; nothing in this class sets it.
     */
    @Column(name = "bulk_token")
    private String bulkToken;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "confirmed_time")
    private Date confirmedTime;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_notification_model")
    private NotificationModelEntity notificationModel;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_email_subscriber")
    private EmailSubscriberEntity emailSubscriber;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user_subscriber")
    private UserSubscriberEntity userSubscriber;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group_subscriber")
    private GroupSubscriberEntity groupSubscriber;
    
    public NotificationReceiptEntity(){
        
    }
    
    /**
     * notificationModel must not be null, because its id is read below.
     */
    public NotificationReceiptEntity(NotificationModelEntity notificationModel, SubscriberEntity subscriber){
        this.notificationModel = notificationModel;

        // A subscriber that is none of the three subtypes, or null, leaves all three references
        // null.
        if(subscriber instanceof EmailSubscriberEntity){
            this.emailSubscriber = (EmailSubscriberEntity)subscriber;
        }else if(subscriber instanceof UserSubscriberEntity){
            this.userSubscriber = (UserSubscriberEntity)subscriber;
        }else if(subscriber instanceof GroupSubscriberEntity){
            this.groupSubscriber = (GroupSubscriberEntity)subscriber;
        }

        // Builds "modelId,emailId,userId,groupId" with 0 for each unused kind. For example, model
        // 12 with user subscriber 5 gives "12,0,5,0". An unsaved model or subscriber contributes
        // 0.
        this.id = notificationModel.getId() + "," + ((emailSubscriber != null)? emailSubscriber.getId() : 0L) + "," +
                  ((userSubscriber != null)? userSubscriber.getId() : 0L) + "," + ((groupSubscriber != null)? groupSubscriber.getId() : 0L);

        // Seven characters drawn by SecureRandom. With start and end both 0 and letters and
        // numbers enabled, only ASCII letters and digits are produced.
        this.token = RandomStringUtils.random(7, 0, 0, true, true, null, new SecureRandom());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NotificationModelEntity getNotificationModel() {
        return notificationModel;
    }

    public void setNotificationModel(NotificationModelEntity notificationModel) {
        this.notificationModel = notificationModel;
    }

    /**
     * Checks email, then user, then group, and returns null when none is set.
     */
    public SubscriberEntity getSubscriber(){
        if(emailSubscriber != null){
            return emailSubscriber;
        }else if (userSubscriber != null){
            return userSubscriber;
        }else if (groupSubscriber != null){
            return groupSubscriber;
        }

        return null;
    }

    /**
     * Sets only the field matching the subscriber's type. It neither clears the other two nor
     * rebuilds the id, so an earlier reference of another kind stays set and can still win in
     * getSubscriber.
     */
    public void setSubscriber(SubscriberEntity subscriber){
        if(subscriber instanceof EmailSubscriberEntity){
            this.emailSubscriber = (EmailSubscriberEntity)subscriber;
        }else if(subscriber instanceof UserSubscriberEntity){
            this.userSubscriber = (UserSubscriberEntity)subscriber;
        }else if(subscriber instanceof GroupSubscriberEntity){
            this.groupSubscriber = (GroupSubscriberEntity)subscriber;
        }
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;

        // Each call with true overwrites confirmedTime with the current time, while a call with
        // false leaves the last time in place.
        if(confirmed) {
            this.confirmedTime = new Date();
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBulkToken() {
        return bulkToken;
    }

    public void setBulkToken(String bulkToken) {
        this.bulkToken = bulkToken;
    }

    public Date getConfirmedTime() {
        return confirmedTime;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes only the string id, matching equals.
        hash = 59 * hash + Objects.hashCode(this.id);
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
        final NotificationReceiptEntity other = (NotificationReceiptEntity) obj;
        return Objects.equals(this.id, other.id);
    }
}
