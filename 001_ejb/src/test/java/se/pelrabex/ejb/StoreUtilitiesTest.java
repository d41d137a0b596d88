/*
 * Runs as admin against one new repository and drives the store services by name through call. It
 * covers server queries, a template setting that is toggled and put back, color schemes, publish
 * templates, timestamps and images through create, read and remove. It then sends a mail and finds
 * it on the smtp fixture. Entities for the repository are built with object, filled as ValueMaps
 * and saved. The last check shows metrics are off because the container's storeMetrics resource is
 * false.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.store.MTMailLocal;
import se.pelrabex.ejb.store.monitor.StoreMetricsProducer;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Store utilities: server id, domain and version, settings, the current user, color schemes and publish templates,
 * timestamps, images, mail through mail/workflow, and the store metrics chosen by the storeMetrics value.
 */
class StoreUtilitiesTest extends ContainerTest {

    @Test
    void serverSettingsTemplatesTimestampsImagesMailAndMetrics() throws Exception {
        login("admin");
        Repository repository = createRepository("store");
        long repositoryId = repository.getId();

        // server
        assertEquals("approve.example.com", call("StoreService", "getServerDomain"));
        // The version comes back as three integers; joined with dots they must match
        // SERVER_VERSION, for example major 3, minor 1 and update 0 give 3.1.0.
        ValueMap version = (ValueMap) call("StoreService", "getVersion");
        assertEquals(StoreService.SERVER_VERSION, version.getInteger("major") + "." + version.getInteger("minor") + "." + version.getInteger("update"));
        assertTrue((Boolean) call("StoreService", "isMailEnabled"));
        boolean templates = (Boolean) call("StoreService", "isRepositoryTemplatesEnabled");
        // The setting is flipped and read back, then set to its original value, so the shared
        // database keeps it unchanged for later tests.
        call("StoreService", "setRepositoryTemplates", !templates);
        assertEquals(!templates, call("StoreService", "isRepositoryTemplatesEnabled"));
        call("StoreService", "setRepositoryTemplates", templates);
        realmUser("admin");
        assertEquals("admin", ((ValueMap) call("StoreService", "getCurrentUser")).getString("userId"));

        // color schemes and publish templates
        long scheme = (Long) call("RepositoryService", "createColorScheme", "Scheme " + UUID.randomUUID(), "{}", true);
        // This only checks that whatever scheme is returned as default carries the default flag;
        // it is not compared with the scheme just created.
        ValueMap defaultScheme = (ValueMap) call("StoreService", "getDefaultColorScheme");
        assertTrue(defaultScheme.getBoolean("defaultColorScheme"));
        call("RepositoryService", "removeColorScheme", scheme);
        String type = "type-" + UUID.randomUUID();
        // The template is created as default for a type no other test uses, so the default lookup
        // for that type must find this template with its bytes.
        long template = (Long) call("StoreService", "createPublishTemplate", "Template", type, new byte[] {1, 2}, true);
        ValueMap defaultTemplate = (ValueMap) call("StoreService", "getDefaultPublishTemplate", type);
        assertEquals(template, defaultTemplate.getLong("id"));
        assertArrayEquals(new byte[] {1, 2}, defaultTemplate.getByteArray("data"));
        call("StoreService", "saveDefaultPublishTemplate", template, false);
        // Clearing the flag leaves the type without a default, so the lookup returns null while
        // the template itself still shows in the header list.
        assertNull(call("StoreService", "getDefaultPublishTemplate", type));
        assertEquals("Template", ((List<ValueMap>) call("StoreService", "getPublishTemplatesHeader", type)).get(0).getString("name"));
        assertEquals(1, ((List<ValueMap>) call("StoreService", "getPublishTemplates", List.of(template))).size());
        assertTrue((Boolean) call("StoreService", "removePublishTemplate", template));
        // A second template is saved from a ValueMap; because the first was removed, it is the
        // only one of the type and comes first in the headers.
        ValueMap savedTemplate = object("PublishTemplateEntity", repositoryId);
        savedTemplate.putString("type", type);
        savedTemplate.putString("name", "Saved");
        savedTemplate.putBoolean("defaultPublishTemplate", false);
        long savedTemplateId = (Long) call("StoreService", "savePublishTemplate", savedTemplate);
        assertEquals(savedTemplateId, ((List<ValueMap>) call("StoreService", "getPublishTemplatesHeader", type)).get(0).getLong("id"));

        // timestamps
        ValueMap timestamp = object("TimestampEntity", repositoryId);
        timestamp.putString("title", "Release");
        timestamp.putString("type", "RELEASE");
        // The override time is read back as time, so the fixed instant 1,000,000,000,000 ms must
        // come back unchanged.
        timestamp.putDate("overrideTime", new Date(1_000_000_000_000L));
        // saveTimestamp answers with a map whose id entry is the new row's id.
        long timestampId = (Long) ((Map<?, ?>) call("TimestampService", "saveTimestamp", timestamp)).get("id");
        List<ValueMap> timestamps = (List<ValueMap>) call("TimestampService", "getTimestamps", repositoryId, "RELEASE");
        assertEquals(1, timestamps.size());
        assertEquals("Release", timestamps.get(0).getString("title"));
        assertEquals(new Date(1_000_000_000_000L), timestamps.get(0).getDate("time"));
        assertEquals(1, ((List<?>) call("TimestampService", "getTimestampsByIDs", List.of(timestampId))).size());
        call("TimestampService", "removeTimestamps", List.of(timestampId));
        // Listing with a null type must be empty once the only timestamp is removed.
        assertTrue(((List<?>) call("TimestampService", "getTimestamps", repositoryId, null)).isEmpty());

        // images
        ValueMap image = object("UserImageEntity", repositoryId);
        image.putString("name", "logo.png");
        image.putByteArray("imageData", new byte[] {3, 4});
        long imageId = (Long) call("ImageService", "saveImage", image);
        // The image is found by the uuid its ValueMap carries after saving and by the id the save
        // returned.
        assertEquals(List.of(image.getString("uuid")), call("ImageService", "getImageUUIDs", repositoryId));
        ValueMap saved = ((List<ValueMap>) call("ImageService", "getImagesByUUIDs", repositoryId, List.of(image.getString("uuid")))).get(0);
        assertEquals("logo.png", saved.getString("name"));
        assertArrayEquals(new byte[] {3, 4}, saved.getByteArray("imageData"));
        assertEquals(1, ((List<?>) call("ImageService", "getImagesByIDs", List.of(imageId))).size());
        call("ImageService", "removeImages", List.of(imageId));
        assertTrue(((List<?>) call("ImageService", "getImageUUIDs", repositoryId)).isEmpty());

        // mail
        String to = UUID.randomUUID() + "@example.com";
        // The random recipient picks this message out of anything else the smtp fixture received.
        bean("MTMailBean", MTMailLocal.class).sendMail(to, "Subject", "Body text");
        MimeMessage mail = Arrays.stream(smtp.getReceivedMessages())
            .filter(m -> to.equals(address(m))).findFirst().orElseThrow();
        assertEquals("Subject", mail.getSubject());
        // The body is trimmed before comparing, so trailing line breaks do not matter.
        assertEquals("Body text", ((String) mail.getContent()).trim());

        // store metrics: storeMetrics is false in the host
        assertEquals(Boolean.FALSE, new InitialContext().lookup("storeMetrics"));
        // A directly created producer reports metrics disabled, matching the false resource value.
        assertFalse(new StoreMetricsProducer().getMetrics().isEnabled());
    }

    /**
     * Returns the first To address as text, wrapping the checked exception so the helper can run
     * inside the stream filter.
     */
    private static String address(MimeMessage message) {
        try {
            return message.getRecipients(Message.RecipientType.TO)[0].toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
