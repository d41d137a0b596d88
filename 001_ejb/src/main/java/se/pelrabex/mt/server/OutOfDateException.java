package se.pelrabex.mt.server;

import java.util.Calendar;
import java.util.Map;

/**
 * Thrown when the client's copy of a model or symbol is older than the stored one.
 */
public class OutOfDateException extends Exception {

    private final long id;

    /**
     * @param client last modified date seen by the client
     * @param server last modified date in the store
     * @param lastModifiedBy id of the user who last modified it
     * @param fullName name of the user who last modified it
     * @param id id of the model or symbol
     * @param isModel true for a model
     * @param titleMap title of the model or symbol per language id
     */
    public OutOfDateException(Calendar client, Calendar server, String lastModifiedBy, String fullName,
            long id, boolean isModel, Map<Long, String> titleMap) {
        super(String.format("%d %s is out of date: client version %tF %<tT, server version %tF %<tT, last modified by %s (%s)",
                id, titleMap.values(), client, server, lastModifiedBy, fullName));
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
