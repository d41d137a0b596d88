/*
 * Extends json-simple's JSONObject so that parsed text comes back as JsonData at every nesting
 * level, with typed getters that cast the stored values.
 */
package se.pelrabex.mt.rest;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON object of the REST services. Values are numbers, strings, booleans, lists, maps and nested JsonData;
 * dates are kept as ISO offset date-time strings.
 */
public class JsonData extends JSONObject {

    /**
     * Passed to the parser so that each nested JSON object is built as a JsonData, which
     * object(key) relies on; returning null for arrays makes json-simple use its default
     * JSONArray.
     */
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new JsonData();
        }

        @Override
        public List creatArrayContainer() {
            return null;
        }
    };

    public JsonData() {
    }

    /**
     * Parses a JSON object text.
     */
    public JsonData(String json) throws ParseException {
        // The text must hold an object, since the parse result is cast to Map; its entries are
        // then copied into this instance.
        super((Map) new JSONParser().parse(json, CONTAINERS));
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public Long getLong(String key) {
        // json-simple parses integers as Long and decimals as Double; Number accepts both, and a
        // decimal such as 2.9 truncates to 2.
        Number value = (Number) get(key);
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String key) {
        Number value = (Number) get(key);
        return value == null ? null : value.intValue();
    }

    public Date getDate(String key) {
        Object value = get(key);
        // A Date stored directly is returned as is; a parsed value is an ISO offset date-time
        // string, and its instant becomes the Date.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return Date.from(OffsetDateTime.parse((String) value).toInstant());
    }

    public JsonData object(String key) {
        return (JsonData) get(key);
    }

}
