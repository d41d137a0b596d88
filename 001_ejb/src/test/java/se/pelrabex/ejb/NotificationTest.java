/*
 * Exercises the notification service end to end: each test builds a repository, saves process
 * models as value maps, registers subscribers by address, by user and as a group, and attaches
 * them to models. It then saves and processes a publication and checks both the stored receipts
 * and the mail held by smtp. repository() must run first in each test, because model() and
 * publish() read the repository, snapshot and language ids it keeps in fields. body() demands
 * exactly one mail per address, so every address and title is made unique with a random UUID.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.ValueMap;

/**
 * Notifications and subscriptions: subscribers (e-mail, user, group) on a model; a publication mails each subscriber
 * address once, with a receipt per model whose token confirms it.
 */
class NotificationTest extends ContainerTest {

    /**
     * Group 1 is the run of word characters after the words "receipt code" in a mail body; the
     * first test matches it against the token field of the stored receipts.
     */
    private static final Pattern RECEIPT_CODE = Pattern.compile("receipt code (\\w+)");

    /**
     * Set by repository() and read by model() and publish(): the ids of this test's repository,
     * its first snapshot and its first language.
     */
    private long repositoryId;
    private long snapshotId;
    private long languageId;

    @Test
    void aPublicationMailsEverySubscriberAddressOnceWithTheTokenThatConfirmsItsReceipt() throws Exception {
        login("admin");
        repository();
        String title = "Invoice " + UUID.randomUUID();
        // APPROVED with notify set is the one combination the second test shows a publication
        // mails.
        ValueMap model = model(title, "APPROVED", true);
        long modelId = (Long) call("ModelService", "saveModel", snapshotId, model);
        // One subscriber reached by e-mail only, one reached only through the group, and one that
        // exists because a user with that address was created.
        String direct = address(), member = address(), user = address();
        long directId = subscriber(direct), memberId = subscriber(member), userId = userSubscriber(user);
        // A group is saved with ID 0 like any new subscriber and lists member subscriber ids.
        // directId is both a direct subscriber of the model and a group member, which lets the
        // test check that an address is mailed once.
        ValueMap group = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        group.putLong("ID", 0L);
        group.putBoolean("isGroup", true);
        group.putString("firstName", "Readers");
        group.putSet("members", Set.of(directId, memberId));
        long groupId = (Long) call("NotificationService", "saveSubscriber", group);
        for (long id : List.of(directId, userId, groupId)) {
            call("NotificationService", "addSubscriberToModel", modelId, id);
        }
        // The model lists the group itself, not its members: memberId is absent here but appears
        // among the receipts below.
        assertEquals(Set.of(directId, userId, groupId), ids((List<ValueMap>) call("NotificationService", "getSubscribersFromModel", modelId)));

        long publicationId = publish(modelId);

        // The notification model is found by publication id and the model's uuid; its ID is the
        // key for the receipts.
        long notificationModelId = ((ValueMap) call("NotificationService", "getNotificationModel", publicationId, model.getString("uuid"))).getLong("ID");
        List<ValueMap> receipts = (List<ValueMap>) call("NotificationService", "getNotificationReceipts", notificationModelId);
        // The group expands to directId and memberId, so the set holds exactly these three ids.
        // That directId is mailed only once is checked by body(), which fails on a second mail.
        assertEquals(Set.of(directId, memberId, userId), receipts.stream().map(r -> r.getLong("subscriberID")).collect(Collectors.toSet()));
        // body() also asserts one mail and the subject for each address.
        for (String address : List.of(member, user)) {
            assertTrue(body(address).contains(title));
        }
        // the web tier confirms the receipt that carries the token of the mail
        Matcher code = RECEIPT_CODE.matcher(body(direct));
        assertTrue(code.find());
        // Picks the receipt whose token equals the code from the mail; get() fails the test if no
        // receipt carries it.
        ValueMap receipt = receipts.stream().filter(r -> r.getString("token").equals(code.group(1))).findFirst().get();
        assertEquals(directId, receipt.getLong("subscriberID"));
        // The test sets only confirmed; confirmedTime is asserted below without being set here, so
        // saving the receipt must fill it.
        receipt.putBoolean("confirmed", true);
        call("NotificationService", "saveNotificationReceipt", receipt);
        ValueMap confirmed = (ValueMap) call("NotificationService", "getNotificationReceipt", notificationModelId, directId);
        assertTrue(confirmed.getBoolean("confirmed"));
        assertNotNull(confirmed.getDate("confirmedTime"));

        // a subscriber map names its user by id, as the store hands it out
        realmUser("admin");
        ValueMap admin = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        admin.putLong("ID", 0L);
        // The user is given by name, and getSubscribersByIds must hand the same name back.
        admin.putString("user", "admin");
        long adminId = (Long) call("NotificationService", "saveSubscriber", admin);
        assertEquals("admin", ((List<ValueMap>) call("NotificationService", "getSubscribersByIds", List.of(adminId))).get(0).getString("user"));
    }

