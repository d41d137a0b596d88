package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJBException;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.mt.server.ValueMap;

class PluginDataTest extends ContainerTest {

    /**
     * One random plugin per test run, so lookups by plugin see only data this class saved.
     */
    private static final String PLUGIN = UUID.randomUUID().toString();

    @Test
    @SuppressWarnings("unchecked")
    void savesListsRelatesAndRemovesPluginData() throws Exception {
        login("admin");
        Repository repository = createRepository("plugins");
        long snapshotId = repository.getSnapshotIds().get(0);
        long modelId = saveModel(snapshotId, repository.getId(), repository.getLanguages().get(0).getId(), "Plugin model");
        // a model's data is saved with the model's last-modified date as the client saw it
        Date seen = ((List<ValueMap>) call("ModelService", "getModelHeaders", List.of(modelId))).get(0).getLastSeenDate();
        long part = save(data("part", "modelID", modelId, seen));
        long spare = save(data("spare", "modelID", modelId, seen));
        long note = save(data("note", "modelID", modelId, seen));
        ValueMap whole = data("whole", "modelID", modelId, seen);
        whole.putMap("addedStrongRelations", Map.of("parts", List.of(part, spare)));
        whole.putMap("addedWeakRelations", Map.of("notes", List.of(note)));
        long wholeId = save(whole);
        // Data owned by a snapshot rather than a model carries no last-seen date.
        long onSnapshot = save(data("whole", "snapshotID", snapshotId, null));

        assertEquals(List.of(wholeId), ids(call("PluginDataService", "getPluginDataForModel", PLUGIN, "whole", modelId)));
        // A null key lists the data of every key on the model.
        assertEquals(Set.of(wholeId, part, spare, note), new HashSet<>(ids(call("PluginDataService", "getPluginDataForModel", PLUGIN, null, modelId))));
        assertEquals(List.of(onSnapshot), ids(call("PluginDataService", "getPluginDataForSnapshot", PLUGIN, "whole", snapshotId)));
        assertEquals(Set.of(part, spare), new HashSet<>(ids(call("PluginDataService", "getRelations", "parts", wholeId))));

        // read, change and save back: the model's last-modified date comes along as the last-seen date
        ValueMap read = (ValueMap) call("PluginDataService", "getPluginData", wholeId);
        assertEquals("whole text", read.getString("textContent"));
        assertNotNull(read.getLastSeenDate());
        read.putString("textContent", "changed");
        // Mutable lists, unlike the List.of lists used for the added relations.
        read.putMap("removedRelations", Map.of("notes", new ArrayList<>(List.of(note)), "parts", new ArrayList<>(List.of(spare))));
        save(read);
        assertEquals("changed", ((ValueMap) call("PluginDataService", "getPluginData", wholeId)).getString("textContent"));
        // Removing the weak relation only unlinks the note; the note still exists at the end.
        assertEquals(List.of(), call("PluginDataService", "getRelationIDs", "notes", wholeId));
        // a strongly related part goes, and its relation with it
        assertEquals(List.of(part), call("PluginDataService", "getRelationIDs", "parts", wholeId));

        // removing the whole removes its strongly related parts, not what it only refers to
        call("PluginDataService", "removePluginData", List.of(wholeId));
        // The part goes with the whole. The note stays because it was only weakly related, and by
        // now not related at all.
        assertEquals(List.of(note), call("PluginDataService", "getAllPluginData", "ChartModelEntity", modelId));
        assertEquals(List.of(), call("PluginDataService", "getRelationIDs", "parts", wholeId));
    }

    @Test
    void refusesDataWithTwoOwnersAndRelationsToDataOfAnotherOwner() throws Exception {
        login("admin");
        Repository repository = createRepository("plugin owners");
        long repositoryId = repository.getId();
        long otherRepositoryId = createRepository("plugin owners").getId();
        // A repository and a snapshot owner on the same data is refused.
        ValueMap twoOwners = data("two", "repositoryID", repositoryId, null);
        twoOwners.putLong("snapshotID", repository.getSnapshotIds().get(0));
        assertRefused(twoOwners);
        ValueMap across = data("across", "repositoryID", repositoryId, null);
        // A weak relation to data owned by another repository is refused.
        across.putMap("addedWeakRelations", Map.of("refs", List.of(save(data("other", "repositoryID", otherRepositoryId, null)))));
        assertRefused(across);
        // Neither refused save left any data behind in the repository.
        assertEquals(List.of(), call("PluginDataService", "getPluginDataForRepository", PLUGIN, null, repositoryId));
    }

    private void assertRefused(ValueMap vm) {
        // A runtime exception thrown in the bean reaches the caller wrapped in an EJBException.
        EJBException refused = assertThrows(EJBException.class, () -> save(vm));
        assertInstanceOf(IllegalStateException.class, refused.getCause());
    }

    private static ValueMap data(String key, String owner, long ownerId, Date seen) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "PluginDataEntity");
        vm.setLastSeenDate(seen);
        // Plugin data uses the key "id", where subscriber maps use "ID".
        vm.putLong("id", 0L);
        vm.putString("pluginUUID", PLUGIN);
        vm.putString("key", key);
        vm.putString("textContent", key + " text");
        vm.putLong(owner, ownerId);
        vm.putBoolean("root", true);
        return vm;
    }

    private long save(ValueMap vm) throws Exception {
        return (Long) call("PluginDataService", "savePluginData", vm);
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Object valueMaps) {
        return ((List<ValueMap>) valueMaps).stream().map(vm -> vm.getLong("id")).toList();
    }
}
