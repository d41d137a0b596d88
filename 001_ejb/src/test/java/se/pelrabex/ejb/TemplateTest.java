/*
 * Checks the whole template flow against the running container. An admin builds a repository with
 * one model and one description and marks it as a template. The test then copies it for the
 * source's owner, collecting the progress maps the copy sends and the mail it triggers. Next it
 * reads the copy many times while another thread keeps changing the database schema. Last, it
 * checks that the copy holds new model ids with the same texts and that the template still holds
 * only its own model.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.store.ClientCall;
import se.pelrabex.ejb.store.MTRepositoryLocal;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.ValueMap;

/** Templates: a repository made a template is copied, with what it holds, into a new repository of a new owner. */
class TemplateTest extends ContainerTest {

    @Test
    @SuppressWarnings("unchecked")
    void copiesATemplateWithItsModelsAndDescriptionsReportingProgressAndMailing() throws Exception {
        login("admin");
        MTRepositoryLocal repositories = bean("MTRepositoryBean", MTRepositoryLocal.class);
        Repository source = createRepository("template");
        long sourceId = source.getId();
        // The model and the description go into the source's first snapshot and first language, so
        // the copy's first language is where their texts must turn up later.
        long snapshotId = source.getSnapshotIds().get(0);
        long languageId = source.getLanguages().get(0).getId();
        long modelId = saveModel(snapshotId, sourceId, languageId, "Template model");
        ValueMap type = object("DescriptionTypeEntity", sourceId);
        type.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Type")));
        saveDescription(sourceId, saveDescriptionType(type), modelId, languageId, "Description text");
        // The template flag is set through the service before copying, and getTemplates must
        // already list the source afterwards.
        call("RepositoryService", "setTemplate", sourceId, true);
        assertTrue(repositories.getTemplates().stream().anyMatch(r -> r.getId() == sourceId));

        Repository template = new Repository();
        template.setName("Copy " + UUID.randomUUID());
        template.setTemplateId(sourceId);
        String mail = UUID.randomUUID() + "@example.com";
        BlockingQueue<Map<String, Object>> sent = new LinkedBlockingQueue<>();
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        // Progress reaches the test only through QueueCall.send, which queues each params map for
        // the polling loop below.
        long copyId = repositories.copyRepository(template, users.getUser(source.getOwner()), languageId, mail, new QueueCall(sent));
        List<Object> statuses = new ArrayList<>();
        Map<String, Object> message;
        // The loop ends at the first "ONLINE" status, or when no message arrives within 30
        // seconds. Every other message adds its status, or its progress when it has no status. The
        // expected list compares elements with equals, so the progress value must equal the string
        // "1.0".
        while ((message = sent.poll(30, TimeUnit.SECONDS)) != null && !"ONLINE".equals(message.get("status"))) {
            statuses.add(message.containsKey("status") ? message.get("status") : message.get("progress"));
        }
        assertEquals(List.of("QUEUED", "CLONING", "1.0"), statuses);
        // subject polls for up to about ten seconds and gives null if no mail to that address
        // arrives.
        assertEquals("Repository '" + template.getName() + "' is ready!", subject(mail));

        // read while the schema changes (activation drops tables): H2 then prepares statements again, with their values
        AtomicBoolean read = new AtomicBoolean();
        // This thread creates and drops a table over and over until the reads below are done, so
        // that the 20 repository reads overlap with schema changes.
        Thread schemaChanges = new Thread(() -> {
            try {
                while (!read.get()) {
                    execute("create table dropped (id int)");
                    execute("drop table dropped");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        schemaChanges.start();
        Repository copy = null;
        for (int i = 0; i < 20; i++) {
            copy = repositories.getRepositoryForUser(copyId, source.getOwner());
        }
        // The flag is set before join, because without it the loop in the other thread would never
        // end and join would block.
        read.set(true);
        schemaChanges.join();
        assertFalse(copy.isTemplate());
        long copyLanguageId = copy.getLanguages().get(0).getId();
        List<Long> models = (List<Long>) call("ModelService", "getSnapshotModelIDs", copy.getSnapshotIds().get(0));
        // A model list unequal to the template's own model id shows the copy got models of its own
        // rather than sharing the template's.
        assertNotEquals(List.of(modelId), models);
        ValueMap model = ((List<ValueMap>) call("ModelService", "getModels", models)).get(0);
        // The title is looked up under the copy's language id, not the template's languageId.
        assertEquals("Template model", ((Map<Long, Map<String, Object>>) model.getMap("languageMap")).get(copyLanguageId).get("languageMapTitle"));
        ValueMap description = ((List<ValueMap>) call("DescriptionService", "getDescriptions",
            call("DescriptionService", "getDescriptionIDs", copyId))).get(0);
        // The copied description must point at the copied model, not at modelId.
        assertEquals(models.get(0), description.getLong("modelId"));
        assertEquals("Description text", description.getMap("languageMap").get(copyLanguageId));
        // the template keeps what it holds
        assertEquals(List.of(modelId), call("ModelService", "getSnapshotModelIDs", snapshotId));
    }

    /** The subject of the mail that reaches the address, waiting for it a while. */
    private static String subject(String address) throws Exception {
        // Up to 100 rounds of 100 ms each. In every round, every received mail is matched on its
        // first TO recipient only.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage received : smtp.getReceivedMessages()) {
                if (address.equals(received.getRecipients(Message.RecipientType.TO)[0].toString())) {
                    return received.getSubject();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * informUser ignores what it is given, so only the maps passed to send reach the test.
     */
    private static class QueueCall implements ClientCall {

        private final BlockingQueue<Map<String, Object>> sent;

        QueueCall(BlockingQueue<Map<String, Object>> sent) {
            this.sent = sent;
        }

        @Override
        public void informUser(String type, Category category, Map<String, Object> params) {
        }

        @Override
        public void send(Map<String, Object> params) {
            // The queue has no bound, so add never blocks or fails for lack of room.
            sent.add(params);
        }
    }
}
