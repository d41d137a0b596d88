/*
 * Stores and serves the data behind e-mail notifications for chart models: publications,
 * notification records per model UUID and revision, per-subscriber receipts, and subscribers of
 * three kinds (plain e-mail, user and group). Data passes to callers as ValueMap records built
 * either from entities or from JPQL rows read column by column through JPQLResultSet. The main
 * flow is processPublication, which picks models that are flagged for notification, approved and
 * newer than what the publication already notified. For each such model it expands group
 * subscribers into their members, records a receipt per subscriber and hands the whole batch to
 * the notification bean. Save methods treat an ID of 0 as a create and otherwise change only the
 * keys present in the map; the remove methods first require an admin user.
 */
package se.pelrabex.ejb.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.apache.commons.validator.routines.EmailValidator;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.EmailSubscriberEntity;
import se.pelrabex.ejb.entities.GroupSubscriberEntity;
import se.pelrabex.ejb.entities.NotificationModelEntity;
import se.pelrabex.ejb.entities.NotificationReceiptEntity;
import se.pelrabex.ejb.entities.PublicationEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SubscriberEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.UserSubscriberEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ValueMap;

/**
 * The entity manager em and the helpers isUserAdmin and sortValueMaps are not declared here and
 * are inherited. Each public method works through that single entity manager.
 */
public class DBNotificationService extends AbstractDBService implements NotificationService {

  /**
   * Receives the collected mail batch at the end of processPublication, so setNotificationBean
   * must be called before that method runs.
   */
  private MTNotificationLocal notificationBean;

  public DBNotificationService(SessionContext ctx) {
    super(ctx);
  }

  @Override
  public void processPublication(long publicationID, List<Long> modelIds) {
    PublicationEntity publication = em.find(PublicationEntity.class, publicationID);
    // The nextX calls on the result set must follow the query's select order exactly, because each
    // call consumes the next column of the current row.
    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("NotificationService.modelsById").
            setParameter("modelIDs", modelIds).getResultList());

