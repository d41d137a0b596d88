/*
 * Stores and reads repositories, their snapshots, directories, publish profiles, color schemes and
 * configuration templates through the JPA EntityManager inherited from AbstractDBService, and
 * moves chart-model drafts through workflow states. Reads run named or native queries, walk the
 * rows with JPQLResultSet and turn each row into a ValueMap tagged HEADER, FULL or OTHER; the
 * order in which the create*ValueMap helpers read columns must match each query's select list.
 * Most save methods take a ValueMap tagged with the entity's simple class name and treat id 0 as a
 * create and any other id as an update. Some work is handed to sibling services obtained with
 * createService (DBUserService, DBStoreService, DBModelService), and removeRepository depends on
 * copyBean having been set through setCopyBean. Permission checks use isUserAdmin, getUser and
 * getPrivileges from the base class.
 */
package se.pelrabex.ejb.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.SessionContext;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.ColorSchemeEntity;
import se.pelrabex.ejb.entities.ConfigurationTemplateEntity;
import se.pelrabex.ejb.entities.DirectoryEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.PublishProfileEntity;
import se.pelrabex.ejb.entities.RepositoryAccessEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.store.event.WorkflowEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

public class DBRepositoryService extends AbstractDBService implements RepositoryService {
    /**
     * Performs the hard deletion of a repository; removeRepository dereferences it, so setCopyBean
     * must be called before that method is used.
     */
    private CopyRepositoryBean copyBean;

    private MTRepositoryLocal repositoryBean;

    /**
     * The session context goes to AbstractDBService, from which em, the current-user helpers,
     * createService, eventProvider and clientCall are inherited.
     */
    public DBRepositoryService(SessionContext ctx) {
        super(ctx);
    }

    public void setCopyBean(CopyRepositoryBean copyBean) {
        this.copyBean = copyBean;
    }

    public void setRepositoryBean(MTRepositoryLocal repositoryBean) {
        this.repositoryBean = repositoryBean;
    }

