/*
 * Reads, saves and deletes repository statuses through JPA named queries on the inherited entity
 * manager `em`, using ValueMaps of entity type "DataObjectStatusEntity" in the same layout as
 * categories. createStatuses folds rows that come one per status language into one ValueMap per
 * status with a languageMap keyed by language id. removeStatuses checks privileges and stamps
 * repository dates for every status first, and only then deletes all given ids with a single bulk
 * query. saveStatus either persists a new status with its language entities or updates an existing
 * one through per-language bulk updates.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.entities.DOStatusLanguageEntity;
import se.pelrabex.ejb.entities.DataObjectStatusEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.StatusService;
import se.pelrabex.mt.server.ValueMap;

public class DBStatusService extends AbstractDBService implements StatusService {
    
    public DBStatusService(SessionContext ctx) {
        super(ctx);
    }
    
    @SuppressWarnings("unchecked")
    public List<ValueMap> getStatuses(long repositoryID) {
        Query query = em.createNamedQuery("StatusService.statusesByRepository")
                .setParameter("repositoryID", repositoryID);
        JPQLResultSet rs = new JPQLResultSet(query.getResultList());       
        return createStatuses(rs);
    }

    @SuppressWarnings("unchecked")
    public List<ValueMap> getStatusesByIDs(List<Long> idList) {
        // An empty id list returns a new empty list without querying.
        if (idList.isEmpty()) {
            return new ArrayList<ValueMap>();
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("StatusService.statusesById")
                .setParameter("idList", idList).getResultList());
        List<ValueMap> result = createStatuses(rs);
        // Puts the statuses in the order of idList by comparing the positions of their ids in that
        // list. For example, idList [9, 2] puts status 9 before status 2.
        Collections.sort(result, new Comparator<ValueMap>() {
            @Override
            public int compare(ValueMap t, ValueMap t1) {
                long id1 = t.getLong("id");
                long id2 = t1.getLong("id");
                return idList.indexOf(id1) - idList.indexOf(id2);
            }
        });
        return result;
    }
    
    /**
     * All privilege checks run before the bulk delete, so an AccessDeniedException stops the call
     * before any row is deleted. Ids with no entity are skipped by the checks but still passed to
     * the delete query.
     */
    public void removeStatuses(List<Long> idList) {
        if (!idList.isEmpty()) {
            DataObjectStatusEntity status;
            for (Long id : idList) {
                status = em.find(DataObjectStatusEntity.class, id);
                if (status != null) {
                    if (getPrivileges(status.getRepositoryEntity().getId()) == null) {
                        throw new AccessDeniedException("User cannot remove statuses in this repository");
                    }
                    status.getRepositoryEntity().setLastModifiedDate(new Date());
                }
            }
            // The delete is one named bulk query over the whole id list and does not go through
            // em.remove on the loaded entities.
            em.createNamedQuery("StatusService.removeStatuses")
                    .setParameter("idList", idList).executeUpdate();
        }
    }
   
    /**
     * Saves the given status
     * @param vm the valuemap to save, not necessary a full valuemap
     * @return the ID of the saved status
     */
    @SuppressWarnings("unchecked")
    public long saveStatus(ValueMap vm) {
        // Header maps and maps of another entity type are rejected before the repository is
        // touched.
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        } else if (!"DataObjectStatusEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a status value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        long repositoryID = vm.getLong("repositoryID");
        // Privileges are checked for the repository id taken from the map.
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot save statuses in this repository");
        }
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        long statusID = vm.getLong("id");
        // An id of 0 creates a new status; any other id updates an existing status.
        if (statusID == 0) { // add new status
            DataObjectStatusEntity status = new DataObjectStatusEntity();
            status.setRepositoryEntity(rep);
            status.setUuid(vm.getString("uuid"));
            // The time passed in "updatedLastModified" is kept; only when it is missing is the
            // current time used.
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            status.setLastModified(lastModified);
            status.setHistoryEdited(true);
            status.setPosition(vm.getInteger("position"));

            // Save language values
            Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
            DOStatusLanguageEntity l;
            // Language entities are built from languageMap entries keyed by language id and
            // attached before persist. The repository is stamped only after persist.
            for (Map.Entry<Long, Map<String, Object>> entry : langMaps.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                Map<String, Object> langMap = entry.getValue();
                l = new DOStatusLanguageEntity((String)langMap.get("languageMapTitle"), status, lang);
                l.setTranslated((Boolean)langMap.get("languageMapTranslated"));                
                status.getLanguages().add(l);
            }
            em.persist(status);
            rep.setLastModifiedDate(new Date());
            return status.getId();
        }
        DataObjectStatusEntity status = em.find(DataObjectStatusEntity.class, statusID);
        // This reference comparison relies on em.find returning the same managed repository
        // instance. It rejects a status stored under another repository than the one in the map.
        if (status != null && status.getRepositoryEntity() != rep) {
            throw new AccessDeniedException("User cannot save statuses in this repository");
        }
        // An unknown status id changes nothing, and the id passed in is still returned.
        if (status != null) {
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            status.setLastModified(lastModified);
            status.setHistoryEdited(true);
            status.setPosition(vm.getInteger("position"));
            // Save language values
            Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
            for (Map.Entry<Long, Map<String, Object>> entry : langMaps.entrySet()) {
                long langID = entry.getKey();
                Map<String, Object> langMap = entry.getValue();
                String title = (String)langMap.get("languageMapTitle");
                // Each language's title and translated flag are written by a separate bulk update
                // keyed by status id and language id.
                em.createNamedQuery("StatusService.saveStatusLanguages")
                        .setParameter("title", title)
                        .setParameter("languageID", langID)
                        .setParameter("statusID", statusID)
                        .setParameter("translated", langMap.get("languageMapTranslated"))
                        .executeUpdate();
            }
            // The repository date is stamped only when an existing status was found and updated.
            rep.setLastModifiedDate(new Date());
        }
        return statusID;
    }
    
    /**
     * Rows are read in the fixed column order id, uuid, position, lastModified, language id,
     * title, translated, repository id, history path, history edited, which the status queries
     * must select in that order.
     */
    private List<ValueMap> createStatuses(JPQLResultSet rs) {
        // Read data from ResultSet
        Map<Long, ValueMap> map = new LinkedHashMap<Long, ValueMap>();
        Long id;
        String uuid;
        Integer position;
        Date lastModified;
        long langID;
        String title;
        boolean translated;
        long repoID;
        String historyPath;
        boolean historyEdited;
        while (rs.nextRow()) {
            id = rs.nextLong();
            uuid = rs.nextString();
            position = rs.nextInteger();
            lastModified = rs.nextDate();
            langID = rs.nextLong();
            title = rs.nextStringNotNull();
            translated = rs.nextBoolean();
            repoID = rs.nextLong();
            historyPath = rs.nextString();
            historyEdited = rs.nextBoolean();
            
            // The first row for an id fills in the status fields, and each row then adds its
            // language entry. A repeated language id overwrites the earlier entry.
            ValueMap vm = map.get(id);
            if (vm == null) {
                vm = new ValueMap(ValueMap.Type.FULL, "DataObjectStatusEntity");
                map.put(id, vm);
                vm.putLong("id", id);
                vm.putString("uuid", uuid);
                vm.putInteger("position", position);
                vm.putDate("lastModified", lastModified);
                vm.putMap("languageMap", new HashMap<Long, Map<String, Object>>());
                vm.putLong("repositoryID", repoID);
                vm.putString("path", historyPath);
                vm.putBoolean("edited", historyEdited);
            }
            @SuppressWarnings("unchecked")
            Map<Long, Map<String, Object>> langMaps = (Map<Long, Map<String, Object>>) vm.getMap("languageMap");
            HashMap<String, Object> langMap = new HashMap<String, Object>();
            langMap.put("languageMapTitle", title);
            langMap.put("languageMapTranslated", translated);
            langMaps.put(langID, langMap);
        }
        return new ArrayList<ValueMap>(map.values());
    }
    
}
