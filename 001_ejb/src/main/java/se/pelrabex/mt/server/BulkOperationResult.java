package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of a bulk request: the id stored for each saved uuid (or key), and
 * the uuids that were not saved because they were out of date or locked.
 */
public class BulkOperationResult implements Serializable {

    private final Map<String, Long> ids = new HashMap<>();
    private final Set<String> outOfDate = new HashSet<>();
    private final Set<String> locked = new HashSet<>();

    /**
     * @return the id saved for the uuid, or null
     */
    public Long getID(String uuid) {
        return ids.get(uuid);
    }

    public void setID(String uuid, long id) {
        ids.put(uuid, id);
    }

    public void setOutOfDate(String uuid) {
        outOfDate.add(uuid);
    }

    public void setLocked(String uuid) {
        locked.add(uuid);
    }

    public Set<String> getOutOfDate() {
        return outOfDate;
    }

    public Set<String> getLocked() {
        return locked;
    }
}
