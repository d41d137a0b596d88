package se.pelrabex.mt.server;

import java.util.Calendar;
import java.util.Map;

/**
 * Thrown when a model or symbol is locked by another user.
 */
public class LockException extends Exception {

    private final long id;

    /**
     * @param locked when the lock was taken
     * @param timeUntilExpire milliseconds until the lock expires
     * @param lockedBy id of the user holding the lock
     * @param fullName name of the user holding the lock
     * @param id id of the model or symbol
     * @param isModel true for a model, false for a symbol
     * @param titleMap title of the model or symbol per language id
     */
    public LockException(Calendar locked, long timeUntilExpire, String lockedBy, String fullName,
            long id, boolean isModel, Map<Long, String> titleMap) {
        super(String.format("%s %d %s is locked by %s (%s) since %tF %<tT, expires in %d ms",
                isModel ? "Model" : "Symbol", id, titleMap.values(), lockedBy, fullName, locked, timeUntilExpire));
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
