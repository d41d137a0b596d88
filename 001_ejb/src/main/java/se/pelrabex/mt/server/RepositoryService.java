/*
 * Declares the store operations on repositories, snapshots, configurations and their templates,
 * directories, publish profiles, color schemes, repository locks and drafts. Most reads come in
 * two widths, headers or full data, selected by id list or by owning repository. Saves of maps
 * return a long.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for repositories, snapshots, configurations, directories, publish profiles and color schemes.
 */
public interface RepositoryService {

    boolean referenceIdExists(long snapshotID, String referenceID);

    List<ValueMap> getRepositoryHeaders();

    List<ValueMap> getRepositories();

    /**
     * Compare getRepositories; this one leaves out the count.
     */
    List<ValueMap> getRepositoriesWithoutCount();

    List<ValueMap> getRepositoryTemplateHeaders();

    ValueMap getLiteRepository();

    List<ValueMap> getRepositoriesById(List<Long> idList);

    List<ValueMap> getRepositoryHeadersById(List<Long> idList);

    long getModelCount(long repositoryID);

    long getSymbolCount(long repositoryID);

    long saveRepository(ValueMap vm);

    /**
     * Separate from removeRepository below, which takes the same id.
     */
    void markRepositoryAsRemoved(long repositoryID);

    void removeRepository(long repositoryID);

    void removeWorkspace(long workspaceID);

    void setTemplate(long repositoryID, boolean template);

    List<ValueMap> getRepositoryConfigurations();

    List<ValueMap> getSnapshotHeaders(List<Long> idList);

    List<ValueMap> getSnapshots(long repositoryID, List<Long> idList);

    List<ValueMap> getSnapshotHeadersInRepository(long repositoryID);

    List<ValueMap> getSnapshotsInRepository(long repositoryID);

    /**
     * Snapshot children are looked up by repository id and snapshot id together.
     */
    List<ValueMap> getChildSnapshotHeaders(long repositoryID, long snapshotID);

    List<ValueMap> getChildSnapshots(long repositoryID, long snapshotID);

    long saveSnapshot(ValueMap vm);

    void saveConfiguration(long repositoryID, String config);

    List<ValueMap> getConfigurationTemplates();

    long createConfigurationTemplate(String templateUUID, String title, String config);

    void saveConfigurationTemplate(long templateID, String title, String config);

    /**
     * Returns a boolean, unlike the void removals around it, so callers learn whether the template
     * was removed.
     */
    boolean removeConfigurationTemplate(long templateID);

    void lockModelRevisions(List<Long> idList);

    void lockSymbolRevisions(List<Long> idList);

    /**
     * Takes the repository id with the snapshot id, whereas the two revision locks above take bare
     * id lists.
     */
    void lockSnapshot(long repositoryID, long snapshotID);

    List<ValueMap> getDirectories();

    List<ValueMap> getDirectoriesById(List<Long> idList);

    long saveDirectory(ValueMap vm);

    void removeDirectory(long directoryID);

    List<ValueMap> getPublishProfileHeaders(long repositoryID);

    List<ValueMap> getPublishProfiles(List<Long> idList);

    long savePublishProfile(ValueMap vm);

    void removePublishProfile(long profileID);

    ValueMap getColorSchemeHeaderRepId(long repositoryID);

    List<ValueMap> getColorSchemes(List<Long> idList);

    List<ValueMap> getColorSchemeHeaders();

    long createColorScheme(String title, String schemeData, boolean isDefault);

    long saveColorScheme(ValueMap vm);

    void saveDefaultColorScheme(long colorSchemeID, boolean isDefault);

    void saveColorSchemeData(long colorSchemeID, String title, String schemeData, boolean isDefault);

    void removeColorScheme(long schemeID);

    ValueMap getColorSchemeHeaderTitle(String name);

    /**
     * Returns a boxed Short that callers hand back to unlockRepository as a short. Unboxing a null
     * Short there throws NullPointerException.
     */
    Short lockRepository(long repositoryID);

    /**
     * Needs the lock id from lockRepository; the boolean reports the outcome.
     */
    boolean unlockRepository(long repositoryID, short lockID);

    void archiveDraft(long draftID, String code);

    void rejectDraft(long draftID, String code);

    /**
     * Drafts are found by their code string. The boxed Long return type allows null.
     */
    Long findDraft(String code);
}
