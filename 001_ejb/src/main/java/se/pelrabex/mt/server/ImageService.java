/*
 * Declares the store operations on images: listing image UUIDs per repository, reading images by
 * id or by UUID, saving, and removing.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;

/**
 * The store service for images.
 */
public interface ImageService {

    List<String> getImageUUIDs(long repositoryID);

    List<ValueMap> getImagesByIDs(List<Long> idList);

    List<ValueMap> getImagesByUUIDs(long repositoryID, List<String> uuidList);

    long saveImage(ValueMap vm);

    void removeImages(Collection<Long> idList);
}
