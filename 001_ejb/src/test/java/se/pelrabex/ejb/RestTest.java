/*
 * Builds a small repository through the storage services, then reads it back through the
 * ...ApiService calls and checks the JsonData they return. The first test saves a model, an object
 * placed in it, an HTML attribute value, a document linked to both, a document type, a layer type,
 * an image and a workflow role, then checks each REST view and a model context over the model. The
 * second turns on enable_permissions with SQL and, as a plain user, sees a model refused while an
 * object comes back masked. createRepository() must run first, since the save helpers read the
 * fields it sets.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.ValueMap;

/**
 * The REST services (the "...ApiService" names of MTStorageLocal.call): a small repository read back as JSON.
 */
class RestTest extends ContainerTest {

    /**
     * Set by createRepository() and read by saveObject() and the tests; owner is the repository
     * owner's user id.
     */
    private long repositoryId;
    private long snapshotId;
    private long languageId;
    private String owner;

    @Test
    void readsModelsObjectsDocumentsAttributesLayersImagesAndContextsAsJson() throws Exception {
        login("admin");
        createRepository();
        long modelId = saveModel(snapshotId, repositoryId, languageId, "Order to cash");
        long objectId = saveObject("Send invoice");
        // The vertex places the object in the model; with owningDataObject set, getObject later
        // reports this model's uuid as owningModelRef.
        ValueMap vertex = object("VertexEntity", repositoryId);
        vertex.putLong("modelID", modelId);
        vertex.putLong("symbolID", objectId);
        vertex.putBoolean("owningDataObject", true);
        vertex.setLastSeenDate(new Date());
        call("VertexService", "saveVertices", List.of(vertex), snapshotId);
        ValueMap attributeType = object("DescriptionTypeEntity", repositoryId);
        // The title and refinement saved here come back as title and refinement from getAttribute.
        attributeType.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Purpose", "languageMapRefinement", "Why")));
        ValueMap typeRef = saveDescriptionType(attributeType);
        long typeId = typeRef.getLong("id");
        // The value is stored as HTML; getModel returns it unchanged as raw and with the tags
        // stripped as str, "Get paid".
        saveDescription(repositoryId, typeRef, modelId, languageId, "<p>Get <b>paid</b></p>");
        ValueMap document = object("ExternalDocEntity", repositoryId);
        document.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Policy", "languageMapContent", "<doc/>", "languageMapTranslated", true)));
        call("DocumentService", "saveDocument", document);
        String documentId = document.getString("uuid");
        // One operation on the mt.documents collection carrying the document uuid, applied to the
        // model with a null object id and to the object with a null model id.
        List<CollectionOperation> link = List.of(new CollectionOperation(1, "mt.documents", documentId));
        call("DocumentService", "saveConnectedDocuments", link, repositoryId, modelId, null);
        call("DocumentService", "saveConnectedDocuments", link, repositoryId, null, objectId);
        ValueMap documentType = object("DocumentTypeEntity", repositoryId);
        documentType.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Guide", "languageMapTranslated", true)));
        call("DocumentService", "saveDocumentType", documentType);
        ValueMap layerType = object("LayerTypeEntity", repositoryId);
        layerType.putString("modelType", "PROCESS");
        // objectTypes is one semicolon-separated string; the layer API hands it back as the list
        // TASK, EVENT.
        layerType.putString("objectTypes", "TASK;EVENT");
        layerType.putInteger("zOrder", 0);
        layerType.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Risks", "languageMapTranslated", true)));
        long layerTypeId = (Long) call("LayerService", "saveLayerType", layerType);
        ValueMap image = object("UserImageEntity", repositoryId);
        image.putString("name", "logo.png");
        image.putByteArray("imageData", new byte[] {5, 6});
        call("ImageService", "saveImage", image);
        // The map takes a username to role names, making the owner a REVIEWER of the model.
        call("ModelApiService", "setWorkflowRoles", modelId, Map.of(owner, List.of("REVIEWER")));

        // models: the attribute value raw and as plain text, the connected document, the objects placed in it, the workflow roles
        JsonData model = (JsonData) call("ModelApiService", "getModel", repositoryId, modelId, "attributes,documents,objects,workflowRoles", null);
        assertEquals("PROCESS", model.getString("modelType"));
        // A model saved once is at revision 1.
        assertEquals(1, model.getInteger("revision"));
        assertEquals("Order to cash", model.object("title").getString("en"));
        JsonData attribute = model.object("attributes").object("" + typeId);
        assertEquals("<p>Get <b>paid</b></p>", attribute.object("raw").getString("en"));
        assertEquals("Get paid", attribute.object("str").getString("en"));
        assertEquals(documentId, ((List<JsonData>) model.get("documents")).get(0).getString("id"));
        // objects holds the ids of the objects placed in the model, here the one symbol.
        assertEquals(List.of(objectId), model.get("objects"));
        JsonData role = ((List<JsonData>) model.get("workflowRoles")).get(0);
        assertEquals("REVIEWER", role.getString("role"));
        assertEquals(owner, role.object("user").getString("username"));
        // With every filter and paging argument null, total counts the one model in the
        // repository.
        JsonData models = (JsonData) call("ModelApiService", "getModels", repositoryId, null, null, null, null);
        assertEquals(1L, models.getLong("total"));
        assertEquals(modelId, ((List<JsonData>) models.get("models")).get(0).getLong("id"));

        // objects: the owning model and the models using it
        JsonData object = (JsonData) call("ObjectApiService", "getObject", repositoryId, objectId, "models", null);
        assertEquals("TASK", object.getString("objectType"));
        assertEquals("Send invoice", object.object("rawTitle").getString("en"));
        // The owning model is named by uuid, not by numeric id.
        assertEquals(model.getString("uuid"), object.getString("owningModelRef"));
        assertEquals(List.of(modelId), object.get("models"));
        assertEquals(1L, ((JsonData) call("ObjectApiService", "getObjects", repositoryId, null, null, null, null)).getLong("total"));

        // documents: usages and the basic document in its locale
        JsonData doc = (JsonData) call("DocumentApiService", "getDocument", repositoryId, documentId, "usages,basicDocuments", null);
        assertEquals(List.of(modelId), doc.get("models"));
        assertEquals(List.of(objectId), doc.get("objects"));
        // Document titles are keyed by full locale, en_GB, while the other titles use the language
        // key en.
        assertEquals("Policy", ((Map<?, ?>) doc.get("titles")).get("en_GB"));
        assertEquals(1L, ((JsonData) call("DocumentApiService", "getDocuments", repositoryId, null, null, null, null)).getLong("total"));
        JsonData types = (JsonData) call("DocumentTypeApiService", "getDocumentTypes", repositoryId);
        assertEquals("Guide", ((List<JsonData>) types.get("documentTypes")).get(0).object("title").getString("en"));

        // attribute types, layer types, images
        assertEquals(1L, ((JsonData) call("AttributeApiService", "getAttributes", repositoryId)).getLong("total"));
        JsonData purpose = (JsonData) call("AttributeApiService", "getAttribute", repositoryId, typeId);
        assertEquals("Purpose", purpose.object("title").getString("en"));
        assertEquals("Why", purpose.object("refinement").getString("en"));
        assertEquals(1L, ((JsonData) call("LayerApiService", "getLayers", repositoryId)).getLong("total"));
        JsonData layer = (JsonData) call("LayerApiService", "getLayer", repositoryId, layerTypeId);
        assertEquals("Risks", layer.object("title").getString("en"));
        assertEquals(List.of("TASK", "EVENT"), layer.get("objectTypes"));
        JsonData png = (JsonData) call("ImageApiService", "getImage", repositoryId, image.getString("uuid"));
        // The image comes back as a data URL: the png type, then the bytes in Base64; for the
        // bytes 5 and 6 that is BQY=.
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[] {5, 6}), png.getString("image"));

        // a context of the model: its models, the objects placed in them and the documents they use
        long contextId = ((JsonData) call("ContextApiService", "createModelContext", repositoryId, Set.of(modelId))).getLong("id");
        assertEquals(List.of(modelId), ((JsonData) call("ContextApiService", "getModelContext", contextId)).get("models"));
        assertTrue(((List<?>) ((JsonData) call("ContextApiService", "getModelContexts")).get("contexts")).contains(contextId));
        // Here the context id is passed with paging from 0 for up to 10 entries.
        assertEquals(1L, ((JsonData) call("ModelApiService", "getModels", repositoryId, null, contextId, 0, 10)).getLong("total"));
        assertEquals(1L, ((JsonData) call("ObjectApiService", "getObjects", repositoryId, null, contextId, null, null)).getLong("total"));
        JsonData usages = (JsonData) call("DocumentApiService", "getDocumentUsages", repositoryId, contextId);
        // Usages are keyed by collection, then document id, and list the objects that use the
        // document.
        assertEquals(List.of(objectId), usages.object("mt.documents").object(documentId).get("objects"));
        call("ContextApiService", "deleteModelContext", contextId);
        // After deletion the context is no longer found and the call returns null.
        assertNull(call("ContextApiService", "getModelContext", contextId));
    }

    @Test
    void inARepositoryWithPermissionsAnUnreadableModelIsRefusedAndAnUnreadableObjectMasked() throws Exception {
        login("admin");
        createRepository();
        long modelId = saveModel(snapshotId, repositoryId, languageId, "Secret model");
        long objectId = saveObject("Secret object");
        // The permission flag is switched on directly on the repository row, since the test sets
        // it through SQL rather than a service.
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        try (Connection c = ds.getConnection();
             PreparedStatement s = c.prepareStatement("update repository set enable_permissions = 1 where id = ?")) {
            s.setLong(1, repositoryId);
            s.executeUpdate();
        }

        login("user");
        // a system exception to the container: it comes wrapped
        assertInstanceOf(AccessDeniedException.class,
            assertThrows(EJBException.class, () -> call("ModelApiService", "getModel", repositoryId, modelId, null, null)).getCause());
        // The listing leaves the unreadable model out instead of refusing, so models is empty.
        assertTrue(((List<?>) ((JsonData) call("ModelApiService", "getModels", repositoryId, null, null, null, null)).get("models")).isEmpty());
        JsonData object = (JsonData) call("ObjectApiService", "getObject", repositoryId, objectId, null, null);
        // An unreadable object is still returned, with the type UNREADABLE and an empty English
        // title.
        assertEquals("UNREADABLE", object.getString("objectType"));
        assertEquals("", object.object("title").getString("en"));
    }

    /**
     * Creates the repository and keeps its id, first snapshot, first language and owner for the
     * helpers and tests.
     */
    private void createRepository() throws Exception {
        Repository repository = createRepository("rest");
        repositoryId = repository.getId();
        snapshotId = repository.getSnapshotIds().get(0);
        languageId = repository.getLanguages().get(0).getId();
        owner = repository.getOwner();
    }

    private long saveObject(String title) throws Exception {
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title, "languageMapRawTitle", title, "languageMapTranslated", true)));
        // One symbol is saved, so get(0) is its id.
        return ((List<Long>) call("SymbolService", "saveSymbols", snapshotId, List.of(symbol))).get(0);
    }
}
