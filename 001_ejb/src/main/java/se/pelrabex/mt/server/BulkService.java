package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for bulk operations.
 */
public interface BulkService {

    BulkOperationResult executeBulkOperations(List<BulkOperation> ops);
}
