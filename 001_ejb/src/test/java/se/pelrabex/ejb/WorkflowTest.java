/*
 * Runs model revisions through the workflow in the test container and checks the mails and log
 * that result. The shared repository and snapshot ids are set by newModel, which makes a new
 * repository on each call, so state and change act on the repository made last. The first test
 * steps a model from draft through review and approval, checks the mail sent to each role's
 * address, opens the next revision and reads the revision list and log. The second test checks
 * three refusals, and the third checks that a reviewer who has no address is reported back to the
 * client that saved the model.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.ClientCall;
import se.pelrabex.ejb.store.MTConfigLocal;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Revisions and workflow: a draft is handed in and taken on, sent for review and approval, which mails the draft
 * accepters, reviewers and approvers; the approval locks the revision, a new revision follows, and the revision
 * log records each step.
 */
class WorkflowTest extends ContainerTest {

    /**
     * Written by newModel and read by state, change and the service calls, so newModel must run
     * before any of them.
     */
    private long repositoryId;
    private long snapshotId;

    @Test
    void aDraftGoesThroughReviewAndApprovalToALockedRevisionMailingEachRole() throws Exception {
        login("config");
        // The server id is part of the approval link expected in the mails, and it is read while
        // logged in as the config user.
        String serverId = bean("MTConfigBean", MTConfigLocal.class).getServerId();
        login("admin");
        // The accepter gets privilege 2 to accept drafts, while the reviewer and the approver get
        // their roles per model through setWorkflowRoles.
        String accepter = user("accepter", 2), reviewer = user("reviewer", 0), approver = user("approver", 0);
        String title = "Order " + UUID.randomUUID();
        ValueMap model = newModel(title, "DRAFT");
        long modelId = (Long) call("ModelService", "saveModel", snapshotId, model);
        call("ModelService", "setWorkflowRoles", Map.of(modelId, Set.of(reviewer)), "REVIEWER");
        call("ModelService", "setWorkflowRoles", Map.of(modelId, Set.of(approver)), "APPROVER");

        // Each of these steps saves the model with only a new state, which moves it from DRAFT to
        // NEW, then EDITABLE, then UNDER_REVIEW. The log checked below has no entry for these
        // saves.
        state(modelId, "NEW");
        state(modelId, "EDITABLE");
        state(modelId, "UNDER_REVIEW");
        // Arguments after the state: the log message, a date, an empty map and false. The message
        // reappears in the log as the text of the CHANGES_IN_REVISION entry.
        call("ModelService", "updateWorkflowState", repositoryId, modelId, "UNDER_APPROVAL", "Reviewed", new Date(), new HashMap<>(), false);
        // Approval locks revision 0, and the log records it as LOCKED_MODEL_BY_USER with this
        // message.
        call("ModelService", "updateWorkflowState", repositoryId, modelId, "APPROVED", "Approved", new Date(), new HashMap<>(), false);

        assertEquals("Draft to accept: " + title, mail(accepter).getSubject());
        // The review and approval mails must both contain a link to the model under this server
        // and repository, with snapshot 0 in the path.
        String link = "https://approve.example.com/approve-web/servers/" + serverId + "/repositories/" + repositoryId
            + "/snapshots/0/models/" + modelId;
        MimeMessage toReviewer = mail(reviewer);
        assertEquals("Review requested: " + title, toReviewer.getSubject());
        assertTrue(((String) toReviewer.getContent()).contains(link));
        MimeMessage toApprover = mail(approver);
        assertEquals("Approval requested: " + title, toApprover.getSubject());
        assertTrue(((String) toApprover.getContent()).contains(link));

        // The result maps an entity type name to the ids created for it, and the new revision is
        // the single ChartModelEntity id.
        Map<String, Collection<Long>> created = (Map<String, Collection<Long>>) call("RevisionService", "newModel", snapshotId, modelId, new Date(), "Next");
        long nextId = created.get("ChartModelEntity").iterator().next();
        String uuid = model.getString("uuid");
        List<ValueMap> revisions = (List<ValueMap>) call("RevisionService", "getModelRevisions", repositoryId, uuid);
        // Each revision is written as id:number:locked:state, so the approved revision 0 must be
        // locked and the new revision 1 must be open and EDITABLE.
        assertEquals(List.of(modelId + ":0:true:APPROVED", nextId + ":1:false:EDITABLE"), revisions.stream()
            .map(r -> r.getLong("id") + ":" + r.getInteger("revisionNumber") + ":" + r.getBoolean("locked") + ":" + r.getString("workflowState"))
            .collect(Collectors.toList()));
        List<ValueMap> log = (List<ValueMap>) call("RevisionService", "getAllLogEntriesForModel", repositoryId, uuid);
        // Each log entry is written as reason:message:revision, and the expected entries are in
        // the order of the steps above.
        assertEquals(List.of("CHANGES_IN_REVISION:Reviewed:0", "LOCKED_MODEL_BY_USER:Approved:0", "NEW_MODEL_BY_USER:Next:1"), log.stream()
            .map(e -> e.getObject("reason") + ":" + e.getString("message") + ":" + e.getInteger("revisionNumber"))
            .collect(Collectors.toList()));
    }