    @Test
    void aPublicationNotifiesOnlyApprovedModelsThatAskForItAndEachRevisionOnce() throws Exception {
        login("admin");
        repository();
        String address = address();
        long subscriberId = subscriber(address);
        String silent = "Silent " + UUID.randomUUID(), editable = "Editable " + UUID.randomUUID(), approved = "Approved " + UUID.randomUUID();
        // Each model misses one condition except the last: silent is approved but does not ask for
        // notification, editable asks but is not approved, approved meets both.
        List<Long> models = List.of(
            (Long) call("ModelService", "saveModel", snapshotId, model(silent, "APPROVED", false)),
            (Long) call("ModelService", "saveModel", snapshotId, model(editable, "EDITABLE", true)),
            (Long) call("ModelService", "saveModel", snapshotId, model(approved, "APPROVED", true)));
        for (long modelId : models) {
            call("NotificationService", "addSubscriberToModel", modelId, subscriberId);
        }

        // publish() already processes the publication once; processing it again with the same
        // models must not notify again, since body() still expects one mail and one notification
        // model must remain.
        long publicationId = publish(models.toArray(new Long[0]));
        call("NotificationService", "processPublication", publicationId, models);

        String body = body(address);
        assertTrue(body.contains(approved));
        assertTrue(!body.contains(silent) && !body.contains(editable));
        assertEquals(1, ((List<ValueMap>) call("NotificationService", "getNotificationModels", publicationId)).size());
    }

    private void repository() throws Exception {
        Repository repository = createRepository("notifications");
        repositoryId = repository.getId();
        snapshotId = repository.getSnapshotIds().get(0);
        languageId = repository.getLanguages().get(0).getId();
    }

    /**
     * The title is keyed by language id; state and notify are the two inputs the publication
     * filters on.
     */
    private ValueMap model(String title, String state, boolean notify) {
        ValueMap model = object("ChartModelEntity", repositoryId);
        model.putString("modelType", "PROCESS");
        model.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title)));
        model.putString("workflowState", state);
        model.putBoolean("notify", notify);
        return model;
    }

    /** A publication of the repository's snapshot, processed for the given models. */
    private long publish(Long... modelIds) throws Exception {
        // ID 0 marks a new publication, and the random profileId gives each call a distinct
        // profile.
        ValueMap publication = new ValueMap(ValueMap.Type.FULL, "PublicationEntity");
        publication.putLong("ID", 0L);
        publication.putString("profileId", UUID.randomUUID().toString());
        publication.putLong("snapshotID", snapshotId);
        publication.putString("baseUrl", "https://publish.example.com");
        long publicationId = (Long) call("NotificationService", "savePublication", publication);
        call("NotificationService", "processPublication", publicationId, List.of(modelIds));
        return publicationId;
    }

    private long subscriber(String address) throws Exception {
        ValueMap subscriber = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        subscriber.putLong("ID", 0L);
        subscriber.putString("email", address);
        subscriber.putString("firstName", "Reader");
        return (Long) call("NotificationService", "saveSubscriber", subscriber);
    }

    /** A new user with the address; a user is a subscriber from the start. */
    private long userSubscriber(String address) throws Exception {
        // The user's global id is the address, which is how getSubscribersByEmails finds the
        // subscriber that came with the user; get(0) fails if there is none.
        UserEntity user = new UserEntity(UUID.randomUUID().toString(), "User", "Reader", false, false);
        user.setGlobalID(address);
        bean("MTUserBean", MTUserLocal.class).createUser(new User(user));
        List<ValueMap> subscribers = (List<ValueMap>) call("NotificationService", "getSubscribersByEmails", List.of(address));
        return subscribers.get(0).getLong("ID");
    }

    private static String address() {
        // The random local part gives every call its own mailbox.
        return UUID.randomUUID() + "@example.com";
    }

    private static Set<Long> ids(List<ValueMap> subscribers) {
        return subscribers.stream().map(s -> s.getLong("ID")).collect(Collectors.toSet());
    }

    /** The text of the one mail sent to the address. */
    private static String body(String address) throws Exception {
        // Messages are fetched for the address, so a second mail to it fails the count; getContent
        // is cast to String, so the mail is expected as plain text.
        MimeMessage[] mails = smtp.getReceivedMessagesForDomain(address);
        assertEquals(1, mails.length);
        assertEquals("Published models", mails[0].getSubject());
        return (String) mails[0].getContent();
    }
}
