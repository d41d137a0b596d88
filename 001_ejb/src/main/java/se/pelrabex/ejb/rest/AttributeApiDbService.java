/*
 * Serves repository attributes as JsonData for the attribute REST API. Both lookups run a named
 * query that yields one row per attribute and language. buildAttributes folds those rows into one
 * object per attribute, with title and refinement maps keyed by language, and each response
 * carries the EXPANSIONS constant under expand.
 */
package se.pelrabex.ejb.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.mt.rest.AttributeApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class AttributeApiDbService extends AbstractApiDbService implements AttributeApiService {

    private final static String EXPANSIONS = "";

    public AttributeApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData getAttribute(long repositoryId, long id) {
        // Binds the attribute id as parameter 1 and the repository id as parameter 2; only the
        // first built attribute is returned.
        List<Object[]> row = em.createNamedQuery("api.attribute.findSingle").
                setParameter(1, id).
                setParameter(2, repositoryId).
                getResultList();

        if(!row.isEmpty()) {
            JsonData attribute = buildAttributes(new JPQLResultSet(row)).get(0);
            attribute.put("expand", EXPANSIONS);
            return attribute;
        }
        // With no rows, the attribute is reported as null.
        return null;
    }

    @Override
    public JsonData getAttributes(long repositoryId) {
        Query q = em.createNamedQuery("api.attribute.find").setParameter(1, repositoryId);

        List<JsonData> fields = buildAttributes(new JPQLResultSet(q.getResultList()));
        // total counts attributes after grouping, not rows, and the startAt and maxResults keys
        // are not written.
        final JsonData result = createListResult(fields.size(), null, null);
        result.put("expand", EXPANSIONS);
        result.put("attributes", fields);
        return result;
    }

    /**
     * Groups the result rows by attribute id, collecting the localized title and
     * refinement of each row under its language code.
     *
     * @param rs Result set
     *
     * @return Built attributes
     */
    private List<JsonData> buildAttributes(JPQLResultSet rs) {
        // LinkedHashMap keeps attributes in the order their first row arrives.
        Map<Long, JsonData> result = new LinkedHashMap<>();
        while(rs.nextRow()) {
            long id = rs.nextLong();

            JsonData attribute = result.computeIfAbsent(id, (key) -> new JsonData());

            // These scalar values are rewritten for each language row of the same attribute; the
            // next calls must follow the query's column order.
            attribute.put("id", id);
            attribute.put("uuid", rs.nextString());
            attribute.put("dataType", rs.nextString());
            attribute.put("inputType", rs.nextString());
            attribute.put("icon", rs.nextString());

            // Example: rows (7, locale A, title X) and (7, locale B, title Y) give one attribute 7
            // whose title is {A: X, B: Y}.
            RestLocale lang = languageCode(rs.nextString());
            ((JsonData) attribute.computeIfAbsent("title", (key) -> new JsonData())).put(lang.name(), rs.nextString());
            ((JsonData) attribute.computeIfAbsent("refinement", (key) -> new JsonData())).put(lang.name(), rs.nextString());
        }

        return new ArrayList<>(result.values());
    }

}
