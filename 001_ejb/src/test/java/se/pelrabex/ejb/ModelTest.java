/*
 * Each test runs setUp first, which fills the ids the helpers read and puts both realm users in
 * the users table. The first test saves a swimlane model, two symbols, two vertices and an edge,
 * then checks loadCompleteModels gives them back. The second switches between admin and user to
 * meet LockException and OutOfDateException before a save goes through. The third sends a whole
 * diagram in one bulk call, with new objects linked by uuid. A second bulk then removes the edge
 * and tries to save a model that user has locked. The helpers build the ValueMaps the services
 * take.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.RepositoryUser;
import se.pelrabex.ejb.store.MTRepositoryLocal;
import se.pelrabex.mt.server.BulkOperation;
import se.pelrabex.mt.server.BulkOperation.OpType;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;

/** Models and diagrams (ModelService, VertexService, EdgeService), the model lock, and bulk operations (BulkService). */
class ModelTest extends ContainerTest {

    /**
     * Set by setUp for the running test and read by the helpers.
     */
    private long repositoryId;
    private long snapshotId;
    private long languageId;

    @Test
    void savesASwimlaneModelWithSymbolsAndAnEdgeAndLoadsItBack() throws Exception {
        setUp();
        ValueMap model = object("ChartModelEntity", repositoryId);
        model.putString("modelType", "SWIMLANE_MODEL");
        model.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Lanes")));
        // A nested map of strings and an entry that must load back equal to what was saved.
        Map<String, Map<String, SimpleEntry<String, String>>> settings = Map.of("ROLE", Map.of("TASK", new SimpleEntry<>("PERFORMS", "OUT")));
        model.putMap("swimlaneSettings", settings);
        long modelId = (Long) call("ModelService", "saveModel", snapshotId, model);
        long first = symbol("First"), second = symbol("Second");
        ValueMap from = vertex(modelId, first), to = vertex(modelId, second);
        // The result pairs each saved vertex's id with a boolean, in save order, and lists the
        // edge ids; the raw cast fits it to this type.
        Map.Entry<List<Map.Entry<Long, Boolean>>, List<Long>> saved = (Map.Entry) call("ModelService", "saveVerticesAndEdgesInTransaction", List.of(from, to), List.of(edge(from, to)), snapshotId);

        CompleteModelResult loaded = ((List<CompleteModelResult>) call("ModelService", "loadCompleteModels", List.of(modelId), snapshotId, List.of())).get(0);
        assertEquals(settings, loaded.getModel().getMap("swimlaneSettings"));
        assertEquals("Lanes", ((Map) loaded.getModel().getMap("languageMap").get(languageId)).get("languageMapTitle"));
        List<Long> vertexIds = saved.getKey().stream().map(Map.Entry::getKey).toList();
        // Saved ids keep save order, but loaded ones are sorted, so this holds only while from
        // gets the lower id.
        assertEquals(vertexIds, loaded.getVertices().stream().map(v -> v.getLong("id")).sorted().toList());
        assertEquals(List.of("First", "Second"), loaded.getSymbols().stream().map(s -> ((Map) s.getMap("languageMap").get(languageId)).get("languageMapTitle")).sorted().toList());
        ValueMap loadedEdge = loaded.getEdges().get(0);
        assertEquals(saved.getValue(), List.of(loadedEdge.getLong("id")));
        // vertexIds.get(0) is from and get(1) is to, since they were saved in that order.
        assertEquals(List.of(vertexIds.get(0), vertexIds.get(1), first, second), List.of(loadedEdge.getValueMap("fromVertex").getLong("id"),
            loadedEdge.getValueMap("toVertex").getLong("id"), loadedEdge.getLong("fromSymbol"), loadedEdge.getLong("toSymbol")));
    }

    @Test
    void aModelSaveIsRefusedWhileAnotherUserHoldsTheLockOrWhenItIsOutOfDate() throws Exception {
        setUp();
        RepositoryUser user = new RepositoryUser();
        user.setUserId("user");
        // Adds user to the repository, so its save below fails on the lock and not on access.
        bean("MTRepositoryBean", MTRepositoryLocal.class).addUser(repositoryId, user);
        long modelId = saveModel(snapshotId, repositoryId, languageId, "Locked");
        // The admin's saves leave the model locked by admin; the user's save below is refused.
        call("VertexService", "saveVertices", List.of(vertex(modelId, symbol("Task"))), snapshotId);
        ValueMap saved = ((List<ValueMap>) call("ModelService", "getModels", List.of(modelId))).get(0);
        String uuid = saved.getString("uuid");
        // The last modified date the server sends; a client's update must carry it back.
        Date lastSeen = saved.getLastSeenDate();

        login("user");
        LockException locked = assertThrows(LockException.class, () -> call("ModelService", "saveModel", snapshotId, update(modelId, uuid, lastSeen)));
        // The exception names the model that is locked.
        assertEquals(modelId, locked.getId());
        login("admin");
        // Releases admin's lock so the later saves by user meet only the date check.
        call("ModelService", "releaseLocksOnModels", Set.of(modelId));
        login("user");
        // A date one minute older than the server's counts as out of date; the exact date lets the
        // save through.
        assertThrows(OutOfDateException.class, () -> call("ModelService", "saveModel", snapshotId, update(modelId, uuid, new Date(lastSeen.getTime() - 60_000))));
        assertEquals(modelId, call("ModelService", "saveModel", snapshotId, update(modelId, uuid, lastSeen)));
    }

