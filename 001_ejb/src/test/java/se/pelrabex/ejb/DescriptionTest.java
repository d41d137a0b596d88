/*
 * Walks description types and descriptions through the description service, all called by name
 * through the container helper. A type with titles in two languages is saved and found by symbol
 * type, then one description each is attached to a model and to a symbol. The model's description
 * is read back, given a new Swedish text and saved again. Removing the description and then the
 * type is checked through the language service, whose entry lists must lose their texts. The
 * repository is new, so every list here holds only what this test saved.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.store.MTLanguageLocal;
import se.pelrabex.mt.server.LanguageService.EntryType;
import se.pelrabex.mt.server.ValueMap;

class DescriptionTest extends ContainerTest {

    @Test
    void savesListsAndRemovesDescriptionTypesAndDescriptionsOfModelsAndSymbols() throws Exception {
        login("admin");
        Repository repository = createRepository("descriptions");
        long repositoryId = repository.getId();
        long snapshotId = repository.getSnapshotIds().get(0);
        long english = repository.getLanguages().get(0).getId();
        // A second language, needed to see texts kept, replaced and removed per language.
        long swedish = bean("MTLanguageBean", MTLanguageLocal.class).createLanguage(repositoryId, "Svenska", "sv_SE").getId();

        ValueMap type = object("DescriptionTypeEntity", repositoryId);
        type.putMap("languageMap", Map.of(english, Map.of("languageMapTitle", "Cost"), swedish, Map.of("languageMapTitle", "Kostnad")));
        // The header listed below is expected to show 2 for TASK, not the -1 sent here.
        type.putMap("connectedTo", Map.of("TASK", -1));
        // This is what makes the type appear in the TASK lookup below.
        type.putSet("addToSymbolTypes", Set.of("TASK"));
        // The reference holds only id and uuid, and it is what each description below carries as
        // its type.
        ValueMap typeRef = saveDescriptionType(type);
        long typeId = typeRef.getLong("id");
        assertEquals(List.of(typeId), ids(call("DescriptionService", "getDescriptionTypesForSymbolType", repositoryId, "TASK")));
        // Taking the first header is enough because the repository holds no other type.
        ValueMap listed = ((List<ValueMap>) call("DescriptionService", "getDescriptionTypeHeadersInRepository", repositoryId)).get(0);
        assertEquals("Kostnad", ((Map<?, ?>) listed.getMap("languageMap").get(swedish)).get("languageMapTitle"));
        assertEquals(Map.of("TASK", 2), listed.getMap("connectedTo"));

        long modelId = saveModel(snapshotId, repositoryId, english, "Purchase");
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(english, Map.of("languageMapTitle", "Approve order", "languageMapTranslated", true)));
        // saveSymbols returns one id per saved map, in order; with one map the first id is the
        // symbol's.
        long symbolId = ((List<Long>) call("SymbolService", "saveSymbols", snapshotId, List.of(symbol))).get(0);
        // One description is tied to the model by modelId; the next is tied to the symbol by
        // symbolId, with only an English text.
        ValueMap onModel = object("DescriptionEntity", repositoryId);
        onModel.putValueMap("descriptionType", typeRef);
        onModel.putLong("modelId", modelId);
        onModel.putMap("languageMap", Map.of(english, "12", swedish, "tolv"));
        long modelDescription = (Long) call("DescriptionService", "saveDescription", onModel);
        ValueMap onSymbol = object("DescriptionEntity", repositoryId);
        onSymbol.putValueMap("descriptionType", typeRef);
        onSymbol.putLong("symbolId", symbolId);
        onSymbol.putMap("languageMap", Map.of(english, "5"));
        long symbolDescription = (Long) call("DescriptionService", "saveDescription", onSymbol);

        assertEquals(Map.of(modelId, List.of(modelDescription)), call("DescriptionService", "getDescriptionIDsForModels", List.of(modelId)));
        assertEquals(Map.of(symbolId, List.of(symbolDescription)), call("DescriptionService", "getDescriptionIDsForSymbols", List.of(symbolId)));
        // Compared as sets because the order of the ids by type is not part of the check.
        assertEquals(Set.of(modelDescription, symbolDescription), Set.copyOf((List<Long>) call("DescriptionService", "getDescriptionIDsByDescriptionType", repositoryId, typeId)));

        // The full map read back carries the stored id, so saving it again updates this
        // description rather than creating one.
        ValueMap edit = ((List<ValueMap>) call("DescriptionService", "getDescriptions", List.of(modelDescription))).get(0);
        assertEquals(typeRef.getString("uuid"), edit.getValueMap("descriptionType").getString("uuid"));
        // Copied into a HashMap so the Swedish text can be replaced before the map is put back.
        Map<Long, String> texts = new HashMap<>(edit.getMap("languageMap"));
        texts.put(swedish, "tretton");
        edit.putMap("languageMap", texts);
        call("DescriptionService", "saveDescription", edit);
        // English "12" is unchanged and Swedish now reads "tretton".
        assertEquals(Map.of(english, "12", swedish, "tretton"), ((List<ValueMap>) call("DescriptionService", "getDescriptionHeaders", List.of(modelDescription))).get(0).getMap("languageMap"));

        // a removed description or type takes its texts along: they are no longer entries of their language
        call("DescriptionService", "removeDescriptions", repositoryId, List.of(modelDescription));
        assertEquals(List.of(symbolDescription), call("DescriptionService", "getDescriptionIDs", repositoryId));
        // The symbol's description has only an English text, so once the model's description is
        // gone Swedish has no description entries left.
        assertEquals(Set.of(), call("LanguageService", "getEntryIDs", EntryType.DESCRIPTION, swedish));
        call("DescriptionService", "removeDescriptionTypes", repositoryId, List.of(typeId));
        assertEquals(List.of(), call("DescriptionService", "getDescriptionTypeHeadersInRepository", repositoryId));
        // The type's Swedish title "Kostnad" is gone with the type, leaving no type entries for
        // Swedish.
        assertEquals(Set.of(), call("LanguageService", "getEntryIDs", EntryType.DESCRIPTION_TYPE, swedish));
    }

    /**
     * Casts the Object from call to a list of maps and keeps each map's id, in order.
     */
    private static List<Long> ids(Object valueMaps) {
        return ((List<ValueMap>) valueMaps).stream().map(vm -> vm.getLong("id")).toList();
    }
}
