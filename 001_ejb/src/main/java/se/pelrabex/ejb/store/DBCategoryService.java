/*
 * Reads, saves and deletes repository categories through JPA named queries on the inherited entity
 * manager `em`, exchanging them with callers as ValueMap objects of entity type
 * "DataObjectCategoryEntity". Query results are wrapped in JPQLResultSet and read column by
 * column. createCategories folds the query rows, which come one per category language, into one
 * ValueMap per category with a nested languageMap keyed by language id. Saves and removals check
 * getPrivileges for the category's repository before changing anything and then stamp that
 * repository's last-modified date.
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

import se.pelrabex.ejb.entities.DOCategoryLanguageEntity;
import se.pelrabex.ejb.entities.DataObjectCategoryEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CategoryService;
import se.pelrabex.mt.server.ValueMap;

public class DBCategoryService extends AbstractDBService implements CategoryService {
    
    public DBCategoryService(SessionContext ctx) {
        super(ctx);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<ValueMap> getCategoriesByIDs(List<Long> idList) {
        // An empty id list returns a new empty list at once, so no query is run.
        if (idList.isEmpty()) {
            return new ArrayList<ValueMap>();
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("CategoryService.categoriesById")
                .setParameter("idList", idList).getResultList());
        List<ValueMap> result = createCategories(rs);
        // Reorders the result to follow idList: the comparator subtracts the positions of the two
        // ids in idList. For example, idList [7, 3] gives 7 position 0 and 3 position 1, so 7
        // sorts first whatever order the query returned.
        Collections.sort(result, new Comparator<ValueMap>() {
            @Override
            public int compare(ValueMap t, ValueMap t1) {
                long id1 = t.getLong("id");
                long id2 = t1.getLong("id");
                // The long ids autobox to Long here, so indexOf matches the Long elements of
                // idList; the difference of two list positions cannot overflow an int.
                return idList.indexOf(id1) - idList.indexOf(id2);
            }
        });
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public List<ValueMap> getCategoriesByRepository(long repositoryID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("CategoryService.categoriesByRepository")
                .setParameter("repositoryID", repositoryID).getResultList());
        // No reordering here: categories come out in the order their ids first appear among the
        // query rows.
        return createCategories(rs);
    }
    
    /**
     * Returns a mapping between models and category ids, for the given list of model ids
     * @param modelIDs a list of modelIDs to return categories for
     * @return a mapping between models and category ids
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, List<Long>> getModelCategories(List<Long> modelIDs) {
        if (modelIDs.isEmpty()) {
            return new HashMap<Long, List<Long>>();
        }
        // Models with no category rows get no key at all, so callers must handle a missing entry
        // rather than an empty list.
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("CategoryService.categoryIdsForModels")
                .setParameter("idList", modelIDs).getResultList());
        // Each row holds a model id followed by a category id, and rows are grouped per model. For
        // example, rows (5,10), (5,11), (6,10) give {5=[10,11], 6=[10]}.
        while (rs.nextRow()) {
            long modelID = rs.nextLong();
            long categoryID = rs.nextLong();
            List<Long> list = result.get(modelID);
            if (list == null) {
                list = new ArrayList<Long>();
                result.put(modelID, list);
            }
            list.add(categoryID);
        }
        return result;
    }
    
    /**
     * Returns a mapping between symbols and category ids, for the given list of symbol ids
     * @param symbolIDs a list of symbolIDs to return categories for
     * @return a mapping between symbols and category ids
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, List<Long>> getSymbolCategories(List<Long> symbolIDs) {
        if (symbolIDs.isEmpty()) {
            return new HashMap<Long, List<Long>>();
        }
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("CategoryService.categoryIdsForSymbols")
                .setParameter("idList", symbolIDs).getResultList());
        // Rows are read as symbol id then category id and grouped per symbol, the same way as for
        // models; symbols without categories get no key.
        while (rs.nextRow()) {
            long symbolID = rs.nextLong();
            long categoryID = rs.nextLong();
            List<Long> list = result.get(symbolID);
            if (list == null) {
                list = new ArrayList<Long>();
                result.put(symbolID, list);
            }
            list.add(categoryID);
        }
        return result;
    }
    
    /**
     * Each id is looked up and checked one at a time, and ids with no entity are skipped. Because
     * removal happens inside the loop, an AccessDeniedException on a later id comes after
     * em.remove was already called for earlier ones.
     */
    public void removeCategories(List<Long> idList) {
        if (!idList.isEmpty()) {
            DataObjectCategoryEntity e;
            for (Long id : idList) {
                e = em.find(DataObjectCategoryEntity.class, id);
                if (e != null) {
                    if (getPrivileges(e.getRepositoryEntity().getId()) == null) {
                        throw new AccessDeniedException("User cannot remove categories in this repository");
                    }
                    em.remove(e);
                    // The removed entity still gives access to its repository, whose last-modified
                    // date is stamped for every removed category.
                    e.getRepositoryEntity().setLastModifiedDate(new Date());
                }
            }
        }
    }
    
    /**
     * Saves the given category
     * @param vm the valuemap to save, not necessary a full valuemap
     * @return the ID of the saved category
     */    
    @SuppressWarnings("unchecked")
    public long saveCategory(ValueMap vm) {
        // Header maps and maps of another entity type are rejected before any database access.
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        } else if (!"DataObjectCategoryEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a category value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        long repositoryID = vm.getLong("repositoryID");
        // Privileges are checked against the repository id carried in the map, before the category
        // itself is loaded.
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot save categories in this repository");
        }
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        long categoryID = vm.getLong("id");
        // An id of 0 marks a new category; any other id updates an existing one.
        if (categoryID == 0) { // add new category
            DataObjectCategoryEntity cat = new DataObjectCategoryEntity();
            cat.setRepositoryEntity(rep);
            cat.setUuid(vm.getString("uuid"));
            // A caller-supplied "updatedLastModified" wins; only when it is absent is the current
            // time used.
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            cat.setLastModified(lastModified);
            cat.setHistoryEdited(true);
            rep.setLastModifiedDate(new Date());
            // Save language values
            Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
            DOCategoryLanguageEntity l;
            // Each languageMap entry, keyed by language id, becomes a DOCategoryLanguageEntity
            // linked to the new category and added to its languages before persist.
            for (Map.Entry<Long, Map<String, Object>> entry : langMaps.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                Map<String, Object> langMap = entry.getValue();
                l = new DOCategoryLanguageEntity((String)langMap.get("languageMapTitle"), cat, lang);
                l.setTranslated((Boolean)langMap.get("languageMapTranslated"));
                cat.getLanguages().add(l);
            }
            cat.setPosition(vm.getInteger("position"));
            em.persist(cat);
            // The id returned is the one the entity holds after persist.
            return cat.getId();
        }
        DataObjectCategoryEntity cat = em.find(DataObjectCategoryEntity.class, categoryID);
        // Both entities come from the same entity manager, so the same repository yields the same
        // instance and a reference comparison works. This rejects a category that belongs to a
        // different repository than the one named in the map, even when the user has privileges on
        // that named repository.
        if (cat != null && cat.getRepositoryEntity() != rep) {
            throw new AccessDeniedException("User cannot save categories in this repository");
        }
        // An id with no matching category changes nothing, and the given id is still returned.
        if (cat != null) {
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            cat.setLastModified(lastModified);
            cat.setHistoryEdited(true);
            rep.setLastModifiedDate(new Date());
            // Save language values
            Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
            for (Map.Entry<Long, Map<String, Object>> entry : langMaps.entrySet()) {
                long langID = entry.getKey();
                Map<String, Object> langMap = entry.getValue();
                String title = (String)langMap.get("languageMapTitle");
                // Existing language rows are changed with one bulk update per entry instead of
                // through the category's language collection. Languages not present in the map are
                // left as they are.
                em.createNamedQuery("CategoryService.saveCategoryLanguages")
                        .setParameter("title", title)
                        .setParameter("languageID", langID)
                        .setParameter("categoryID", categoryID)
                        .setParameter("translated", langMap.get("languageMapTranslated"))
                        .executeUpdate();
            }
            cat.setPosition(vm.getInteger("position"));
        }
        return categoryID;
    }
    
    /**
     * Each row must supply, in this order, id, uuid, position, lastModified, language id, title,
     * translated, repository id, history path and history edited; the reads below depend on the
     * query's select list matching that order.
     */
    private List<ValueMap> createCategories(JPQLResultSet rs) {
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
            
            // The first row for an id creates the ValueMap with the category-level fields, and
            // later rows for that id only add language entries. The LinkedHashMap keeps first-seen
            // order. For example, rows for category 4 with languages 1 and 2 give one ValueMap
            // whose languageMap is {1=..., 2=...}.
            ValueMap vm = map.get(id);
            if (vm == null) {
                vm = new ValueMap(ValueMap.Type.FULL, "DataObjectCategoryEntity");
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
            Map<Long, Map<String, Object>> langMaps = (Map<Long, Map<String, Object>>) vm.getMap("languageMap");
            HashMap<String, Object> langMap = new HashMap<String, Object>();
            langMap.put("languageMapTitle", title);
            langMap.put("languageMapTranslated", translated);
            // If two rows give the same language id for one category, the later row's title and
            // flag replace the earlier ones.
            langMaps.put(langID, langMap);
        }
        return new ArrayList<ValueMap>(map.values());
    }
    
}
