/*
 * Store contract for documents, extension documents and document types. It offers lookup by
 * prefix, name, uuid or content, batch reads of headers and full ValueMaps by id list, saves,
 * removals, replacement, usage queries within a snapshot, and duplicate listings.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;

/**
 * The store service for documents, extension documents and document types.
 */
public interface DocumentService {

    /**
     * The boxed Long return, like the boxed Long parameters in the search methods below, leaves
     * room for null.
     */
    Long getDocumentByPrefix(String prefix, long repositoryID);

    List<Long> searchDocument(String searchString, Long languageID, Long repositoryID);

    ValueMap getDocumentByUUID(long repositoryID, String uuid);

    List<Long> getDocumentIDs(long repositoryID, Long languageID);

    List<ValueMap> getDocumentHeaders(List<Long> idList);

    List<ValueMap> getDocumentsWithContent(long repository, long language, String content, int maxResult);

    List<ValueMap> getDocuments(List<Long> idList);

    List<Long> getDocumentsByName(String searchString, Collection<Long> searchedLanguageIDs, boolean exactMatch, boolean caseSensitive);

    List<ValueMap> getDocumentsByUUID(long repositoryID, List<String> uuidList);

    List<ValueMap> getExtensionDocuments(List<Long> idList);

    void removeDocuments(long repositoryID, List<Long> idList);

    void removeExtensionDocuments(List<Long> idList);

    ValueMap getDocumentTypeByUUID(long repositoryID, String uuid);

    List<Long> getDocumentTypeIDs(long repositoryID, Long languageID);

    List<ValueMap> getDocumentTypeHeaders(List<Long> idList);

    List<ValueMap> getDocumentTypes(List<Long> idList);

    /**
     * IllegalArgumentException is unchecked; the throws clause only documents it for callers.
     */
    long saveExtensionDocument(ValueMap vm) throws IllegalArgumentException;

    long saveDocument(ValueMap vm);

    /**
     * Each CollectionOperation is 1 to add or -1 to remove an item named by provider and id;
     * modelId and symbolId are boxed Longs.
     */
    void saveConnectedDocuments(List<CollectionOperation> ops, long repositoryId, Long modelId, Long symbolId);

    List<Long> getModelsUsingDocument(long snapshotID, long documentID);

    List<Long> getSymbolsUsingDocument(long snapshotID, long documentID);

    List<ValueMap> getTypeHeadersForDocument(long documentID);

    List<ValueMap> getTypesForDocument(long documentID);

    long saveDocumentType(ValueMap vm);

    void removeDocumentTypes(long repositoryID, List<Long> idList);

    /**
     * Both replace methods return a Collection of Long ids and declare OutOfDateException and
     * LockException, which callers must handle.
     */
    Collection<Long> replaceDocuments(long snapshotID, List<Long> idList, Long replaceWithID) throws OutOfDateException, LockException;

    Collection<Long> replaceDocumentTypes(long repositoryID, List<Long> idList, Long replaceWithID) throws OutOfDateException, LockException;

    /**
     * Results come back as a list of ValueMap lists; the second form takes an id list as well.
     */
    List<List<ValueMap>> getAllDuplicateDocuments(long repositoryID, long languageID);

    List<List<ValueMap>> getDuplicateDocuments(long repositoryID, long languageID, List<Long> idList);
}
