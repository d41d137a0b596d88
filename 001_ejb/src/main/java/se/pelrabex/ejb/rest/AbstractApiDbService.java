/*
 * Shared helpers for the database-backed REST services. They parse the comma-separated expand
 * parameter, slice id lists for paging and write the startAt, maxResults and total keys. They also
 * map stored locale names to RestLocale values through one static concurrent cache shared by all
 * instances and threads, and format dates.
 */
package se.pelrabex.ejb.rest;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.ejb.SessionContext;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.store.AbstractDBService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public abstract class AbstractApiDbService extends AbstractDBService {

    private final static Logger LOG = Logger.getLogger(AbstractApiDbService.class.getName());
    private final static Map<String, RestLocale> LANGUAGE_CODES_CACHE = new ConcurrentHashMap<>();

    public AbstractApiDbService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Both "[a,b]" and "a,b" give a and b; items are not trimmed, so "a, b" yields " b". Null
     * gives an empty set, and the list returned is fixed-size.
     */
    Collection<String> expansions(String expand) {
        if(expand == null) {
            return Collections.EMPTY_SET;
        }

        return expand.startsWith("[") && expand.endsWith("]") ?
                Arrays.asList(expand.substring(1, expand.length() - 1).split(",")) : Arrays.asList(expand.split(","));
    }

    JsonArrayBuilder toLongArray(Collection<Long> values) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        values.forEach(value -> array.add(value));
        return array;
    }

    /**
     * Example: with 10 ids, startAt 3 and maxResults 4, begin is 3 and end is 7, giving positions
     * 3 to 6; startAt 20 clamps to 10 and gives an empty list. A negative startAt counts as 0, and
     * a maxResults of 0 or less means no limit; a partial result is a subList view backed by
     * result.
     */
    List<Long> view(List<Long> result, Integer startAt, Integer maxResults) {
        int begin = 0;
        if(startAt != null && startAt >= 0) {
            begin = Math.min(startAt, result.size());
        }

        int end = result.size();
        if(maxResults != null && maxResults > 0) {
            end = Math.min(end, begin + maxResults);
        }

        if(begin == 0 && end == result.size()) {
            return result;
        }

        return result.subList(begin, end);
    }

    /**
     * Writes startAt and maxResults only when they were passed, and total always; createListResult
     * does the same on JsonData.
     */
    void addListMetaData(JsonObjectBuilder object, int total, Integer startAt, Integer maxResults) {
        if(startAt != null) {
            object.add("startAt", startAt);
        }
        if(maxResults != null) {
            object.add("maxResults", maxResults);
        }
        object.add("total", total);
    }

    JsonData createListResult(long total, Integer startAt, Integer maxResults) {
        JsonData object = new JsonData();
        if(startAt != null) {
            object.put("startAt", startAt);
        }
        if(maxResults != null) {
            object.put("maxResults", maxResults);
        }
        object.put("total", total);
        return object;
    }

    /**
     * If fromMTLocale returns null, nothing is cached and the next call tries again; a null name
     * throws NullPointerException from ConcurrentHashMap.
     */
    RestLocale languageCode(String mtLocaleEnumName) {
        return LANGUAGE_CODES_CACHE.computeIfAbsent(mtLocaleEnumName, (key -> RestLocale.fromMTLocale(key)));
    }

    RestLocale languageCode(LanguageEntity language) {
        return languageCode(language.getLocale());
    }

    void putIfAvailable(JsonData data, String key, Object value) {
        if(value != null) {
            data.put(key, value);
        }
    }

    /**
     * The offset in the text comes from the JVM's default zone.
     */
    String zonedDateTimeStringOf(Date date) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

}
