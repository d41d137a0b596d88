/*
 * Declares the store operations on publications, the notification models they hold, receipts per
 * notification model and subscriber, and subscribers themselves. Lookups go by numeric id, or by
 * model UUID with or without a revision. Saving a publication, a notification model or a
 * subscriber returns a long. Saving a receipt returns nothing.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for publications, notifications and subscribers.
 */
public interface NotificationService {

    void processPublication(long publicationID, List<Long> modelIds);

    ValueMap getPublication(String profileId, long snapshotID);

    ValueMap getPublicationByID(long publicationID);

    List<ValueMap> getNotificationReceipts(long notificationModelID);

    List<ValueMap> getNotificationModels(long publicationID);

    ValueMap getNotificationModel(long publicationID, String modelUUID);

    List<ValueMap> getNotificationModelsByUUID(String modelUUID);

    /**
     * Narrows the UUID lookup above to one revision number.
     */
    List<ValueMap> getNotificationModelsByRevision(String modelUUID, int revision);

    ValueMap getNotificationModelByID(long notificationModelID);

    /**
     * The subscriber id is a boxed Long here, unlike the long ids of the subscriber methods below.
     */
    ValueMap getNotificationReceipt(long notificationModelID, Long subscriberID);

    void addSubscriberToModel(long modelID, long subscriberID);

    void removeSubscriberFromModel(long modelID, long subscriberID);

    List<ValueMap> getSubscribersFromModel(long modelID);

    /**
     * Varargs, so callers pass any number of model ids, or none.
     */
    List<ValueMap> getSubscribersFromModels(Long... modelIDs);

    List<Long> getSubscriberIds();

    List<String> getSubscriberEmails();

    List<ValueMap> getSubscribersByIds(List<Long> ids);

    List<ValueMap> getSubscribersByEmails(List<String> emails);

    long saveSubscriber(ValueMap vm);

    void removeSubscriber(Long id);

    void removePublication(Long publicationID);

    void removeNotificationModel(Long notificationModelID);

    void removeNotificationReceipt(Long notificationModelID, Long subscriberId);

    long savePublication(ValueMap vm);

    long saveNotificationModel(ValueMap vm);

    /**
     * Receipts have no id of their own in this interface; removal takes the notification model id
     * and the subscriber id.
     */
    void saveNotificationReceipt(ValueMap vm);
}
