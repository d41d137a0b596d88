/*
 * Holds one entity's data as values keyed by string, plus metadata kept outside the map: a mutable
 * Type for how complete the data is, a fixed entity type name, and a last-seen date. Each put
 * stores the given reference under its key and replaces any earlier value. Each get reads it back
 * and casts it to the requested type. A missing key and a stored null both read as null.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data of one stored entity (or of another result), as typed values by key.
 * A getter returns null for a key that is not in the map.
 */
public class ValueMap implements Serializable {

    /**
     * How much of the entity the map holds: all of it, only its header fields,
     * or something that is not an entity.
     */
    public static enum Type {
        FULL,
        HEADER,
        OTHER
    }

    /**
     * Mutable, unlike the entity type name, so a map can be relabelled after creation, for example
     * from HEADER to FULL.
     */
    private Type type;
    private final String entityTypeName;
    /**
     * Kept apart from values, so no key lookup reaches it. It stays null until setLastSeenDate is
     * called.
     */
    private Date lastSeenDate;
    /**
     * Accepts null values, as HashMap does. Serialising a ValueMap works only if every stored
     * value is serialisable.
     */
    private final Map<String, Object> values = new HashMap<>();

    public ValueMap(Type type, String entityTypeName) {
        this.type = type;
        this.entityTypeName = entityTypeName;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getEntityTypeName() {
        return entityTypeName;
    }

    /**
     * @return the last modified date of the entity when the client read it
     */
    public Date getLastSeenDate() {
        return lastSeenDate;
    }

    public void setLastSeenDate(Date lastSeenDate) {
        this.lastSeenDate = lastSeenDate;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object getObject(String key) {
        return values.get(key);
    }

    /**
     * @return the class of the value, or null
     */
    public Class<?> getValueType(String key) {
        Object value = values.get(key);
        // Gives the runtime class, so a value put with putLong reports Long. Null means either no
        // key or a stored null; containsKey tells the two apart.
        return value == null ? null : value.getClass();
    }

    public Long getLong(String key) {
        // Casting to Number rather than Long lets any numeric value be read: an Integer 5 comes
        // back as 5L. A non-numeric value throws ClassCastException.
        Number value = (Number) values.get(key);
        return value == null ? null : value.longValue();
    }

    public void putLong(String key, Long value) {
        values.put(key, value);
    }

    public Integer getInteger(String key) {
        // intValue narrows silently: a stored Long 3000000000 reads as -1294967296.
        Number value = (Number) values.get(key);
        return value == null ? null : value.intValue();
    }

    public void putInteger(String key, Integer value) {
        values.put(key, value);
    }

    public Boolean getBoolean(String key) {
        // A direct cast: a value of another type throws ClassCastException.
        return (Boolean) values.get(key);
    }

    public void putBoolean(String key, Boolean value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }

    public void putDate(String key, Date value) {
        values.put(key, value);
    }

    public <T extends Enum<T>> T getEnum(Class<T> enumClass, String key) {
        // Class.cast lets null through but throws ClassCastException for a constant of another
        // enum type.
        return enumClass.cast(values.get(key));
    }

    public void putEnum(String key, Enum<?> value) {
        values.put(key, value);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) values.get(key);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    @SuppressWarnings("rawtypes")
    public Map getMap(String key) {
        return (Map) values.get(key);
    }

    public void putMap(String key, Map<?, ?> value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        // The cast is unchecked, so a wrong element type fails only later, where an element is
        // used.
        return (List<T>) values.get(key);
    }

    public void putList(String key, List<?> value) {
        // The list itself is stored, so changes the caller makes to it afterwards show through
        // getList.
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> Set<T> getSet(String key) {
        return (Set<T>) values.get(key);
    }

    public void putSet(String key, Set<?> value) {
        values.put(key, value);
    }

    public ValueMap getValueMap(String key) {
        return (ValueMap) values.get(key);
    }

    public void putValueMap(String key, ValueMap value) {
        values.put(key, value);
    }
}