    MailNotifications mailNotifications = new MailNotifications();
    while (rs.nextRow()) {
      long id = rs.nextLong();
      String uuid = rs.nextString();
      int rev = rs.nextInteger();
      String workflowState = rs.nextString();
      Boolean notify = rs.nextBoolean();
      String title = rs.nextString();
      if (notify) {
        List<NotificationModelEntity> resultList = em.createNamedQuery("NotificationService.getNotificationModel", NotificationModelEntity.class).
                setParameter("publicationId", publicationID).
                setParameter("modelUUID", uuid).getResultList();
        // Send notification unless this publication already has a notification for the model
        // at this or a later revision, and only when the workflow state is "APPROVED"
        if (resultList.isEmpty() || rev > resultList.get(0).getRevision()) {
          if (workflowState.equals("APPROVED")) {
            // A group contributes its member ids and never its own id, and the Set merges
            // duplicates. For example, direct subscriber 5 plus group 9 with members {5, 7} gives
            // {5, 7}, so subscriber 5 gets one receipt, not two.
            List<ValueMap> subscribersVm = getSubscribersFromModel(id);
            Set<Long> subscribers = new HashSet<>();
            for (ValueMap subscriber : subscribersVm) {
              if (Boolean.TRUE.equals(subscriber.getBoolean("isGroup"))) {
                // The members set is the one filled in by collectSubscriberRelationships through
                // getSubscribersFromModel.
                subscribers.addAll(subscriber.<Long>getSet("members"));
              } else {
                subscribers.add(subscriber.getLong("ID"));
              }
            }
            NotificationModelEntity notificationModel = new NotificationModelEntity(publication, new Date(), uuid, rev, workflowState);
            // The model row is flushed before the receipts that refer to it are created in the
            // loop below.
            em.persist(notificationModel);
            em.flush();

            for (Long subscriberId : subscribers) {
              NotificationReceiptEntity notificationReceipt = createNotificationReceipt(notificationModel, subscriberId);
              mailNotifications.addMailNotification(notificationReceipt, title);
            }
          }
        }
      }
    }
    // Only receipts created in this call are in the batch. If no model qualified, an empty batch
    // is still passed on.
    notificationBean.sendNotifications(mailNotifications);
    em.flush();
  }

  @Override
  public ValueMap getPublication(String profileId, long snapshotID) {
    List<PublicationEntity> publications = em.createNamedQuery("NotificationService.getPublicationByProfileAndSnapshot", PublicationEntity.class).
            setParameter("profileId", profileId).
            setParameter("snapshotId", snapshotID).
            getResultList();
    // No match returns null. When several publications match the profile and snapshot, only the
    // first one the query returns is used.
    if (publications.isEmpty()) {
      return null;
    } else {
      return createPublicationValueMap(publications.get(0));
    }
  }

  @Override
  public ValueMap getPublicationByID(long publicationID) {
    // The entity is passed straight to createPublicationValueMap with no null check on the lookup
    // result.
    PublicationEntity publication = em.find(PublicationEntity.class, publicationID);
    return createPublicationValueMap(publication);
  }

  @Override
  public List<ValueMap> getNotificationReceipts(long notificationModelID) {
    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listNotificationReceipts").
            setParameter("notificationModelID", notificationModelID).getResultList());
    return getNotificationReceiptFromResult(rs);
  }

  /**
   * Unlike the method above, this returns the managed entities themselves rather than ValueMap
   * copies, so changes to them take part in the persistence context.
   */
  public List<NotificationReceiptEntity> getNotificationReceiptEntities(long notificationModelID) {
    return em.createNamedQuery("NotificationService.listNotificationReceiptEntities", NotificationReceiptEntity.class).
            setParameter("notificationModelID", notificationModelID).getResultList();
  }

  @Override
  public List<ValueMap> getNotificationModels(long publicationID) {
    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listNotificationModels").
            setParameter("publicationId", publicationID).getResultList());
    return getNotificationModelFromResult(rs);
  }

  @Override
  public ValueMap getNotificationModel(long publicationID, String modelUUID) {
    // Uses the same named query as processPublication's revision check. It returns the first match
    // or null when this publication has no record for the UUID.
    List<NotificationModelEntity> notificationModels = em.createNamedQuery("NotificationService.getNotificationModel", NotificationModelEntity.class).
            setParameter("publicationId", publicationID).
            setParameter("modelUUID", modelUUID).
            getResultList();
    if (notificationModels.isEmpty()) {
      return null;
    } else {
      return createNotificationModelValueMap(notificationModels.get(0));
    }
  }

  @Override
  public List<ValueMap> getNotificationModelsByUUID(String modelUUID) {
    List<NotificationModelEntity> notificationModels = em.createNamedQuery("NotificationService.getNotificationModelsByUUID", NotificationModelEntity.class).
            setParameter("modelUUID", modelUUID).
            getResultList();
    // Each entity becomes a FULL ValueMap through the entity-based overload of
    // createNotificationModelValueMap.
    return notificationModels.stream().map(m -> createNotificationModelValueMap(m)).collect(Collectors.toList());
  }

  @Override
  public List<ValueMap> getNotificationModelsByRevision(String modelUUID, int revision) {
    List<NotificationModelEntity> notificationModels = em.createNamedQuery("NotificationService.getNotificationModelsByRevision", NotificationModelEntity.class).
            setParameter("modelUUID", modelUUID).setParameter("rev", revision).
            getResultList();
    return notificationModels.stream().map(m -> createNotificationModelValueMap(m)).collect(Collectors.toList());
  }

  @Override
  public ValueMap getNotificationModelByID(long notificationModelID) {
    NotificationModelEntity notificationModel = em.find(NotificationModelEntity.class, notificationModelID);
    return createNotificationModelValueMap(notificationModel);
  }

  @Override
  public ValueMap getNotificationReceipt(long notificationModelID, Long subscriberID) {
    // Returns the first receipt for the model and subscriber pair, or null. Matching happens
    // entirely inside the named query.
    List<NotificationReceiptEntity> notificationReceipts = em.createNamedQuery("NotificationService.listNotificationReceiptsBySubscriber").
            setParameter("notificationModelID", notificationModelID).
            setParameter("subscriberID", subscriberID).
            getResultList();
    if (notificationReceipts.isEmpty()) {
      return null;
    } else {
      return createNotificationReceiptValueMap(notificationReceipts.get(0));
    }
  }

  @Override
  public void addSubscriberToModel(long modelID, long subscriberID) {
    // The subscription changes only through the managed ChartModelEntity. Nothing is persisted
    // explicitly; the change reaches the database when the persistence context is flushed.
    SubscriberEntity subscriber = em.find(SubscriberEntity.class, subscriberID);
    ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
    model.addSubscriber(subscriber);
  }

  @Override
  public void removeSubscriberFromModel(long modelID, long subscriberID) {
    SubscriberEntity subscriber = em.find(SubscriberEntity.class, subscriberID);
    ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
    model.removeSubscriber(subscriber);
  }

  @Override
  public List<ValueMap> getSubscribersFromModel(long modelID) {
    List<ValueMap> result = new ArrayList<>();

    JPQLResultSet rs;

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listEmailSubscribersInModel").
            setParameter("modelID", modelID).
            getResultList());
    result.addAll(getSubscribersFromEmailSubscribersResult(rs));

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listUserSubscribersInModel").
            setParameter("modelID", modelID).
            getResultList());
    result.addAll(getSubscribersFromUserSubscribersResult(rs));

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listGroupSubscribersInModel").
            setParameter("modelID", modelID).
            getResultList());
    result.addAll(getSubscribersFromGroupSubscribersResult(rs));

    return result;
  }

  @Override
  public List<ValueMap> getSubscribersFromModels(Long... modelIDs) {
    List<ValueMap> result = new ArrayList<>();

    JPQLResultSet rs;

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listEmailSubscribersInModels").
            setParameter("modelIDs", Arrays.asList(modelIDs)).
            setParameter("modelCount", modelIDs.length).
            getResultList());
    result.addAll(getSubscribersFromEmailSubscribersResult(rs));

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listUserSubscribersInModels").
            setParameter("modelIDs", Arrays.asList(modelIDs)).
            setParameter("modelCount", modelIDs.length).
            getResultList());
    result.addAll(getSubscribersFromUserSubscribersResult(rs));

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listGroupSubscribersInModels").
            setParameter("modelIDs", Arrays.asList(modelIDs)).
            setParameter("modelCount", modelIDs.length).
            getResultList());
    result.addAll(getSubscribersFromGroupSubscribersResult(rs));

    return result;
  }

  @Override
  public List<Long> getSubscriberIds() {
    // The ids from the three subscriber kinds are merged and then sorted in ascending order, so
    // the result does not show which kind each id belongs to.
    List<Long> result = new ArrayList<>();
    result.addAll(em.createNamedQuery("NotificationService.listEmailSubscriberIds").getResultList());
    result.addAll(em.createNamedQuery("NotificationService.listUserSubscriberIds").getResultList());
    result.addAll(em.createNamedQuery("NotificationService.listGroupSubscriberIds").getResultList());
    result.sort(Long::compareTo);
    return result;
  }

  @Override
  public List<String> getSubscriberEmails() {
    // User-subscriber e-mails come first and plain subscriber e-mails are appended to the same
    // list. Nothing removes duplicates.
    List resultList = em.createNamedQuery("NotificationService.listSubscriberUserEmails").getResultList();
    resultList.addAll(em.createNamedQuery("NotificationService.listSubscriberEmails").getResultList());
    return resultList;
  }

  @Override
  public List<ValueMap> getSubscribersByIds(List<Long> ids) {
    // Both lookups copy the helper's result into a new ArrayList before returning it.
    return new ArrayList<>(_getSubscribers(ids));
  }

  @Override
  public List<ValueMap> getSubscribersByEmails(List<String> emails) {
    return new ArrayList<>(_getSubscribersByEmail(emails));
  }

  @Override
  public long saveSubscriber(ValueMap vm) {
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    if (!"SubscriberEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a subscriber value map, type is: \"" + vm.getEntityTypeName() + "\"");
    }
    boolean isGroup = Boolean.TRUE.equals(vm.getBoolean("isGroup"));
    boolean isUser = vm.containsKey("user") && vm.getObject("user") != null;

    if (!isGroup && vm.containsKey("email")) {
      // The validator is requested with local addresses and local TLDs both disallowed. It runs
      // only for non-group maps that carry an email key, which includes user subscribers.
      EmailValidator validator = EmailValidator.getInstance(false, false);
      if (!validator.isValid(vm.getString("email"))) {
        throw new IllegalArgumentException("Not a valid email address");
      }
    }

    Long id = vm.getLong("ID");

    SubscriberEntity subscriber;
    if (id == 0L) {
      if (isGroup) {
        // A new group takes its name from firstName and its identifier from email. When email is
        // absent a random UUID string is used, so two unnamed new groups are both named new-group
        // but still get distinct identifiers.
        String groupName = vm.containsKey("firstName") ? vm.getString("firstName") : "new-group";
        String groupUuid = vm.containsKey("email") ? vm.getString("email") : UUID.randomUUID().toString();
        subscriber = new GroupSubscriberEntity(groupName, groupUuid);
      } else if (isUser) {
        subscriber = new UserSubscriberEntity(em.find(UserEntity.class, vm.getString("user")));
      } else {
        subscriber = new EmailSubscriberEntity();
      }
    } else {
      subscriber = em.find(SubscriberEntity.class, id);
    }

    // A map that sets both a user and isGroup is rejected here, after a new entity was built but
    // before it is persisted, so nothing is stored for it.
    if (isUser) {
      if (isGroup) {
        throw new IllegalStateException("Group cannot have a user");
      }
      UserEntity user = em.find(UserEntity.class, vm.getString("user"));
      ((UserSubscriberEntity)subscriber).setUser(user);
    } else {
      // Only keys present in the map are applied, which allows partial updates. The casts expect
      // an existing non-group, non-user id to belong to an EmailSubscriberEntity.
      if (!isGroup && vm.containsKey("email")) { ((EmailSubscriberEntity)subscriber).setEmail(vm.getString("email")); }
      if (!isGroup && vm.containsKey("firstName")) { ((EmailSubscriberEntity)subscriber).setFirstName(vm.getString("firstName")); }
      if (!isGroup && vm.containsKey("lastName")) { ((EmailSubscriberEntity)subscriber).setLastName(vm.getString("lastName")); }
    }

    if (isGroup && vm.containsKey("members")) {
      // The members set in the map is treated as the complete new membership; ids missing from it
      // are removed from the group.
      updateGroupMembers((GroupSubscriberEntity)subscriber, vm.getSet("members"));
    }

    // Save
    if (id == 0L) {
      em.persist(subscriber);
      em.flush();
    }
    return subscriber.getId();
  }

  @Override
  public void removeSubscriber(Long id) {
    // The admin check runs before any lookup, so a non-admin caller gets AccessDeniedException
    // even for an id that does not exist.
    if (!isUserAdmin()) {
      throw new AccessDeniedException("Only admin can remove subscribers.");
    }
    SubscriberEntity subscriber = em.find(SubscriberEntity.class, id);
    em.remove(subscriber);
  }

  @Override
  public void removePublication(Long publicationID) {
    if (!isUserAdmin()) {
      throw new AccessDeniedException("Only admin can remove publications.");
    }
    PublicationEntity publication = em.find(PublicationEntity.class, publicationID);
    em.remove(publication);
    em.flush();
  }

  @Override
  public void removeNotificationModel(Long notificationModelID) {
    if (!isUserAdmin()) {
      throw new AccessDeniedException("Only admin can remove notification models.");
    }
    NotificationModelEntity notificationModel = em.find(NotificationModelEntity.class, notificationModelID);
    em.remove(notificationModel);
    em.flush();
  }

  @Override
  public void removeNotificationReceipt(Long notificationModelID, Long subscriberId) {
    if (!isUserAdmin()) {
      throw new AccessDeniedException("Only admin can remove notification receipts.");
    }
    // The receipt is located by the model and subscriber pair through findNotificationReceipt,
    // which returns null when none matches.
    NotificationReceiptEntity notificationReceipt = findNotificationReceipt(notificationModelID, subscriberId);
    em.remove(notificationReceipt);
    em.flush();
  }

  @Override
  public long savePublication(ValueMap vm) {
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    if (!"PublicationEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a publication value map, type is: \"" + vm.getEntityTypeName() + "\"");
    }

    Long publicationId = vm.getLong("ID");

    PublicationEntity publication;
    if (publicationId == 0L) {
      String profileId = vm.getString("profileId");
      SnapshotEntity snapshot = em.find(SnapshotEntity.class, vm.getLong("snapshotID"));
      String baseUrl = vm.getString("baseUrl");
      publication = new PublicationEntity(new Date(), profileId, snapshot, baseUrl);
      em.persist(publication);
      em.flush();
    } else {
      publication = em.find(PublicationEntity.class, publicationId);
    }

    if (vm.containsKey("publishDate")) { publication.setPublishDate(vm.getDate("publishDate")); }
    if (vm.containsKey("baseUrl")) { publication.setBaseUrl(vm.getString("baseUrl")); }
    return publication.getId();
  }

  @Override
  public long saveNotificationModel(ValueMap vm) {
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    if (!"NotificationModelEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a notification model value map, type is: \"" + vm.getEntityTypeName() + "\"");
    }

    Long notificationModelId = vm.getLong("ID");

    NotificationModelEntity notificationModel;
    if (notificationModelId == 0L) {
      PublicationEntity publication = em.find(PublicationEntity.class, vm.getLong("publicationID"));
      notificationModel = new NotificationModelEntity(publication, new Date(), vm.getString("modelUUID"), vm.getInteger("revision"), vm.getString("workflowState"));
      em.persist(notificationModel);
      em.flush();
    } else {
      notificationModel = em.find(NotificationModelEntity.class, notificationModelId);
    }

    if (vm.containsKey("modelUUID")) { notificationModel.setModelUuid(vm.getString("modelUUID")); }
    if (vm.containsKey("revision")) { notificationModel.setRevision(vm.getInteger("revision")); }
    if (vm.containsKey("workflowState")) { notificationModel.setWorkflowState(vm.getString("workflowState")); }
    if (vm.containsKey("publishDate")) { notificationModel.setPublishDate(vm.getDate("publishDate")); }
    return notificationModel.getId();
  }

  @Override
  public void saveNotificationReceipt(ValueMap vm) {
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    if (!"NotificationReceiptEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a notification receipt value map, type is: \"" + vm.getEntityTypeName() + "\"");
    }

    Long notificationModelId = vm.getLong("notificationModelID");
    Long subscriberId = vm.getLong("subscriberID");

    // The lookup happens before the new check, so the pair's existing receipt is reused for
    // updates and blocks duplicate creation.
    NotificationReceiptEntity notificationReceipt = findNotificationReceipt(notificationModelId, subscriberId);

    if (Boolean.TRUE.equals(vm.getBoolean("new"))) {
      if (notificationReceipt != null) {
        throw new RuntimeException("notification receipt already exists");
      }
      NotificationModelEntity notificationModel = em.find(NotificationModelEntity.class, notificationModelId);
      SubscriberEntity subscriber = em.find(SubscriberEntity.class, subscriberId);
      notificationReceipt = new NotificationReceiptEntity(notificationModel, subscriber);
      em.persist(notificationReceipt);
      em.flush();
    }

    if (vm.containsKey("confirmed")) { notificationReceipt.setConfirmed(vm.getBoolean("confirmed")); }
    if (vm.containsKey("token")) { notificationReceipt.setToken(vm.getString("token")); }
    if (vm.containsKey("bulkToken")) { notificationReceipt.setBulkToken(vm.getString("bulkToken")); }
  }

  /**
   * Injects the bean that processPublication hands its mail batch to.
   */
  public void setNotificationBean(MTNotificationLocal notificationBean) {
    this.notificationBean = notificationBean;
  }

  /**
   * Each receipt is persisted and flushed as soon as it is built, inside processPublication's
   * subscriber loop.
   */
  private NotificationReceiptEntity createNotificationReceipt(NotificationModelEntity notificationModel, Long subscriberId) {
    SubscriberEntity subscriber = em.find(SubscriberEntity.class, subscriberId);
    NotificationReceiptEntity notificationReceipt = new NotificationReceiptEntity(notificationModel, subscriber);
    em.persist(notificationReceipt);
    em.flush();
    return notificationReceipt;
  }

  /**
   * Turns every remaining row into a receipt map, one row per map, in the order the query returns.
   */
  private List<ValueMap> getNotificationReceiptFromResult(JPQLResultSet rs) {
    List<ValueMap> list = new ArrayList<>();
    while (rs.nextRow()) {
      list.add(createNotificationReceiptValueMap(rs));
    }
    return list;
  }

  /**
   * Same row-by-row conversion for notification model rows. Column order is fixed by
   * createNotificationModelValueMap.
   */
  private List<ValueMap> getNotificationModelFromResult(JPQLResultSet rs) {
    List<ValueMap> list = new ArrayList<>();
    while (rs.nextRow()) {
      list.add(createNotificationModelValueMap(rs));
    }
    return list;
  }

  /**
   * This helper and the two below differ only in the row converter. Each then adds members, groups
   * and models to its own batch.
   */
  private List<ValueMap> getSubscribersFromEmailSubscribersResult(JPQLResultSet rs) {
    List<ValueMap> list = new ArrayList<>();
    while (rs.nextRow()) {
      list.add(createSubscriberValueMapForEmailSubscriber(rs));
    }
    collectSubscriberRelationships(list);
    return list;
  }

  private List<ValueMap> getSubscribersFromUserSubscribersResult(JPQLResultSet rs) {
    List<ValueMap> list = new ArrayList<>();
    while (rs.nextRow()) {
      list.add(createSubscriberValueMapForUserSubscriber(rs));
    }
    collectSubscriberRelationships(list);
    return list;
  }

  private List<ValueMap> getSubscribersFromGroupSubscribersResult(JPQLResultSet rs) {
    List<ValueMap> list = new ArrayList<>();
    while (rs.nextRow()) {
      list.add(createSubscriberValueMapForGroupSubscriber(rs));
    }
    collectSubscriberRelationships(list);
    return list;
  }

  /**
   * An empty id list skips all three queries and returns an empty list. The requested ids are
   * passed to sortValueMaps with the ID key after the relationships are added.
   */
  private List<ValueMap> _getSubscribers(List<Long> ids) {
    List<ValueMap> result = new ArrayList<>();

    if (!ids.isEmpty()) {
      JPQLResultSet rs;

      rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listEmailSubscribersByIds").
              setParameter("ids", ids).
              getResultList());
      while (rs.nextRow()) {
        ValueMap map = createSubscriberValueMapForEmailSubscriber(rs);
        map.setType(ValueMap.Type.FULL);
        result.add(map);
      }

      rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listUserSubscribersByIds").
              setParameter("ids", ids).
              getResultList());
      while (rs.nextRow()) {
        ValueMap map = createSubscriberValueMapForUserSubscriber(rs);
        map.setType(ValueMap.Type.FULL);
        result.add(map);
      }

      rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listGroupSubscribersByIds").
              setParameter("ids", ids).
              getResultList());
      while (rs.nextRow()) {
        ValueMap map = createSubscriberValueMapForGroupSubscriber(rs);
        map.setType(ValueMap.Type.FULL);
        result.add(map);
      }
    }

    collectSubscriberRelationships(result);
    sortValueMaps(result, "ID", ids);
    return result;
  }

  /**
   * Same three-kind lookup as _getSubscribers but matched by e-mail. The requested e-mails are
   * passed to sortValueMaps with the email key.
   */
  private List<ValueMap> _getSubscribersByEmail(List<String> emails) {
    List<ValueMap> result = new ArrayList<>();

    if (!emails.isEmpty()) {
      JPQLResultSet rs;

      rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listEmailSubscribersByEmails").
              setParameter("emails", emails).
              getResultList());
      while (rs.nextRow()) {
        ValueMap map = createSubscriberValueMapForEmailSubscriber(rs);
        map.setType(ValueMap.Type.FULL);
        result.add(map);
      }

      rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listUserSubscribersByEmails").
              setParameter("emails", emails).
              getResultList());
      while (rs.nextRow()) {
        ValueMap map = createSubscriberValueMapForUserSubscriber(rs);
        map.setType(ValueMap.Type.FULL);
        result.add(map);
      }

      rs = new JPQLResultSet(em.createNamedQuery("NotificationService.listGroupSubscribersByEmails").
              setParameter("emails", emails).
              getResultList());
      while (rs.nextRow()) {
        ValueMap map = createSubscriberValueMapForGroupSubscriber(rs);
        map.setType(ValueMap.Type.FULL);
        result.add(map);
      }
    }

    collectSubscriberRelationships(result);
    sortValueMaps(result, "email", emails);
    return result;
  }

  /**
   * Expects rows of ID, email, firstName and lastName in that order. user is stored as null and
   * isGroup as false so every subscriber map has the same keys.
   */
  private ValueMap createSubscriberValueMapForEmailSubscriber(JPQLResultSet rs) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
    map.putLong("ID", rs.nextLong());
    map.putString("email", rs.nextString());
    map.putString("firstName", rs.nextString());
    map.putString("lastName", rs.nextString());
    map.putString("user", null);
    map.putBoolean("isGroup", false);
    return map;
  }

  /**
   * Only ID and user id come from the row; the rest is read from the UserEntity. email uses the
   * user's global ID and falls back to the user id when that is null. The map also gets an
   * avatar24 key that the other two kinds lack.
   */
  private ValueMap createSubscriberValueMapForUserSubscriber(JPQLResultSet rs) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
    map.putLong("ID", rs.nextLong());
    String userId = rs.nextString();
    UserEntity user = em.find(UserEntity.class, userId);
    map.putString("user", userId);
    map.putString("email", user.getGlobalID() != null ? user.getGlobalID() : user.getUserId());
    map.putString("firstName", user.getFirstName());
    map.putString("lastName", user.getLastName());
    map.putString("avatar24", user.getAvatar24());
    map.putBoolean("isGroup", false);
    return map;
  }

  /**
   * The second column is stored under email and the third under firstName, the same keys
   * saveSubscriber reads a group's identifier and name from. lastName and user are always null
   * here.
   */
  private ValueMap createSubscriberValueMapForGroupSubscriber(JPQLResultSet rs) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
    map.putLong("ID", rs.nextLong());
    map.putString("email", rs.nextString());
    map.putString("firstName", rs.nextString());
    map.putString("lastName", null);
    map.putString("user", null);
    map.putBoolean("isGroup", true);
    return map;
  }

  /**
   * Dereferences the snapshot, so a publication without one would fail here.
   */
  private ValueMap createPublicationValueMap(PublicationEntity publication) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "PublicationEntity");
    map.putLong("ID", publication.getId());
    map.putString("profileId", publication.getProfileId());
    map.putLong("snapshotID", publication.getSnapshot().getId());
    map.putDate("publishDate", publication.getPublishDate());
    map.putString("baseUrl", publication.getBaseUrl());
    return map;
  }

  /**
   * Columns must arrive as ID, publicationID, modelUUID, workflowState, revision, publishDate, in
   * that order.
   */
  private ValueMap createNotificationModelValueMap(JPQLResultSet rs) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "NotificationModelEntity");
    map.putLong("ID", rs.nextLong());
    map.putLong("publicationID", rs.nextLong());
    map.putString("modelUUID", rs.nextString());
    map.putString("workflowState", rs.nextString());
    map.putInteger("revision", rs.nextInteger());
    map.putDate("publishDate", rs.nextDate());
    return map;
  }

  /**
   * Entity-based twin of the overload above. It produces the same keys, so callers cannot tell
   * which path built a map.
   */
  private ValueMap createNotificationModelValueMap(NotificationModelEntity notificationModel) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "NotificationModelEntity");
    map.putLong("ID", notificationModel.getId());
    map.putLong("publicationID", notificationModel.getPublication().getId());
    map.putString("modelUUID", notificationModel.getModelUuid());
    map.putString("workflowState", notificationModel.getWorkflowState());
    map.putInteger("revision", notificationModel.getRevision());
    map.putDate("publishDate", notificationModel.getPublishDate());
    return map;
  }

  /**
   * Columns must arrive as notificationModelID, subscriberID, confirmed, token, bulkToken,
   * confirmedTime, in that order.
   */
  private ValueMap createNotificationReceiptValueMap(JPQLResultSet rs) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "NotificationReceiptEntity");
    map.putLong("notificationModelID", rs.nextLong());
    map.putLong("subscriberID", rs.nextLong());
    map.putBoolean("confirmed", rs.nextBoolean());
    map.putString("token", rs.nextString());
    map.putString("bulkToken", rs.nextString());
    map.putDate("confirmedTime", rs.nextDate());
    return map;
  }

  /**
   * Builds the same keys as the row-based overload, including confirmedTime, which no save method
   * in this class sets.
   */
  private ValueMap createNotificationReceiptValueMap(NotificationReceiptEntity notificationReceipt) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "NotificationReceiptEntity");
    map.putLong("notificationModelID", notificationReceipt.getNotificationModel().getId());
    map.putLong("subscriberID", notificationReceipt.getSubscriber().getId());
    map.putBoolean("confirmed", notificationReceipt.isConfirmed());
    map.putString("token", notificationReceipt.getToken());
    map.putString("bulkToken", notificationReceipt.getBulkToken());
    map.putDate("confirmedTime", notificationReceipt.getConfirmedTime());
    return map;
  }

  /**
   * Mutates each map in place, adding members (member ids), groups (entries of group id to group
   * name) and models (entries of model id to the value in the third subscription column). Group
   * membership and names are loaded for all groups, while subscriptions are limited to the given
   * ids. An empty collection returns before any query, so its maps get none of these keys.
   */
  private void collectSubscriberRelationships(Collection<ValueMap> subscribers) {
    if (subscribers.isEmpty()) {
      return;
    }
    List<Long> idList = subscribers.stream().map(s -> s.getLong("ID")).collect(Collectors.toList());
    Map<Long, Set<Long>> members = new HashMap<>();
    Map<Long, Set<Long>> groups = new HashMap<>();
    Map<Long, String> groupNames = new HashMap<>();
    Map<Long, Set<Map.Entry<Long, Long>>> models = new HashMap<>();
    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("NotificationService.getAllGroupMembers").getResultList());
    while (rs.nextRow()) {
      long group = rs.nextLong();
      long member = rs.nextLong();
      // One pass fills both directions. Rows (9,5) and (9,7) give members {9: {5, 7}} and groups
      // {5: {9}, 7: {9}}.
      members.computeIfAbsent(group, (key) -> new HashSet<>()).add(member);
      groups.computeIfAbsent(member, (key) -> new HashSet<>()).add(group);
    }
    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.getGroupNames").getResultList());
    while (rs.nextRow()) {
      groupNames.put(rs.nextLong(), rs.nextStringNotNull());
    }
    // Each of the three subscription queries adds to the same models map, so a subscriber found by
    // more than one query keeps every entry.
    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.getEmailSubscriptions").setParameter("idList", idList).getResultList());
    addSubscriptions(models, rs);

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.getUserSubscriptions").setParameter("idList", idList).getResultList());
    addSubscriptions(models, rs);

    rs = new JPQLResultSet(em.createNamedQuery("NotificationService.getGroupSubscriptions").setParameter("idList", idList).getResultList());
    addSubscriptions(models, rs);

    subscribers.forEach(vm -> {
      long id = vm.getLong("ID");
      // Subscribers with no entry get an empty set rather than null, so callers can iterate
      // members, groups and models without checks.
      vm.putSet("members", Optional.ofNullable(members.get(id)).orElse(new HashSet<>()));
      Set<Long> groupIds = groups.get(id);
      if (groupIds == null) {
        vm.putSet("groups", new HashSet<>());
      } else {
        // A group id missing from groupNames becomes an entry with a null name.
        vm.putSet("groups", groupIds.stream().map((groupId) -> new AbstractMap.SimpleEntry(groupId, groupNames.get(groupId))).collect(Collectors.toSet()));
      }
      vm.putSet("models", Optional.ofNullable(models.get(id)).orElse(new HashSet<>()));
    });
  }

  private void addSubscriptions(Map<Long, Set<Map.Entry<Long, Long>>> models, JPQLResultSet rs) {
    // Rows are read as subscriber, model, and a third id, and stored as a model-to-third-id entry.
    // Being a set, it collapses repeated pairs.
    while (rs.nextRow()) {
      long subscriber = rs.nextLong();
      long model = rs.nextLong();
      long repo = rs.nextLong();
      models.computeIfAbsent(subscriber, (key) -> new HashSet<>()).add(new AbstractMap.SimpleEntry(model, repo));
    }
  }

  /**
   * Applies the difference between stored and requested membership. With current {5, 7} and new
   * {7, 8}, 5 is removed, 8 is added and 7 is left alone. Ids with no subscriber are skipped. The
   * inverse groups set is updated only for e-mail and user subscribers, so a group added as a
   * member of another group changes only this group's side.
   */
  private void updateGroupMembers(GroupSubscriberEntity group, Set<Long> newMembers) {
    Set<Long> currentMembers = new HashSet<>();
    // Current members are read by query with the group id as positional parameter 1, not taken
    // from the entity's collection.
    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("NotificationService.getGroupMembers").setParameter(1, group.getId()).getResultList());
    while (rs.nextRow()) {
      currentMembers.add(rs.nextLong());
    }

    // Changes are made on a copy of the group's member set and written back in one setMembers call
    // at the end.
    Set<SubscriberEntity> members = new HashSet<>(group.getMembers());

    for (long id : currentMembers) {
      if (!newMembers.contains(id)) {
        SubscriberEntity member = em.find(SubscriberEntity.class, id);
        if (member != null) {
          members.remove(member);
          if (member instanceof EmailSubscriberEntity) {
            ((EmailSubscriberEntity)member).getGroups().remove(group);
          }
          if (member instanceof UserSubscriberEntity) {
            ((UserSubscriberEntity)member).getGroups().remove(group);
          }
        }
      }
    }

    for (long id : newMembers) {
      if (!currentMembers.contains(id)) {
        SubscriberEntity member = em.find(SubscriberEntity.class, id);
        if (member != null) {
          members.add(member);
          if (member instanceof EmailSubscriberEntity) {
            ((EmailSubscriberEntity)member).getGroups().add(group);
          }
          if (member instanceof UserSubscriberEntity) {
            ((UserSubscriberEntity)member).getGroups().add(group);
          }
        }
      }
    }

    group.setMembers(members);
  }

  private static enum SubscriberType {
    EMAIL, USER, GROUP;
  }

  /**
   * Tries e-mail subscribers first, then user subscribers. Any other id yields GROUP, including an
   * id that matches no subscriber at all.
   */
  private SubscriberType getSubscriberType(Long subscriberID) {
    // Check for existance of registered e-mail subscriber:
    EmailSubscriberEntity emailSubscriber = em.find(EmailSubscriberEntity.class, subscriberID);
    if (emailSubscriber != null) {
      return SubscriberType.EMAIL;
    }

    // Check for existance of user subscriber:
    UserSubscriberEntity userSubscriber = em.find(UserSubscriberEntity.class, subscriberID);
    if (userSubscriber != null) {
      return SubscriberType.USER;
    }

    return SubscriberType.GROUP;
  }

  /**
   * The subscriber id is bound to positional parameters 2, 3 and 4 and the model id to 1. No match
   * returns null; more than one match throws NonUniqueResultException with both ids in the
   * message.
   */
  private NotificationReceiptEntity findNotificationReceipt(Long notificationModelId, Long subscriberId) {
    Query query = em.createNamedQuery("NotificationService.findNotificationReceipt", NotificationReceiptEntity.class);
    query.setParameter(1, notificationModelId);
    query.setParameter(2, subscriberId);
    query.setParameter(3, subscriberId);
    query.setParameter(4, subscriberId);
    List<NotificationReceiptEntity> results = (List<NotificationReceiptEntity>)query.getResultList();
    if (results.isEmpty()) {
      return null;
    }
    if (results.size() > 1) {
      throw new NonUniqueResultException("Found multiple notification receipts for "
        + "notificationModelId : " + notificationModelId
        + " and subscriberId : " + subscriberId + ".");
    }
    return results.get(0);
  }
}
