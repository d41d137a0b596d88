/*
 * Exercises the document service end to end inside the test container, in a single test that
 * builds on its own earlier results. It makes a repository, a model and a task symbol, then saves
 * a document type and a document that refers to it, and updates that document by id. It links the
 * document to the model and the symbol and later unlinks it. It also saves and repositions an
 * extension document on the model. Last, it removes everything and counts rows in the text,
 * type-link and property tables to show that no dependent rows remain.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.ValueMap;

/**
 * Documents and document types (DocumentService): types and documents with texts per language, documents linked
 * to models and symbols, extension documents; listed and removed.
 */
class DocumentTest extends ContainerTest {

    @Test
    void savesListsLinksAndRemovesDocumentsTypesAndExtensionDocuments() throws Exception {
        login("admin");
        Repository repository = createRepository("documents");
        long repositoryId = repository.getId();
        long snapshotId = repository.getSnapshotIds().get(0);
        long language = repository.getLanguages().get(0).getId();
        // The model and symbol made here are only link targets for the connected-document calls
        // further down.
        long modelId = saveModel(snapshotId, repositoryId, language, "Travel");
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(language, Map.of("languageMapTitle", "Book", "languageMapRawTitle", "Book", "languageMapTranslated", true)));
        // saveSymbols takes a list and returns one id per symbol in the same order, so the single
        // id is at index 0.
        long symbolId = ((List<Long>) call("SymbolService", "saveSymbols", snapshotId, List.of(symbol))).get(0);

        ValueMap type = object("DocumentTypeEntity", repositoryId);
        type.putMap("languageMap", Map.of(language, Map.of("languageMapTitle", "Policy", "languageMapTranslated", true)));
        long typeId = (Long) call("DocumentService", "saveDocumentType", type);
        ValueMap document = object("ExternalDocEntity", repositoryId);
        // The text helper also builds the expected maps below, so a saved entry and an expected
        // entry match field for field.
        document.putMap("languageMap", Map.of(language, text("Travel policy", "https://example.com/travel")));
        document.putList("addedTypes", List.of(typeId));
        document.putMap("properties", Map.of("plugin", Map.of("reviewed", "2024")));
        long documentId = (Long) call("DocumentService", "saveDocument", document);
        // The update is a fresh map that carries the saved id and leaves out addedTypes, so the
        // type assertions further down show that a save by id keeps the earlier type link.
        ValueMap update = object("ExternalDocEntity", repositoryId);
        update.putLong("id", documentId);
        update.putMap("languageMap", Map.of(language, text("Travel rules", "https://example.com/rules")));
        update.putMap("properties", Map.of("plugin", Map.of("reviewed", "2025")));
        call("DocumentService", "saveDocument", update);

        // Only one document exists in this new repository, so the id list for its first language
        // holds exactly that id.
        assertEquals(List.of(documentId), call("DocumentService", "getDocumentIDs", repositoryId, language));
        ValueMap listed = ((List<ValueMap>) call("DocumentService", "getDocuments", List.of(documentId))).get(0);
        // The listed uuid is the one on the map first saved, and QueryService maps the same id
        // back to that uuid.
        assertEquals(document.getString("uuid"), listed.getString("uuid"));
        assertEquals(List.of(document.getString("uuid")), call("QueryService", "findDocumentUUIDs", repositoryId, List.of(documentId)));
        // Both the language text and the plugin property hold the update's values, so a save by id
        // replaces them instead of adding to them.
        assertEquals(Map.of(language, text("Travel rules", "https://example.com/rules")), listed.getMap("languageMap"));
        assertEquals(Map.of("plugin", Map.of("reviewed", "2025")), listed.getMap("properties"));
        List<ValueMap> types = listed.getList("documentTypes");
        assertEquals(List.of(typeId), List.of(types.get(0).getLong("id")));
        assertEquals(Map.of(language, Map.of("languageMapTitle", "Policy", "languageMapTranslated", true)), types.get(0).getMap("languageMap"));

