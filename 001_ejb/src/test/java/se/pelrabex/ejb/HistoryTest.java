/*
 * Tests the history services against a repository made in the container. Histories and removal
 * records are saved and a snapshot of the workspace is taken. A model and a symbol are then
 * removed from the workspace and restored. setUp fills the three fields that symbol() and the test
 * bodies read, so each test calls it first. history() builds the record that updateHistories
 * takes; its path of entity type and id is what the removal list later reports.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.mt.server.ValueMap;

/**
 * Service results come back as Object and are cast to generic lists, so the casts throughout are
 * unchecked.
 */
@SuppressWarnings("unchecked")
class HistoryTest extends ContainerTest {

    /**
     * Set by setUp for the running test; workspace is the repository's first snapshot id, where
     * models and symbols are saved.
     */
    private long repositoryId;
    private long workspace;
    private long languageId;

    @Test
    void snapshotsAWorkspaceAndRestoresWhatWasRemovedFromIt() throws Exception {
        long modelId = setUp("history");
        long symbolId = symbol();
        // Marks both objects as edited. Each path, such as ChartModelEntity/ followed by the model
        // id, is what getRemovalHistoryForSnapshots reports once the object is removed.
        call("HistoryService", "updateHistories", List.of(history("ChartModelEntity", modelId), history("SymbolEntity", symbolId)));
        // what was removed inside a model, as the client keeps it
        ValueMap removedVertex = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
        removedVertex.putLong("modelID", modelId);
        removedVertex.putString("entityUUID", "removed-vertex");
        removedVertex.putString("path", "h/vertex");
        call("HistoryService", "saveRemovalHistoryForModels", List.of(removedVertex));
        assertEquals("h/vertex", ((List<ValueMap>) call("HistoryService", "getRemovalHistoryForModels", List.of(modelId))).get(0).getString("path"));

        // a snapshot takes the locked (approved) revisions only
        call("RepositoryService", "lockModelRevisions", List.of(modelId));
        call("RepositoryService", "lockSymbolRevisions", List.of(symbolId));
        // Saved after the locks, so this draft stays out of the snapshot but is among the
        // workspace models at the end.
        long draft = saveModel(workspace, repositoryId, languageId, "Draft");
        // createSnapshot returns a map whose id is the new snapshot, expected as the workspace's
        // only child snapshot.
        long snapshotId = ((ValueMap) call("RevisionService", "createSnapshot", workspace, "Release")).getLong("id");
        assertEquals(List.of(snapshotId), ((List<ValueMap>) call("RepositoryService", "getChildSnapshotHeaders", repositoryId, workspace))
            .stream().map(vm -> vm.getLong("id")).toList());

        // Removal is from the workspace; the snapshot's lists below still hold both objects.
        call("ModelService", "removeModels", repositoryId, workspace, List.of(modelId));
        call("SymbolService", "removeSymbols", repositoryId, workspace, List.of(symbolId));
        assertEquals(List.of(modelId), call("HistoryService", "getRemovedModels", workspace));
        assertEquals(List.of(symbolId), call("HistoryService", "getRemovedSymbols", workspace));
        List<ValueMap> removals = (List<ValueMap>) call("HistoryService", "getRemovalHistoryForSnapshots", List.of(workspace));
        assertEquals(Set.of("ChartModelEntity/" + modelId, "SymbolEntity/" + symbolId),
            removals.stream().map(vm -> vm.getString("path")).collect(Collectors.toSet()));
        // the snapshot keeps both
        assertEquals(List.of(modelId), call("ModelService", "getSnapshotModelIDs", snapshotId));
        assertEquals(List.of(symbolId), call("SymbolService", "getSnapshotSymbolIDs", snapshotId));

        // restoreModel and restoreSymbol return the restored id;
        // restoresNothingThatIsStillInTheWorkspace shows null when nothing was removed.
        assertEquals(modelId, call("HistoryService", "restoreModel", workspace, modelId));
        assertEquals(symbolId, call("HistoryService", "restoreSymbol", workspace, symbolId));
        // Compared as sets because the order of the returned ids is not asserted.
        assertEquals(Set.of(modelId, draft), Set.copyOf((List<Long>) call("ModelService", "getSnapshotModelIDs", workspace)));
        assertEquals(List.of(symbolId), call("SymbolService", "getSnapshotSymbolIDs", workspace));
        // After restoring, neither object is listed as removed any more.
        assertEquals(List.of(), call("HistoryService", "getRemovedModels", workspace));
        assertEquals(List.of(), call("HistoryService", "getRemovedSymbols", workspace));
    }

    @Test
    void restoresNothingThatIsStillInTheWorkspace() throws Exception {
        long modelId = setUp("restore");
        long symbolId = symbol();
        // Neither object was removed, so each restore gives null rather than an id.
        assertNull(call("HistoryService", "restoreModel", workspace, modelId));
        assertNull(call("HistoryService", "restoreSymbol", workspace, symbolId));
    }

    /**
     * Logs in as admin, creates a repository with the given name and keeps its id, first snapshot
     * and first language. Returns the id of a model titled Model saved in that workspace.
     */
    private long setUp(String name) throws Exception {
        login("admin");
        Repository repository = createRepository(name);
        repositoryId = repository.getId();
        workspace = repository.getSnapshotIds().get(0);
        languageId = repository.getLanguages().get(0).getId();
        return saveModel(workspace, repositoryId, languageId, "Model");
    }

    /**
     * Saves one TASK symbol with a translated title in the workspace and returns its id, the first
     * of saveSymbols' list. It reads the fields, so setUp must run first.
     */
    private long symbol() throws Exception {
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Task", "languageMapTranslated", true)));
        return ((List<Long>) call("SymbolService", "saveSymbols", workspace, List.of(symbol))).get(0);
    }

    private static ValueMap history(String entityType, long id) {
        ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "History");
        vm.putString("entityType", entityType);
        vm.putLong("entityID", id);
        vm.putString("path", entityType + "/" + id);
        vm.putBoolean("edited", true);
        return vm;
    }
}