    @Override
    public boolean referenceIdExists(long snapshotID, String referenceID) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);

        List<String> list =
                em.createNamedQuery("RepositoryService.findModelReferenceIdInSnapshot")
                        .setParameter("referenceID", referenceID)
                        .setParameter("snapshot", snapshot).getResultList();

        // A model hit returns at once, so the symbol query only runs when no model in the snapshot
        // carries the id.
        if (!list.isEmpty()) {
            return true;
        }

        list =
                em.createNamedQuery("RepositoryService.findSymbolReferenceIdInSnapshot")
                        .setParameter("referenceID", referenceID)
                        .setParameter("snapshot", snapshot).getResultList();

        return !list.isEmpty();
    }

    @Override
    public List<ValueMap> getRepositoryHeaders() {
        List<ValueMap> list = new ArrayList<>();
        JPQLResultSet rs;
        if (isUserAdmin()) {
            // "removed" is the same marker that markRepositoryAsRemoved writes into a repository's
            // uuid, so each header query can compare against it.
            rs = new JPQLResultSet(em.createNamedQuery("RepositoryService.listRepositoryHeadersAdmin")
                    .setParameter("removedUUID", "removed").getResultList());
        } else {
            rs = new JPQLResultSet(
                    em.createNamedQuery("RepositoryService.listRepositoryHeaders")
                            .setParameter("removedUUID", "removed")
                            .setParameter("userID", getUserId())
                            .setParameter("groups", getGroupIDs()).getResultList());
        }

        while (rs.nextRow()) {
            list.add(createRepositoryHeaderValueMap(rs));
        }
        return list;
    }

    @Override
    public List<ValueMap> getRepositories() {
        // These maps are already tagged FULL by getRepositoriesWithoutCount.
        List<ValueMap> list = getRepositoriesWithoutCount();

        for (ValueMap vm : list) {
            vm.putLong("modelCount", getModelCount(vm.getLong("id")));
        }

        return list;
    }

    @Override
    public List<ValueMap> getRepositoriesWithoutCount() {
        List<ValueMap> list = getRepositoryHeaders();
        for (ValueMap vm : list) {
            vm.setType(ValueMap.Type.FULL);
        }

        return list;
    }

    @Override
    public List<ValueMap> getRepositoryTemplateHeaders() {
        List<ValueMap> list = new ArrayList<ValueMap>();
        JPQLResultSet rs =
                new JPQLResultSet(
                        em.createNamedQuery("RepositoryService.listRepositoryTemplateHeaders")
                                .setParameter("removedUUID", "removed")
                                .getResultList());
        while (rs.nextRow()) {
            list.add(createRepositoryHeaderValueMap(rs));
        }
        return list;
    }

    @Override
    public ValueMap getLiteRepository() {
        JPQLResultSet rs =
                new JPQLResultSet(em.createNamedQuery("RepositoryService.listLiteRepositories").getResultList());
        ValueMap vm;
        // When the query returns several rows, only the first is used.
        if (rs.nextRow()) {
            vm = createRepositoryHeaderValueMap(rs);
            vm.setType(ValueMap.Type.FULL);
        } else {
            // The map is FULL, tagged RepositoryEntity, with id 0 and draft true, so
            // saveRepository takes its create branch, skips the canCreateRepository check that
            // applies only to non-drafts, and grants the creator an access row.
            ValueMap valueMap = new ValueMap(ValueMap.Type.FULL, RepositoryEntity.class.getSimpleName());
            valueMap.putString("defaultLanguageName", "english");
            valueMap.putString("defaultLanguageLocale", "FLAG_GREAT_BRITAIN");
            valueMap.putLong("id", 0L);
            valueMap.putString("uuid", UUID.randomUUID().toString());
            valueMap.putString("name", "lite");
            valueMap.putEnum("status", RepositoryStatus.ONLINE);
            valueMap.putDate("creationDate", new Date());
            valueMap.putDate("lastModifiedDate", new Date());
            valueMap.putBoolean("template",false);
            valueMap.putBoolean("locked",false);
            valueMap.putBoolean("draft",true);
            // The color scheme id is copied only when DBStoreService reports a default scheme.
            ValueMap colorVM = createService(DBStoreService.class).getDefaultColorScheme();
            if(colorVM!=null)
               valueMap.putLong("colorSchemeID",colorVM.getLong("id"));
            // saveRepository creates the repository together with its "Default" snapshot and
            // default language and returns the generated id.
            long id = saveRepository(valueMap);
            // Re-reading through getRepositoriesById gives the returned map the same keys and FULL
            // tag as a queried lite repository.
            vm = getRepositoriesById(Arrays.asList(id)).get(0);
        }
        long id = vm.getLong("id");
        // Runs on both paths, including right after creation, when saveRepository has already
        // added the creator's access row.
        createService(DBUserService.class).addUserToRepository(id, getUserId());
        return vm;
    }

    @Override
    public List<ValueMap> getRepositoriesById(List<Long> idList) {
        List<ValueMap> list = getRepositoryHeadersById(idList);
        for (ValueMap vm : list) {
            vm.setType(ValueMap.Type.FULL);
        }

        return list;
    }

    @Override
    public List<ValueMap> getRepositoryHeadersById(List<Long> idList) {
        // An empty id list returns early, so no query runs with an empty idList parameter.
        if (idList.isEmpty()) {
            return new ArrayList<>();
        }

        JPQLResultSet rs;
        if (isUserAdmin()) {
            rs = new JPQLResultSet(
                    em.createNamedQuery("RepositoryService.listRepositoryHeadersAdminById")
                            .setParameter("removedUUID", "removed")
                            .setParameter("idList", idList).getResultList());
        } else {
            rs = new JPQLResultSet(
                    em.createNamedQuery("RepositoryService.listRepositoryHeadersById")
                            .setParameter("removedUUID", "removed")
                            .setParameter("userID", getUserId())
                            .setParameter("groups", getGroupIDs())
                            .setParameter("idList", idList).getResultList());
        }

        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            result.add(createRepositoryHeaderValueMap(rs));
        }
        return result;
    }

    /**
     * Counts distinct model uuids over all snapshots of one repository, so a model present in
     * several snapshots counts once: model A in snapshots 1 and 2 plus model B in snapshot 2 gives
     * 2.
     */
    private static final String SQL_MODEL_COUNT =
            "SELECT "
                    + "   COUNT(DISTINCT model_uuid) "
                    + "FROM "
                    + "   snapshot_model, snapshot "
                    + "WHERE "
                    + "   snapshot_model.fk_snapshot = snapshot.id "
                    + "AND snapshot.fk_repository = ?";

    @Override
    public long getModelCount(long repositoryID) {
        // The repository id is turned into text and handed to prepareNativeSQL together with the
        // SQL holding one placeholder.
        List result = em.createNativeQuery(prepareNativeSQL(SQL_MODEL_COUNT, repositoryID + ""))
                .getResultList();

        JPQLResultSet rs = new JPQLResultSet(result);
        // An aggregate COUNT without GROUP BY always yields exactly one row, so the cursor is
        // advanced once and its single column read.
        rs.nextRow();
        return rs.nextLong();
    }

    /**
     * Same shape as SQL_MODEL_COUNT, counting distinct symbol uuids over the repository's
     * snapshots.
     */
    private static final String SQL_SYMBOL_COUNT =
            "SELECT "
                    + "   COUNT(DISTINCT symbol_uuid) "
                    + "FROM "
                    + "   snapshot_symbol, snapshot "
                    + "WHERE "
                    + "   snapshot_symbol.fk_snapshot = snapshot.id "
                    + "AND snapshot.fk_repository = ?";

    @Override
    public long getSymbolCount(long repositoryID) {
        List result = em.createNativeQuery(prepareNativeSQL(SQL_SYMBOL_COUNT, repositoryID + ""))
                .getResultList();

        JPQLResultSet rs = new JPQLResultSet(result);
        // The single COUNT row is read the same way as in getModelCount.
        rs.nextRow();
        return rs.nextLong();
    }

    @Override
    public long saveRepository(ValueMap vm) {
        // Header maps are rejected, as are maps tagged with any other entity type.
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }

        if (!(RepositoryEntity.class.getSimpleName().equals(vm.getEntityTypeName()))) {
            throw new IllegalArgumentException(
                    "Not a repository value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long id = vm.getLong("id");
        if (id == 0) {

            // Only non-draft creation is restricted to admins and users allowed to create
            // repositories; a draft can be created by any user.
            if (!vm.getBoolean("draft") && !isUserAdmin() && !getUser().canCreateRepository()) {
                throw new AccessDeniedException("Insufficient permissions to create repository.");
            }

            RepositoryEntity rep = new RepositoryEntity();
            rep.setUuid(vm.getString("uuid"));
            rep.setName(vm.getString("name"));
            rep.setStatus(vm.getEnum(RepositoryStatus.class, "status"));

            // One Date instance is shared so creation and last-modified times start out equal.
            Date date = new Date();
            rep.setCreationDate(date);
            rep.setLastModifiedDate(date);
            rep.setOwner(getUser());


            rep.setTemplate(vm.getBoolean("template"));
            rep.setDirectoryID(vm.getLong("directoryID"));

            // Every new repository starts with one snapshot named "Default" holding the supplied
            // configuration, and it is linked on both sides of the relation.
            SnapshotEntity snapshot = new SnapshotEntity("Default");
            snapshot.setConfig(vm.getString("configuration"));
            snapshot.setRepository(rep);
            rep.getSnapshots().add(snapshot);

            rep.setDraft(vm.getBoolean("draft"));

            // An explicit colorSchemeID wins; otherwise a scheme is looked up by title, and a
            // missing title creates a new scheme from colorSchemeXML. With neither key, the
            // repository's color scheme is not set here.
            Long colorSchemeID = vm.getLong("colorSchemeID");
            String colorSchemeName = vm.getString("colorSchemeName");
            if (colorSchemeID != null) {
                rep.setColorSchemeID(colorSchemeID);
            } else if (colorSchemeName != null) {
                // COMMIT flush mode lets the provider run this lookup without first flushing the
                // changes pending in the persistence context.
                List<ColorSchemeEntity> colorSchemes =  em.createQuery("Select sc From ColorSchemeEntity sc Where sc.title = :title")
                                                          .setParameter("title",colorSchemeName)
                                                          .setFlushMode(FlushModeType.COMMIT)
                                                          .getResultList();
                // When several schemes share the title, the first returned one is used.
                if(colorSchemes.isEmpty()){
                    ColorSchemeEntity entity = new ColorSchemeEntity();
                    entity.setTitle(colorSchemeName);
                    entity.setSchemeData(vm.getString("colorSchemeXML"));
                   em.persist(entity);
                   rep.setColorSchemeID(entity.getId());
               } else {
                   rep.setColorSchemeID(colorSchemes.get(0).getId());
               }
            }

            em.persist(rep);

            // The id read after persist is what the caller receives.
            id = rep.getId();

            // The default language is built from defaultLanguageName and defaultLanguageLocale
            // with null as its third argument, flagged as default and linked to the repository on
            // both sides.
            LanguageEntity defLang = new LanguageEntity(vm.getString("defaultLanguageName"),
                    vm.getString("defaultLanguageLocale"), null);
            defLang.setRepositoryEntity(rep);
            defLang.setDefaultLanguage(true);

            em.persist(defLang);
            rep.getLanguages().add(defLang);

            // An access row is created when the user may create repositories or the repository is
            // a draft; an admin lacking canCreateRepository who creates a non-draft repository
            // gets no row here.
            if (getUser().canCreateRepository() || vm.getBoolean("draft")) {
                // The creator receives every privilege this block sets: throw out, language edit,
                // layer, list and user management, snapshot creation and snapshot locking.
                RepositoryAccessEntity userAccess = new RepositoryAccessEntity(getUser(), rep);
                userAccess.setThrowOut(true);
                userAccess.setLanguageEdit(true);
                userAccess.setManageLayers(true);
                userAccess.setManageLists(true);
                userAccess.setManageUsers(true);
                userAccess.setSnapshotCreate(true);
                userAccess.setSnaptshotLock(true);

                em.persist(userAccess);

                // Adding the row to both collections keeps the repository and user sides
                // consistent within the current persistence context.
                rep.getUsers().add(userAccess);
                getUser().getRepositories().add(userAccess);
            }
        } else {
            // Only keys present in the map are applied, so a partial map leaves every other field
            // as stored.
            RepositoryEntity repository = em.find(RepositoryEntity.class, id);

            if (repository != null) {
                if (vm.containsKey("creationDate")) {
                    repository.setCreationDate(vm.getDate("creationDate"));
                }
                if (vm.containsKey("name")) {
                    repository.setName(vm.getString("name"));
                }

                if (vm.containsKey("template")) {
                    repository.setTemplate(vm.getBoolean("template"));
                }

                if (vm.containsKey("colorSchemeID")) {
                    repository.setColorSchemeID(vm.getLong("colorSchemeID"));
                }

                if (vm.containsKey("directoryID")) {
                    repository.setDirectoryID(vm.getLong("directoryID"));
                }

                if (vm.containsKey("status")) {
                    repository.setStatus(vm.getEnum(RepositoryStatus.class, "status"));
                }
                UserService us = createService(DBUserService.class);

                // Added users are processed before removed users, so a user name found in both
                // sets ends up removed.
                Set<String> addedUsers = vm.getSet("addedUsers");
                if (addedUsers != null) {
                    for (String username : addedUsers) {
                        us.addUserToRepository(id, username);
                    }
                }

                Set<String> removedUsers = vm.getSet("removedUsers");
                if (removedUsers != null) {
                    for (String username : removedUsers) {
                        us.removeUserFromRepository(id, username);
                    }
                }

                // The last-modified date is refreshed on every update of an existing repository,
                // even when the map carries none of the optional keys.
                repository.setLastModifiedDate(new Date());
            }
        }

        return id;
    }

    @Override
    public void markRepositoryAsRemoved(long repositoryID) {
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);

        if (repo != null) {
            boolean canRemove = isUserAdmin()
                    || (getUser().canCreateRepository() && getUser().equals(repo.getOwner()));
            if (!canRemove) {
                throw new AccessDeniedException("No permission to delete repository.");
            }
            repo.setUuid("removed");
        }
    }

    @Override
    public void removeRepository(long repositoryID) {
        copyBean.deleteRepository(repositoryID);
    }

    @Override
    public void removeWorkspace(long workspaceID) {
        SnapshotEntity ws = em.find(SnapshotEntity.class, workspaceID);

        if (ws != null) {
            em.remove(ws);
        }
    }

    @Override
    public void setTemplate(long repositoryID, boolean template) {
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);

        if (repo != null) {
            if (!isUserAdmin()) {
                throw new AccessDeniedException("No permission to set repository as template.");
            }
            repo.setTemplate(template);
        }
    }

    @Override
    public List<ValueMap> getRepositoryConfigurations() {
        Map<Long, ValueMap> map = new HashMap<Long, ValueMap>();
        JPQLResultSet rs =
                new JPQLResultSet(
                        em.createNamedQuery("RepositoryService.listRepositoryConfigurations")
                                .setParameter("removedUUID", "removed")
                                .setParameter("locked", false).getResultList());
        while (rs.nextRow()) {
            ValueMap vm = createConfigurationValueMap(rs);
            long repoID = vm.getLong("id");
            if (!map.containsKey(repoID)) {
                map.put(repoID, vm);
            }
        }

        return new ArrayList<>(map.values());
    }

    @Override
    public List<ValueMap> getSnapshotHeaders(List<Long> idList) {
        List<ValueMap> list = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs =
                    new JPQLResultSet(
                            em.createNamedQuery("RepositoryService.listSnapshotHeaders")
                                    .setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                list.add(createSnapshotHeaderValueMap(rs));
            }
        }
        return list;
    }

    @Override
    public List<ValueMap> getSnapshots(long repositoryID, List<Long> idList) {
        List<ValueMap> list = getSnapshotHeaders(idList);
        for (ValueMap vm : list) {
            vm.setType(ValueMap.Type.FULL);
        }

        Map<Long, ValueMap> vmMap = new HashMap<>();
        for (ValueMap vm : getSnapshotHeadersInRepository(repositoryID)) {
            vmMap.put(vm.getLong("id"), vm);
        }

        // set parent
        for (ValueMap vm : list) {
            // A parentID that is not among repositoryID's snapshots makes vmMap.get return null,
            // and that null is stored as the parent.
            Long parentID = vm.getLong("parentID");
            if (parentID != null) {
                vm.putValueMap("parent", vmMap.get(parentID));
            }
        }

        // The map is rebuilt from the requested snapshots only, so configurations land on the FULL
        // maps and not on the parent headers, which stay HEADER maps without configuration.
        vmMap = new HashMap<>();
        for (ValueMap vm : list) {
            vmMap.put(vm.getLong("id"), vm);
        }
        collectConfigurations(vmMap);

        return list;
    }

    /**
     * Fetches configurations for every snapshot in vmMap with one query and stores each under
     * "configuration" in the matching map.
     */
    private void collectConfigurations(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
        }
        if (!idList.isEmpty()) {
            // set configuration
            JPQLResultSet rs =
                    new JPQLResultSet(
                            em.createNamedQuery("RepositoryService.listConfigurations")
                                    .setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                // Each row is read as snapshot id followed by configuration text; the query is
                // bound to exactly vmMap's keys, so every returned id must be one of them.
                long snapshotID = rs.nextLong();
                String config = rs.nextString();
                // Blank text is normalised to null, so "  " and "" are both stored as null.
                if (config != null && config.trim().isEmpty()) {
                    config = null;
                }
                vmMap.get(snapshotID).putString("configuration", config);
            }
        }
    }

    @Override
    public List<ValueMap> getSnapshotHeadersInRepository(long repositoryID) {
        List<ValueMap> list = new ArrayList<>();

        List<Long> idList =
                em.createNamedQuery("RepositoryService.snapshotsInRepository")
                        .setParameter("repositoryID", repositoryID).getResultList();

        if (!idList.isEmpty()) {
            JPQLResultSet rs =
                    new JPQLResultSet(
                            em.createNamedQuery("RepositoryService.listSnapshotHeaders")
                                    .setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                list.add(createSnapshotHeaderValueMap(rs));
            }
        }
        return list;
    }

    @Override
    public List<ValueMap> getSnapshotsInRepository(long repositoryID) {
        List<ValueMap> list = getSnapshotHeadersInRepository(repositoryID);

        Map<Long, ValueMap> vmMap = new HashMap<>();
        for (ValueMap vm : list) {
            vm.setType(ValueMap.Type.FULL);
            vmMap.put(vm.getLong("id"), vm);
        }

        // set parent
        for (ValueMap vm : list) {
            Long parentID = vm.getLong("parentID");
            if (parentID != null) {
                vm.putValueMap("parent", vmMap.get(parentID));
            }
        }

        vmMap = new HashMap<>();
        for (ValueMap vm : list) {
            vmMap.put(vm.getLong("id"), vm);
        }
        collectConfigurations(vmMap);

        return list;
    }

    @Override
    public List<ValueMap> getChildSnapshotHeaders(long repositoryID, long snapshotID) {
        List<ValueMap> result = new ArrayList<>();

        List<Long> idList =
                em.createNamedQuery("RepositoryService.childSnapshots")
                        .setParameter("parentID", snapshotID).getResultList();

        if (!idList.isEmpty()) {
            List<ValueMap> allSnapshots = getSnapshotHeadersInRepository(repositoryID);
            for (ValueMap vm : allSnapshots) {
                if (idList.contains(vm.getLong("id"))) {
                    result.add(vm);
                }
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getChildSnapshots(long repositoryID, long snapshotID) {
        List<ValueMap> result = new ArrayList<>();

        List<Long> idList =
                em.createNamedQuery("RepositoryService.childSnapshots")
                        .setParameter("parentID", snapshotID).getResultList();

        if (!idList.isEmpty()) {
            List<ValueMap> allSnapshots = getSnapshotsInRepository(repositoryID);
            for (ValueMap vm : allSnapshots) {
                if (idList.contains(vm.getLong("id"))) {
                    result.add(vm);
                }
            }
        }
        return result;
    }

    @Override
    public long saveSnapshot(ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }

        if (!(SnapshotEntity.class.getSimpleName().equals(vm.getEntityTypeName()))) {
            throw new IllegalArgumentException(
                    "Not a snapshot value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long snapshotID = vm.getLong("id");
        if (snapshotID > 0) {
            em.createNamedQuery("RepositoryService.saveSnapshot")
                    .setParameter("snapshotID", snapshotID).setParameter("config", vm.getString("configuration"))
                    .setParameter("title", vm.getString("name")).setParameter("active", vm.getBoolean("active"))
                    .executeUpdate();
        } else {
            // Snapshots are created only by saveRepository in this class; this method never
            // creates one.
            throw new RuntimeException("Snapshot is not saved.");
        }

        return snapshotID;
    }

    @Override
    public void saveConfiguration(long repositoryID, String config) {
        em.createNamedQuery("RepositoryService.updateConfiguration").setParameter("config", config)
                .setParameter("repoID", repositoryID).setParameter("locked", false).executeUpdate();
    }

    @Override
    public List<ValueMap> getConfigurationTemplates() {
        List<ValueMap> result = new ArrayList<>();

        JPQLResultSet rs =
                new JPQLResultSet(em.createNamedQuery("RepositoryService.listConfigTemplates")
                        .getResultList());
        while (rs.nextRow()) {
            result.add(createTemplateValueMap(rs));
        }

        return result;
    }

    @Override
    public long createConfigurationTemplate(String templateUUID, String title, String config) {
        ConfigurationTemplateEntity template = new ConfigurationTemplateEntity();
        template.setUuid(templateUUID);
        template.setTitle(title);
        template.setConfig(config);
        em.persist(template);

        return template.getId();
    }

    @Override
    public void saveConfigurationTemplate(long templateID, String title, String config) {
        em.createNamedQuery("RepositoryService.updateTemplate").setParameter("id", templateID)
                .setParameter("title", title).setParameter("config", config).executeUpdate();
    }

    @Override
    public boolean removeConfigurationTemplate(long templateID) {
        int count =
                em.createNamedQuery("RepositoryService.deleteTemplate").setParameter("id", templateID)
                        .executeUpdate();
        return count > 0;
    }

    @Override
    public void lockModelRevisions(List<Long> idList) {
        if (!idList.isEmpty()) {
            em.createNamedQuery("RepositoryService.lockModelRevisions")
                    .setParameter("idList", idList).executeUpdate();
        }
    }

    @Override
    public void lockSymbolRevisions(List<Long> idList) {
        if (!idList.isEmpty()) {
            em.createNamedQuery("RepositoryService.lockSymbolRevisions")
                    .setParameter("idList", idList).executeUpdate();
        }
    }

    @Override
    public void lockSnapshot(long repositoryID, long snapshotID) {
        if (getPrivileges(repositoryID).hasPrivilege(Privileges.Privilege.SNAPSHOT_LOCK)) {
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
            if (snapshot != null) {
                snapshot.setLocked(true);
            }
        } else {
            throw new AccessDeniedException("User is not allowed to create snapshots.");
        }
    }

    @Override
    public List<ValueMap> getDirectories() {
        List<ValueMap> list = new ArrayList<>();

        JPQLResultSet rs =
                new JPQLResultSet(em.createNamedQuery("RepositoryService.listDirectory").getResultList());

        while (rs.nextRow()) {
            list.add(createDirectoryHeaderValueMap(rs));
        }

        return list;
    }

    @Override
    public List<ValueMap> getDirectoriesById(List<Long> idList) {
        List<ValueMap> list = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs =
                    new JPQLResultSet(
                            em.createNamedQuery("RepositoryService.listDirectoryById")
                                    .setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                list.add(createDirectoryHeaderValueMap(rs));
            }
        }

        sortValueMaps(list, "id", idList);
        return list;
    }

    @Override
    public long saveDirectory(ValueMap vm) {
        if (!(DirectoryEntity.class.getSimpleName().equals(vm.getEntityTypeName()))) {
            throw new IllegalArgumentException(
                    "Not a directory value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long id = vm.getLong("id");
        DirectoryEntity directoryEntity;

        if (id == 0) {
            directoryEntity = new DirectoryEntity();
            em.persist(directoryEntity);
        } else {
            directoryEntity = em.find(DirectoryEntity.class, id);
        }

        directoryEntity.setUuid(vm.getString("uuid"));
        directoryEntity.setName(vm.getString("name"));
        Long parent = vm.getLong("ancestor");
        // The Long is unboxed for ==, so the ids are compared by value. Only the direct parent is
        // compared with this directory's id.
        if (parent != null && parent == id) {
            throw new IllegalStateException("Cannot set directory as its own parent.");
        }

        directoryEntity.setAncestorID(parent);

        return directoryEntity.getId();
    }

    @Override
    public void removeDirectory(long directoryID) {
        DirectoryEntity directory = em.find(DirectoryEntity.class, directoryID);
        if (directory != null) {
            List<RepositoryEntity> repos = new ArrayList<>();
            findReposInDirectory(directory, repos);
            if (repos.isEmpty() ||
                    repos.stream().allMatch(repo -> "removed".equals(repo.getUuid()))) {
                repos.forEach(repo -> repo.setDirectoryID(null));
                em.remove(directory);
            }
        }
    }

    private void findReposInDirectory(DirectoryEntity directory, List<RepositoryEntity> repos) {
        // Depth first: collects the repositories of this directory, then recurses into each child
        // found through its ancestorID, adding everything to the one shared list.
        repos.addAll(em.createQuery("select r from RepositoryEntity r where r.directoryID = :dir")
                .setParameter("dir", directory.getId()).getResultList());
        List<DirectoryEntity> children =
                em.createQuery("select d from DirectoryEntity d where d.ancestorID = :dir")
                        .setParameter("dir", directory.getId()).getResultList();
        children.forEach(child -> findReposInDirectory(child, repos));
    }

    @Override
    public List<ValueMap> getPublishProfileHeaders(long repositoryID) {
        List<ValueMap> list = new ArrayList<>();

        JPQLResultSet rs =
                new JPQLResultSet(
                        em.createNamedQuery("RepositoryService.listPublishProfileHeaders")
                                .setParameter("repositoryID", repositoryID).getResultList());

        while (rs.nextRow()) {
            list.add(createPublishProfileValueMap(rs, false));
        }
        return list;
    }

    @Override
    public List<ValueMap> getPublishProfiles(List<Long> idList) {
        List<ValueMap> list = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs =
                    new JPQLResultSet(
                            em.createNamedQuery("RepositoryService.listPublishProfiles")
                                    .setParameter("idList", idList).getResultList());

            while (rs.nextRow()) {
                list.add(createPublishProfileValueMap(rs, true));
            }
            sortValueMaps(list, "id", idList);
        }

        return list;
    }

    @Override
    public long savePublishProfile(ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }

        if (!(PublishProfileEntity.class.getSimpleName().equals(vm.getEntityTypeName()))) {
            throw new IllegalArgumentException(
                    "Not a publish profile value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long repID = vm.getLong("repositoryID");
        long profileID = vm.getLong("id");
        PublishProfileEntity profile;

        if (profileID == 0) {
            profile = new PublishProfileEntity();
            profile.setRepositoryID(vm.getLong("repositoryID"));
            profile.setType(vm.getString("type"));
        } else {
            profile = em.find(PublishProfileEntity.class, profileID);
        }

        profile.setTitle(vm.getString("name"));
        profile.setDescription(vm.getString("description"));
        profile.setProfileData(vm.getByteArray("data"));
        if (profileID == 0) {
            em.persist(profile);
        }

        RepositoryEntity rep = em.find(RepositoryEntity.class, repID);
        rep.setLastModifiedDate(new Date());

        return profile.getId();
    }

    @Override
    public void removePublishProfile(long profileID) {
        PublishProfileEntity profile = em.find(PublishProfileEntity.class, profileID);
        if (profile != null) {
            if (getPrivileges(profile.getRepositoryID()) == null) {
                throw new AccessDeniedException("User cannot remove profiles in repository with id="
                        + profile.getRepositoryID());
            }
            em.remove(profile);
            RepositoryEntity rep = em.find(RepositoryEntity.class, profile.getRepositoryID());
            rep.setLastModifiedDate(new Date());
        }
    }

    @Override
    public ValueMap getColorSchemeHeaderRepId(long repositoryID) {
        ValueMap vm = null;
        JPQLResultSet rs =
                new JPQLResultSet(em.createNamedQuery("RepositoryService.repositoryColorScheme")
                        .setParameter("repositoryID", repositoryID).getResultList());
        if (rs.nextRow()) {
            vm = createColorSchemeValueMap(rs, false);
        }
        return vm;
    }

    @Override
    public List<ValueMap> getColorSchemes(List<Long> idList) {
        List<ValueMap> list = new ArrayList<>();
        if (!idList.isEmpty()) {
            JPQLResultSet rs =
                    new JPQLResultSet(
                            em.createNamedQuery("RepositoryService.listColorSchemes")
                                    .setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                list.add(createColorSchemeValueMap(rs, true));
            }
            sortValueMaps(list, "id", idList);
        }

        return list;
    }

    @Override
    public List<ValueMap> getColorSchemeHeaders() {
        List<ValueMap> list = new ArrayList<ValueMap>();

        JPQLResultSet rs =
                new JPQLResultSet(
                        em.createNamedQuery("RepositoryService.listColorSchemeAllHeaders").getResultList());
        while (rs.nextRow()) {
            list.add(createColorSchemeValueMap(rs, false));
        }

        return list;
    }

    @Override
    public long createColorScheme(String title, String schemeData, boolean isDefault) {
        ColorSchemeEntity colorScheme = new ColorSchemeEntity();
        colorScheme.setTitle(title);
        colorScheme.setSchemeData(schemeData);
        colorScheme.setDefaultColorScheme(isDefault);

        em.persist(colorScheme);

        return colorScheme.getId();
    }

    @Override
    public long saveColorScheme(ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }

        if (!(ColorSchemeEntity.class.getSimpleName().equals(vm.getEntityTypeName()))) {
            throw new IllegalArgumentException(
                    "Not a color scheme value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long schemeID = vm.getLong("id");

        ColorSchemeEntity colorScheme;
        if (schemeID == 0) {
            colorScheme = new ColorSchemeEntity();
        } else {
            colorScheme = em.find(ColorSchemeEntity.class, schemeID);
        }

        colorScheme.setTitle(vm.getString("name"));
        colorScheme.setSchemeData(vm.getString("data"));
        if (schemeID == 0) {
            em.persist(colorScheme);
        }

        return colorScheme.getId();
    }

    @Override
    public void saveDefaultColorScheme(long colorSchemeID, boolean isDefault) {
        em.createNamedQuery("RepositoryService.updateDefaultColorScheme")
                .setParameter("isDefault", isDefault)
                .setParameter("colorSchemeID", colorSchemeID)
                .executeUpdate();
    }

    @Override
    public void saveColorSchemeData(long colorSchemeID, String title, String schemeData, boolean isDefault) {
        if (colorSchemeID < 1) {
            throw new IllegalArgumentException("color scheme id must be larger than 0: " + colorSchemeID);
        }
        ColorSchemeEntity colorScheme =
                em.find(ColorSchemeEntity.class, colorSchemeID);

        if (colorScheme == null) {
            throw new IllegalArgumentException("Could not find a color scheme with id " + colorSchemeID);
        } else {
            colorScheme.setTitle(title);
            colorScheme.setSchemeData(schemeData);
            colorScheme.setDefaultColorScheme(isDefault);
        }

    }

    @Override
    public void removeColorScheme(long schemeID) {
        ColorSchemeEntity colorScheme =
                em.find(ColorSchemeEntity.class,schemeID);
        if (colorScheme != null) {

            JPQLResultSet rs =
                    new JPQLResultSet(em.createNamedQuery("RepositoryService.listDefaultColorSchemeId")
                                        .getResultList());

            // Only the first row of the default-scheme query is used; with no row the id stays
            // null.
            Long defaultColorSchemeId = rs.nextRow() ? rs.nextLong() : null;
            if (defaultColorSchemeId != null)
            {
                TypedQuery<RepositoryEntity> query = em.createNamedQuery("RepositoryService.listRepositoryHeadersByColorScheme", RepositoryEntity.class)
                                                       .setParameter("removedUUID", "removed")
                                                       .setParameter("colorSchemeID",schemeID);
                List<RepositoryEntity> repositoryEntities = query.getResultList();
                repositoryEntities.forEach(rep ->{
                    rep.setColorSchemeID(defaultColorSchemeId);
                });
            }
            em.remove(colorScheme);
        }
    }

    @Override
    public ValueMap getColorSchemeHeaderTitle(String name) {
        ValueMap vm = null;
        JPQLResultSet rs =
                new JPQLResultSet(em.createNamedQuery("RepositoryService.listColorSchemeByNameHeaders")
                                    .setParameter("title", name).getResultList());
        if (rs.nextRow()) {
            vm = createColorSchemeValueMap(rs, false);
        }
        return vm;
    }

    @Override
    public Short lockRepository(long repositoryID) {
        if (getPrivileges(repositoryID).hasPrivilege(Privileges.Privilege.THROW_OUT)) {
            RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
            if (repository != null && repository.getLockId() == 0) {
                short lockID = (short) (Math.random() * Short.MAX_VALUE);
                repository.setLockId(lockID);

                return lockID;
            }
        }

        return null;
    }

    @Override
    public boolean unlockRepository(long repositoryID, short lockID) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
        if (getPrivileges(repositoryID).hasPrivilege(Privileges.Privilege.THROW_OUT)
                && repository != null && repository.getLockId() == lockID) {

            repository.setLockId((short) 0);
            return true;
        }

        return repository != null && repository.getLockId() == 0;
    }

    @Override
    public void archiveDraft(long draftID, final String code) {
        ChartModelEntity draft = em.find(ChartModelEntity.class, draftID);
        if (draft != null && Arrays.asList("DRAFT", "NEW").contains(draft.getWorkflowState())) {
            if ("DRAFT".equals(draft.getWorkflowState())) {
                if (!getUserId().equals(draft.getCreatedBy().getUserId())) {
                    throw new AccessDeniedException("Only the creator can archive a draft in the 'DRAFT' state");
                }
            } else {
                // Check if user can Import Draft or is an Admin or has the correct code to archive.
                if (!isUserAdmin() && !getUser().canImportDrafts() && !isDraftCodeValid(draft, code)) {
                    throw new AccessDeniedException("User is not allowed to archive drafts in the 'NEW' state");
                }
            }
            // The old state is captured before the overwrite so the event can carry both states.
            final String oldState = draft.getWorkflowState();
            draft.setWorkflowState("ARCHIVED");
            final String newState = "ARCHIVED";
            final RepositoryEntity repositoryEntity = draft.getRepositoryEntity();
            final Map.Entry<String, String> creator =
                    new AbstractMap.SimpleEntry<String, String>(draft.getCreatedBy().getUserId(), draft.getCreatedBy()
                            .getGlobalID());

            final DBModelService modelService = createService(DBModelService.class);
            // Users in each workflow role are looked up for the draft and reduced to maps from
            // user id to global id; a repeated user id keeps the last global id.
            final List<ValueMap> approvers = modelService.getUsersByWorkflowRole(draftID, "APPROVER");
            final List<ValueMap> reviewers = modelService.getUsersByWorkflowRole(draftID, "REVIEWER");
            final List<ValueMap> maints = modelService.getUsersByWorkflowRole(draftID, "MAINTAINER");

            final Map<String, String> as = new HashMap<String, String>();
            final Map<String, String> rs = new HashMap<String, String>();
            final Map<String, String> ms = new HashMap<String, String>();

            for (ValueMap vm : approvers) {
                as.put(vm.getString("userId"), vm.getString("globally_unique_user_identifier"));
            }
            for (ValueMap vm : reviewers) {
                rs.put(vm.getString("userId"), vm.getString("globally_unique_user_identifier"));
            }
            for (ValueMap vm : maints) {
                ms.put(vm.getString("userId"), vm.getString("globally_unique_user_identifier"));
            }

            // The role maps are passed in the order maintainers, approvers, reviewers, followed by
            // the creator pair, the acting user id and clientCall.
            eventProvider.getEvent(WorkflowEvent.class).fire(
                    new WorkflowEvent(WorkflowEvent.RepositoryInfo.newRepositoryInfo(repositoryEntity.getName(),
                            repositoryEntity.getId()), WorkflowEvent.ModelInfo.newModelInfo(
                            draft.getDefaultTitle(), draft.getId(), draft.getUuid()), oldState, newState, ms, as,
                            rs, creator, getUserId(), clientCall));
        } else {
            // An unknown id and a draft in any other state both end here.
            throw new IllegalArgumentException("Could not find draft in 'DRAFT' or 'NEW' state with id: " + draftID);
        }
    }

    @Override
    public void rejectDraft(long draftID, final String code) {
        ChartModelEntity draft = em.find(ChartModelEntity.class, draftID);
        if (draft != null && "NEW".equals(draft.getWorkflowState())) {
            // Check to see if user can Import Draft or is the creator or is an Admin or has the correct code.
            if (!getUserId().equals(draft.getCreatedBy().getUserId()) && !isUserAdmin() && !getUser().canImportDrafts()
                    && !isDraftCodeValid(draft, code)) {
                throw new AccessDeniedException("User is not allowed to reject drafts in the 'NEW' state");
            }

            final String oldState = draft.getWorkflowState();
            draft.setWorkflowState("DRAFT");
            final String newState = "DRAFT";
            final RepositoryEntity repositoryEntity = draft.getRepositoryEntity();
            final Map.Entry<String, String> creator =
                    new AbstractMap.SimpleEntry<String, String>(draft.getCreatedBy().getUserId(), draft.getCreatedBy()
                            .getGlobalID());

            final DBModelService modelService = createService(DBModelService.class);
            final List<ValueMap> approvers = modelService.getUsersByWorkflowRole(draftID, "APPROVER");
            final List<ValueMap> reviewers = modelService.getUsersByWorkflowRole(draftID, "REVIEWER");
            final List<ValueMap> maints = modelService.getUsersByWorkflowRole(draftID, "MAINTAINER");

            final Map<String,String> as = new HashMap<>();
            final Map<String,String> rs = new HashMap<>();
            final Map<String,String> ms = new HashMap<>();

            for(ValueMap vm: approvers) {
                as.put(vm.getString("userId"), vm.getString("globally_unique_user_identifier"));
            }
            for(ValueMap vm: reviewers) {
                rs.put(vm.getString("userId"), vm.getString("globally_unique_user_identifier"));
            }
            for(ValueMap vm: maints) {
                ms.put(vm.getString("userId"), vm.getString("globally_unique_user_identifier"));
            }

            // Writes the transition to standard output before the event fires.
            System.out.println("\n***" + getClass().getSimpleName() + "| [" + draft.getDefaultTitle() + "]: " + oldState + " -> " + newState);

            eventProvider.getEvent(WorkflowEvent.class).fire(
                    new WorkflowEvent(WorkflowEvent.RepositoryInfo.newRepositoryInfo(repositoryEntity.getName(),
                            repositoryEntity.getId()), WorkflowEvent.ModelInfo.newModelInfo(
                            draft.getDefaultTitle(), draft.getId(), draft.getUuid()), oldState, newState, ms, as,
                            rs, creator, getUserId(), clientCall));
        } else {
            throw new IllegalArgumentException("Could not find draft in 'NEW' state with id: " + draftID);
        }
    }

    @Override
    public Long findDraft(String code) {
        JPQLResultSet rs =
                new JPQLResultSet(em.createNamedQuery("RepositoryService.listLiteDraftsByCode")
                        .setParameter("code", code).setParameter("state", "NEW").getResultList());
        if (rs.nextRow()) {
            return rs.nextLong();
        }

        return null;
    }

    /**
     * Compares the given draft's UUID with the given code. This is used as a confirmation parameter for the
     * archiving or rejection of drafts.
     *
     * @param draft ChartModelEntity whose UUID is compared.
     * @param code the code to compare with.
     * @return true if they are equal.
     */
    private boolean isDraftCodeValid(ChartModelEntity draft, String code) {
        // A null code compares unequal, so it never passes this check.
        return draft.getUuid().equals(code);
    }


    /**
     * OTHER-typed map whose columns are read as id, uuid, name, color scheme id, configuration;
     * the query's select list must follow that order.
     */
    private ValueMap createConfigurationValueMap(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.OTHER, RepositoryEntity.class.getSimpleName());

        long repositoryID = rs.nextLong();
        map.putLong("id", repositoryID);
        map.putString("uuid", rs.nextString());
        map.putString("name", rs.nextString());
        map.putLong("colorSchemeID",rs.nextLong());


        String configuration = rs.nextString();
        map.putString("configuration", configuration);

        return map;
    }

    /**
     * FULL template map read as id, uuid, name, configuration.
     */
    private ValueMap createTemplateValueMap(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, ConfigurationTemplateEntity.class.getSimpleName());
        long templateID = rs.nextLong();
        map.putLong("id", templateID);
        map.putString("uuid", rs.nextString());
        map.putString("name", rs.nextString());
        map.putString("configuration", rs.nextString());

        return map;
    }

    /**
     * Thirteen columns are read in a fixed order that every repository header query must supply.
     */
    private ValueMap createRepositoryHeaderValueMap(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, RepositoryEntity.class.getSimpleName());
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putString("name", rs.nextString());
        map.putEnum("status", rs.nextEnum(RepositoryStatus.class));
        map.putBoolean("template", rs.nextBoolean());
        map.putDate("creationDate", rs.nextDate());
        map.putString("owner", rs.nextString());
        map.putDate("lastModifiedDate", rs.nextDate());
        // The lock column is read as a short, and any non-zero value counts as locked, matching
        // lockRepository, which stores 0 for unlocked.
        map.putBoolean("locked", rs.nextShort() != 0);
        map.putLong("colorSchemeID",rs.nextLong());
        map.putLong("directoryID", rs.nextLong());
        map.putBoolean("permissionsEnabled", rs.nextBoolean());
        map.putBoolean("draft",rs.nextBoolean());

        return map;
    }

    /**
     * Read as id, uuid, name, ancestor; saveDirectory reads the same "ancestor" key when saving.
     */
    private ValueMap createDirectoryHeaderValueMap(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, DirectoryEntity.class.getSimpleName());
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putString("name", rs.nextString());
        map.putLong("ancestor", rs.nextLong());

        return map;
    }

    /**
     * parentID is the key getSnapshots and getSnapshotsInRepository use to attach parent maps.
     */
    private ValueMap createSnapshotHeaderValueMap(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, SnapshotEntity.class.getSimpleName());

        map.putLong("id", rs.nextLong());
        map.putString("name", rs.nextString());
        map.putBoolean("active", rs.nextBoolean());
        map.putDate("creationDate", rs.nextDate());
        map.putBoolean("locked", rs.nextBoolean());
        map.putLong("parentID", rs.nextLong());
        map.putLong("repositoryID", rs.nextLong());

        return map;
    }

    /**
     * The data column is read only in full mode, so header queries must omit it and full queries
     * must put it last.
     */
    private ValueMap createPublishProfileValueMap(JPQLResultSet rs, boolean isFull) {
        ValueMap map = new ValueMap(isFull ? ValueMap.Type.FULL : ValueMap.Type.HEADER,
                PublishProfileEntity.class.getSimpleName());

        map.putLong("id", rs.nextLong());
        map.putString("type", rs.nextString());
        map.putString("name", rs.nextString());
        map.putString("description", rs.nextString());
        map.putLong("repositoryID", rs.nextLong());
        if (isFull) {
            map.putByteArray("data", rs.nextByteArray());
        }

        return map;
    }

    /**
     * The name, and the data in full mode, are read with nextStringNotNull; full-mode queries must
     * put the data column last.
     */
    private ValueMap createColorSchemeValueMap(JPQLResultSet rs, boolean isFull) {
        ValueMap map =
                new ValueMap(isFull ? ValueMap.Type.FULL : ValueMap.Type.HEADER, ColorSchemeEntity.class
                        .getSimpleName());

        map.putLong("id", rs.nextLong());
        map.putString("name", rs.nextStringNotNull());
        map.putBoolean("defaultColorScheme",rs.nextBoolean());
        if (isFull) {
            map.putString("data", rs.nextStringNotNull());
        }

        return map;
    }
}