    @Test
    void theWorkflowRefusesAUserWithoutTheRoleAModelWithoutApproversAndASecondLockOfARevision() throws Exception {
        login("admin");
        // The model starts under review and has no reviewer or approver set.
        ValueMap model = newModel("Refused", "UNDER_REVIEW");
        long modelId = (Long) call("ModelService", "saveModel", snapshotId, model);
        login("user");
        // The plain user lacks the workflow role, so the move is refused with
        // AccessDeniedException.
        refused(AccessDeniedException.class, () -> call("ModelService", "updateWorkflowState", repositoryId, modelId, "UNDER_APPROVAL", "", new Date(), new HashMap<>(), false));
        login("admin");
        // The admin passes the role check, but with no approver on the model the same move ends in
        // IllegalStateException.
        refused(IllegalStateException.class, () -> call("ModelService", "updateWorkflowState", repositoryId, modelId, "UNDER_APPROVAL", "", new Date(), new HashMap<>(), false));
        call("RevisionService", "lockModel", modelId, new Date(), Map.of(), "Locked");
        // A revision that is already locked cannot be locked again, which gives RevisionException.
        refused(RevisionException.class, () -> call("RevisionService", "lockModel", modelId, new Date(), Map.of(), "Again"));
    }

    @Test
    void aReviewerWithoutAnAddressIsReportedToTheClientThatSentTheModelForReview() throws Exception {
        login("admin");
        // No global id is set, so unlike the users from the user helper this reviewer has no mail
        // address.
        UserEntity noAddress = new UserEntity("reviewer-" + UUID.randomUUID(), "No", "Address", false, false);
        noAddress.setGroups("");
        String reviewer = bean("MTUserBean", MTUserLocal.class).createUser(new User(noAddress));
        long modelId = (Long) call("ModelService", "saveModel", snapshotId, newModel("Unreachable", "EDITABLE"));
        call("ModelService", "setWorkflowRoles", Map.of(modelId, Set.of(reviewer)), "REVIEWER");
        List<String> informed = new ArrayList<>();
        // Records each informUser call as user:category:unsent-keys, so the assertion below can
        // check who was told, at which level, and which recipients got no mail.
        ClientCall client = new ClientCall() {
            public void informUser(String user, Category category, Map<String, Object> params) {
                informed.add(user + ":" + category + ":" + ((Map<?, ?>) params.get("unsent")).keySet());
            }

            public void send(Map<String, Object> params) {
            }
        };
        // Going through the storage bean's call lets the save reach the client callback above,
        // which the plain call helper gives no handle to.
        bean("MTStorageBean", MTStorageLocal.class).call(Set.of(), client, "ModelService", "saveModel", new Object[] {snapshotId, change(modelId, "UNDER_REVIEW")});
        // Exactly one warning goes to the admin who saved, and it lists the one reviewer who could
        // not be mailed.
        assertEquals(List.of("admin:warn:[" + reviewer + "]"), informed);
    }

    /** A new model created by the realm user "admin", in a new repository, in the given workflow state. */
    private ValueMap newModel(String title, String state) throws Exception {
        realmUser("admin");
        Repository repository = createRepository("workflow");
        // Overwrites the shared ids, so any later state or change call uses this new repository.
        repositoryId = repository.getId();
        snapshotId = repository.getSnapshotIds().get(0);
        ValueMap model = object("ChartModelEntity", repositoryId);
        model.putString("modelType", "PROCESS");
        model.putMap("languageMap", Map.of(repository.getLanguages().get(0).getId(), Map.of("languageMapTitle", title)));
        // A header-type map that names the admin as creator, holding only the user id.
        ValueMap creator = new ValueMap(ValueMap.Type.HEADER, "UserEntity");
        creator.putString("userId", "admin");
        model.putValueMap("createdBy", creator);
        model.putString("workflowState", state);
        return model;
    }

    /** Saves the model with a new workflow state, as a client that has seen its latest change. */
    private void state(long modelId, String state) throws Exception {
        call("ModelService", "saveModel", snapshotId, change(modelId, state));
    }

    /** The model's new workflow state, as a client that has seen its latest change saves it. */
    private ValueMap change(long modelId, String state) {
        ValueMap model = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        model.putLong("id", modelId);
        model.putLong("repositoryID", repositoryId);
        model.putString("workflowState", state);
        model.setLastSeenDate(new Date());
        return model;
    }

    /** The one mail sent to a user's address. */
    private static MimeMessage mail(String userId) throws Exception {
        // User ids end in a random UUID, so each address is new in each run and holds only the
        // mails from this test; exactly one must be there, addressed to that user.
        MimeMessage[] mails = smtp.getReceivedMessagesForDomain(userId + "@example.com");
        assertEquals(1, mails.length);
        assertEquals(userId + "@example.com", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
        return mails[0];
    }

    /** A new user with its own address (user id @example.com) and server privileges (2: accepts drafts). */
    private String user(String name, int privilege) throws Exception {
        UserEntity user = new UserEntity(name + "-" + UUID.randomUUID(), name, "Last", false, false);
        // The global id is the address at which mail looks for this user's messages.
        user.setGlobalID(user.getUserId() + "@example.com");
        user.setGroups("");
        user.setPrivilege(privilege);
        return bean("MTUserBean", MTUserLocal.class).createUser(new User(user));
    }

    private static void refused(Class<? extends Exception> type, Executable call) {
        // The expected exception may arrive inside other exceptions, so the loop walks down the
        // cause chain until it reaches an instance of the type or runs out of causes. If there is
        // no match, the assertion message shows the innermost cause that was reached.
        Throwable t = assertThrows(Exception.class, call);
        while (!type.isInstance(t) && t.getCause() != null) {
            t = t.getCause();
        }
        assertTrue(type.isInstance(t), t.toString());
    }
}