        String id = Long.toString(documentId);
        // The last two arguments pick the target: a model id with a null symbol here, and a null
        // model with the symbol id on the next line. An operation of 1 links the document, as the
        // two usage queries then show.
        call("DocumentService", "saveConnectedDocuments", List.of(new CollectionOperation(1, null, id)), repositoryId, modelId, null);
        call("DocumentService", "saveConnectedDocuments", List.of(new CollectionOperation(1, null, id)), repositoryId, null, symbolId);
        assertEquals(List.of(modelId), call("DocumentService", "getModelsUsingDocument", snapshotId, documentId));
        assertEquals(List.of(symbolId), call("DocumentService", "getSymbolsUsingDocument", snapshotId, documentId));
        // An operation that carries a source name records a document by that name and key instead
        // of by internal id; findUsedDocuments then returns only that key for the name.
        call("DocumentService", "saveConnectedDocuments", List.of(new CollectionOperation(1, "Ann's wiki", "page-7")), repositoryId, modelId, null);
        assertEquals(Set.of("page-7"), call("QueryService", "findUsedDocuments", repositoryId, "Ann's wiki"));
        // An operation of -1 unlinks the document from the model, which empties the model usage
        // list.
        call("DocumentService", "saveConnectedDocuments", List.of(new CollectionOperation(-1, null, id)), repositoryId, modelId, null);
        assertTrue(((List<?>) call("DocumentService", "getModelsUsingDocument", snapshotId, documentId)).isEmpty());

        ValueMap extension = object("ExtensionDocumentEntity", repositoryId);
        extension.putString("name", "Booking site");
        extension.putString("provider", "links");
        extension.putString("href", "https://booking.example.com");
        extension.putBoolean("isLeaf", true);
        extension.putDate("created", new Date());
        extension.putLong("modelID", modelId);
        // The returned id is then looked up per model, so the extension is tied to the model
        // through its modelID field.
        long extensionId = (Long) call("DocumentService", "saveExtensionDocument", extension);
        assertEquals(Map.of(modelId, List.of(extensionId)), call("DocumentService", "getExtensionDocumentIDsForModels", List.of(modelId)));
        ValueMap listedExtension = ((List<ValueMap>) call("DocumentService", "getExtensionDocuments", List.of(extensionId))).get(0);
        assertEquals(List.of("Booking site", "links", "https://booking.example.com", modelId),
            List.of(listedExtension.getString("name"), listedExtension.getString("provider"), listedExtension.getString("href"), listedExtension.getLong("modelID")));
        // Saving the same map again, now with the id and a position of 3, updates the stored
        // extension in place, and the listing shows the new position.
        extension.putLong("id", extensionId);
        extension.putInteger("position", 3);
        call("DocumentService", "saveExtensionDocument", extension);
        assertEquals(3, ((List<ValueMap>) call("DocumentService", "getExtensionDocuments", List.of(extensionId))).get(0).getInteger("position"));

        // Removing the type also clears it from the document, which stays listed but with an empty
        // documentTypes list.
        call("DocumentService", "removeDocumentTypes", repositoryId, List.of(typeId));
        assertTrue(((List<?>) call("DocumentService", "getDocumentTypeIDs", repositoryId, null)).isEmpty());
        listed = ((List<ValueMap>) call("DocumentService", "getDocuments", List.of(documentId))).get(0);
        assertTrue(listed.getList("documentTypes").isEmpty());
        call("DocumentService", "removeDocuments", repositoryId, List.of(documentId));
        call("DocumentService", "removeExtensionDocuments", List.of(extensionId));
        assertTrue(((List<?>) call("DocumentService", "getDocumentIDs", repositoryId, null)).isEmpty());
        assertTrue(((List<?>) call("DocumentService", "getExtensionDocuments", List.of(extensionId))).isEmpty());
        // These counts show that the type's texts, the document's texts, its type links and its
        // properties leave no rows behind.
        assertEquals(0, rows("select count(*) from language_document_type where fk_document_type = " + typeId));
        assertEquals(0, rows("select count(*) from language_external_doc where fk_external_doc = " + documentId));
        assertEquals(0, rows("select count(*) from external_doc_doc_type where doc_id = " + documentId));
        assertEquals(0, rows("select count(*) from external_doc_property where fk_doc = " + documentId));
    }

    /**
     * Builds one language entry with a title, a content string and the translated flag set to
     * true.
     */
    private static Map<String, Object> text(String title, String content) {
        return Map.of("languageMapTitle", title, "languageMapContent", content, "languageMapTranslated", true);
    }
}
