/*
 * Builds one repository with a model, then a layer type with a layer on that model, a list and a
 * variable, and checks each through its listing call. All of them are then removed. The variable's
 * removal is checked through a document whose content uses ${intranet}: afterwards the content
 * holds the variable's value instead. Row counts on the language tables show the titles went with
 * their objects. document() saves an external document with an optional address, and only()
 * asserts a one-item list and returns that item.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.mt.server.ValueMap;

/**
 * Layers, lists and variables (LayerService, ListService, VariableService): saved with their titles, listed and
 * removed with their titles.
 */
class LayerListVariableTest extends ContainerTest {

    @Test
    void savesListsAndRemovesLayerTypesLayersListsAndVariables() throws Exception {
        login("admin");
        Repository repository = createRepository("layers");
        long repositoryId = repository.getId();
        long snapshotId = repository.getSnapshotIds().get(0);
        long language = repository.getLanguages().get(0).getId();
        long modelId = saveModel(snapshotId, repositoryId, language, "Layered");

        ValueMap layerType = object("LayerTypeEntity", repositoryId);
        layerType.putString("modelType", "PROCESS");
        layerType.putString("objectTypes", "TASK");
        layerType.putInteger("zOrder", 0);
        layerType.putMap("languageMap", Map.of(language, Map.of("languageMapTitle", "Risks", "languageMapTranslated", true)));
        // saveLayerType and saveLayer return the new id, unboxed here from Long.
        long layerTypeId = (Long) call("LayerService", "saveLayerType", layerType);
        ValueMap layer = object("LayerEntity", repositoryId);
        layer.putLong("modelID", modelId);
        layer.putLong("layerTypeID", layerTypeId);
        long layerId = (Long) call("LayerService", "saveLayer", layer);
        ValueMap type = only(call("LayerService", "getAllLayerTypes", repositoryId));
        // Comparing lists lets one assert check both the id and the object types.
        assertEquals(List.of(layerTypeId, "TASK"), List.of(type.getLong("id"), type.getString("objectTypes")));
        assertEquals(Map.of(language, Map.of("languageMapTitle", "Risks", "languageMapTranslated", true)), type.getMap("languageMap"));
        ValueMap listedLayer = only(call("LayerService", "getLayersInModel", modelId));
        // The listed layer carries its layer type as a nested map, checked by id next to the
        // layer's own id and uuid.
        assertEquals(List.of(layerId, layer.getString("uuid"), layerTypeId), List.of(listedLayer.getLong("id"), listedLayer.getString("uuid"), listedLayer.getValueMap("layerType").getLong("id")));

        ValueMap list = object("ListEntity", repositoryId);
        list.putString("action_object", "TASK");
        list.putList("columns", List.of("title", "owner"));
        list.putString("script", "select *");
        list.putBoolean("ui_generated", true);
        long listId = (Long) call("ListService", "saveList", repositoryId, list);
        // saved first without titles, the list takes its first title on the next save
        list.putLong("id", listId);
        // Unlike languageMap on layer types, language_map maps a language id straight to the title
        // string.
        list.putMap("language_map", Map.of(language, "Open tasks"));
        call("ListService", "saveList", repositoryId, list);
        ValueMap listed = only(call("ListService", "getAllLists", repositoryId));
        assertEquals(List.of(listId, "TASK", List.of("title", "owner"), "select *", true, Map.of(language, "Open tasks")),
            List.of(listed.getLong("id"), listed.getString("action_object"), listed.getList("columns"), listed.getString("script"), listed.getBoolean("ui_generated"), listed.getMap("language_map")));

        // The variable map is built directly, of type FULL, with id 0 and the repository id set
        // here.
        ValueMap variable = new ValueMap(ValueMap.Type.FULL, "VariableEntity");
        variable.putLong("id", 0L);
        variable.putLong("repositoryID", repositoryId);
        variable.putString("key", "intranet");
        variable.putString("value", "https://intranet.example.com");
        variable.putString("type", "URL");
        variable.putMap("languageMap", Map.of(language, "Intranet"));
        long variableId = (Long) call("VariableService", "saveVariable", variable);
        ValueMap listedVariable = only(call("VariableService", "getVariables", repositoryId, null));
        assertEquals(List.of(variableId, "intranet", "URL", Map.of(language, "Intranet")),
            List.of(listedVariable.getLong("id"), listedVariable.getString("key"), listedVariable.getString("type"), listedVariable.getMap("languageMap")));
        // getVariableValue looks the value up by key in the repository.
        assertEquals("https://intranet.example.com", call("VariableService", "getVariableValue", repositoryId, "intranet"));

        // removing a variable writes its value into the addresses that use it; a document may have no address
        long linkedId = document(repositoryId, language, "${intranet}/policy");
        document(repositoryId, language, null);

        // Removing the layer type also takes away the layer on the model, as the empty
        // getLayersInModel below shows.
        call("LayerService", "removeLayerTypes", List.of(layerTypeId));
        call("ListService", "removeLists", repositoryId, List.of(listId));
        call("VariableService", "removeVariables", List.of(variableId));
        assertTrue(((List<?>) call("LayerService", "getAllLayerTypes", repositoryId)).isEmpty());
        assertTrue(((List<?>) call("LayerService", "getLayersInModel", modelId)).isEmpty());
        assertTrue(((List<?>) call("ListService", "getAllLists", repositoryId)).isEmpty());
        assertTrue(((List<?>) call("VariableService", "getVariables", repositoryId, null)).isEmpty());
        // Once the variable is removed, its key gives null.
        assertNull(call("VariableService", "getVariableValue", repositoryId, "intranet"));
        // Reads the first document back and takes its text for the language.
        Map<?, ?> text = (Map<?, ?>) only(call("DocumentService", "getDocuments", List.of(linkedId))).getMap("languageMap").get(language);
        assertEquals("https://intranet.example.com/policy", text.get("languageMapContent"));
        // The titles saved for the layer type, list and variable leave no rows behind.
        assertEquals(0, rows("select count(*) from language_layer where fk_layer_type = " + layerTypeId));
        assertEquals(0, rows("select count(*) from language_list where fk_list = " + listId));
        assertEquals(0, rows("select count(*) from language_repository_variable where fk_repository_variable = " + variableId));
    }

    private long document(long repositoryId, long language, String address) throws Exception {
        // A HashMap, because Map.of rejects null values and the address may be null.
        Map<String, Object> text = new HashMap<>(Map.of("languageMapTitle", "Policy", "languageMapTranslated", true));
        text.put("languageMapContent", address);
        ValueMap document = object("ExternalDocEntity", repositoryId);
        document.putMap("languageMap", Map.of(language, text));
        return (Long) call("DocumentService", "saveDocument", document);
    }

    @SuppressWarnings("unchecked")
    private static ValueMap only(Object list) {
        // Fails unless the list holds exactly one item.
        assertEquals(1, ((List<ValueMap>) list).size());
        return ((List<ValueMap>) list).get(0);
    }
}