    @Test
    void aBulkSavesADiagramByUuidsRemovesAnEdgeAndReportsALockedModel() throws Exception {
        setUp();
        ValueMap model = model("Bulk"), other = model("Other");
        ValueMap first = symbolMap("First"), second = symbolMap("Second");
        // new objects refer to each other by uuid
        ValueMap from = diagramObject("VertexEntity"), to = diagramObject("VertexEntity");
        from.putString("symbolUUID", first.getString("uuid"));
        to.putString("symbolUUID", second.getString("uuid"));
        ValueMap edge = edge(from, to);
        // The edge, too, names its model by uuid.
        for (ValueMap vm : List.of(from, to, edge)) {
            vm.putString("modelUUID", model.getString("uuid"));
        }
        // Models and symbols come before the vertices and the edge that refer to them by uuid.
        BulkOperationResult result = bulk(op(OpType.SAVE_MODEL, model), op(OpType.SAVE_MODEL, other), op(OpType.SAVE_SYMBOL, first),
            op(OpType.SAVE_SYMBOL, second), op(OpType.SAVE_VERTEX, from), op(OpType.SAVE_VERTEX, to), op(OpType.SAVE_EDGE, edge));
        // getID gives the server id created for a client uuid.
        long modelId = result.getID(model.getString("uuid")), otherId = result.getID(other.getString("uuid"));
        assertTrue(((List<Long>) call("ModelService", "getSnapshotModelIDs", snapshotId)).containsAll(List.of(modelId, otherId)));
        assertEquals(Set.of(result.getID(from.getString("uuid")), result.getID(to.getString("uuid"))), Set.copyOf((List<Long>) call("ModelService", "getVertexIDs", modelId)));
        assertEquals(List.of(result.getID(edge.getString("uuid"))), call("ModelService", "getEdgeIDs", modelId));

        // another user holds the lock on the other model
        call("ModelService", "releaseLocksOnModels", Set.of(otherId));
        login("user");
        // lockModels takes each model id with a date.
        call("ModelService", "lockModels", Map.of(otherId, new Date()));
        login("admin");
        // The edge removal takes a map of the edge id and the doNotUpdateLastModified flag.
        result = bulk(op(OpType.REMOVE_EDGE, Map.of("id", result.getID(edge.getString("uuid")), "doNotUpdateLastModified", false)),
            op(OpType.SAVE_MODEL, update(otherId, other.getString("uuid"), new Date())));
        assertEquals(List.of(), call("ModelService", "getEdgeIDs", modelId));
        // getLocked lists the uuids of models refused for a lock, while the edge removal in the
        // same bulk still took effect.
        assertEquals(Set.of(other.getString("uuid")), result.getLocked());
    }

    /** Logs in as admin with the realm users in the users table (the lock names its holder), and makes a repository. */
    private void setUp() throws Exception {
        login("admin");
        realmUser("admin");
        realmUser("user");
        Repository repository = createRepository("models");
        repositoryId = repository.getId();
        snapshotId = repository.getSnapshotIds().get(0);
        languageId = repository.getLanguages().get(0).getId();
    }

    private ValueMap model(String title) {
        // A PROCESS model with a title in the repository's first language.
        ValueMap model = object("ChartModelEntity", repositoryId);
        model.putString("modelType", "PROCESS");
        model.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title)));
        return model;
    }

    /** An existing model as the client sends it back: its id, uuid and the last modified date it saw. */
    private ValueMap update(long modelId, String uuid, Date lastSeen) {
        ValueMap model = model("Changed");
        model.putLong("id", modelId);
        model.putString("uuid", uuid);
        model.setLastSeenDate(lastSeen);
        return model;
    }

    private ValueMap symbolMap(String title) {
        // A TASK symbol, not yet saved, with a translated title.
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title, "languageMapTranslated", true)));
        return symbol;
    }

    private long symbol(String title) throws Exception {
        // Saves one symbol in the snapshot and returns its id, the first of saveSymbols' list.
        return ((List<Long>) call("SymbolService", "saveSymbols", snapshotId, List.of(symbolMap(title)))).get(0);
    }

    /** A new vertex or edge: the client sends the last modified date of the model it saw, here the current time. */
    private ValueMap diagramObject(String entity) {
        // Gives the new object the current time as its last-seen date.
        ValueMap vm = object(entity, repositoryId);
        vm.setLastSeenDate(new Date());
        return vm;
    }

    private ValueMap vertex(long modelId, long symbolId) {
        // Refers to its model and symbol by id, unlike the bulk vertices, which use uuids.
        ValueMap vertex = diagramObject("VertexEntity");
        vertex.putLong("modelID", modelId);
        vertex.putLong("symbolID", symbolId);
        return vertex;
    }

    private ValueMap edge(ValueMap from, ValueMap to) {
        // A FLOW edge that names its vertices by uuid, so it works whether the vertices carry ids
        // or not.
        ValueMap edge = diagramObject("EdgeEntity");
        edge.putString("edgeType", "FLOW");
        edge.putString("fromVertexUUID", from.getString("uuid"));
        edge.putString("toVertexUUID", to.getString("uuid"));
        edge.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "then", "languageMapTranslated", true)));
        return edge;
    }

    private BulkOperation op(OpType type, Object data) {
        // Every operation targets the test's repository and snapshot.
        return new BulkOperation(type, repositoryId, snapshotId, data);
    }

    private BulkOperationResult bulk(BulkOperation... ops) throws Exception {
        // Sends all operations in one executeBulkOperations call.
        return (BulkOperationResult) call("BulkService", "executeBulkOperations", List.of(ops));
    }
}
