/*
 * Declares the store operations on timestamps: reading by repository and type or by id, saving,
 * and removing.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

/**
 * The store service for timestamps.
 */
public interface TimestampService {

    List<ValueMap> getTimestamps(long repositoryID, String type);

    List<ValueMap> getTimestampsByIDs(List<Long> idList);

    Map saveTimestamp(ValueMap vm);

    void removeTimestamps(List<Long> idList);
}
