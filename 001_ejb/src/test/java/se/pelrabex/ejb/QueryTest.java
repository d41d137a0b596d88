/*
 * Checks QueryService.filterModels on four models of a fresh repository, each holding text values
 * of two attribute types, Size and Colour. The same model list is filtered once with a BooM
 * expression over both types and once with a text filter on Colour alone, and the returned ids are
 * compared as sets. The repository fields are filled at the start of the test and read by type()
 * and model().
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.mt.server.ValueMap;

class QueryTest extends ContainerTest {

    private long repositoryId;
    private long snapshotId;
    private long languageId;

    @Test
    void filtersModelsOnAttributeValuesWithABooMExpressionOrAFilter() throws Exception {
        login("admin");
        Repository repository = createRepository("query");
        repositoryId = repository.getId();
        snapshotId = repository.getSnapshotIds().get(0);
        languageId = repository.getLanguages().get(0).getId();
        ValueMap size = type("Size");
        ValueMap colour = type("Colour");
        long big = model("big red", size, "12.5", colour, "red");
        long small = model("small red", size, "3", colour, "red");
        long blue = model("big blue", size, "9", colour, "blue");
        long uncoloured = model("big uncoloured", size, "8", null, null);
        List<Long> models = List.of(big, small, blue, uncoloured);

        // Attribute types are named in the expression by $ and their uuid. Only big passes: small
        // fails on size 3, blue fails on colour, and uncoloured has no Colour value. Big's stored
        // "12.5" passes >= 5 although as text it sorts below "5", so the size comparison is
        // numeric.
        String expression = "$" + size.getString("uuid") + " >= 5 and $" + colour.getString("uuid") + " = \"red\"";
        // The filter string is the filter name, the attribute type id, the language id and the
        // expression, joined by colons.
        assertEquals(Set.of(big), filter(models, "mt-boom-filter:" + size.getLong("id") + ":" + languageId + ":" + expression));
        // not BooM: the filter named in front reads the values of the one attribute type
        assertEquals(Set.of(big, small), filter(models, "mt-text-filter:" + colour.getLong("id") + ":" + languageId + ":CONTAINS|false|false|RED"));
    }

    /** A plain-text attribute type: BooM compares the stored text as it is, and rich text is stored as HTML. */
    private ValueMap type(String title) throws Exception {
        ValueMap type = object("DescriptionTypeEntity", repositoryId);
        type.putString("inputType", "text-field");
        type.putString("dataType", "text");
        type.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title)));
        return saveDescriptionType(type);
    }

    /**
     * type2 and value2 may be null, leaving the model without that attribute, as for the
     * uncoloured model.
     */
    private long model(String title, ValueMap type1, String value1, ValueMap type2, String value2) throws Exception {
        long modelId = saveModel(snapshotId, repositoryId, languageId, title);
        saveDescription(repositoryId, type1, modelId, languageId, value1);
        if (type2 != null) {
            saveDescription(repositoryId, type2, modelId, languageId, value2);
        }
        return modelId;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> filter(List<Long> models, String attributeFilter) throws Exception {
        // Apart from the snapshot, the candidate models, two false flags and the list holding the
        // one attribute filter, every criterion is passed as null.
        Collection<Long> result = (Collection<Long>) call("QueryService", "filterModels", snapshotId, models,
            null, false, false, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, List.of(attributeFilter), null);
        return new HashSet<>(result);
    }
}
