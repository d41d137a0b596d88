/*
 * Loads and stores list definitions held as ListEntity rows with per-language titles, exchanged as
 * ValueMap objects. Every read builds FULL maps from query rows with createList, collects them by
 * id and attaches a language_map of titles in one more query. The returned order therefore follows
 * a HashMap unless getListsByIDs sorts it. Saving creates or updates a list and its titles and
 * stamps the repository's last modified date, and removal needs the MANAGE_LISTS privilege.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.ListEntity;
import se.pelrabex.ejb.entities.ListLanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ValueMap;

public class DBListService extends AbstractDBService implements ListService {

    public DBListService(SessionContext ctx) {
        super(ctx);
    }

    public List<ValueMap> getAllLists(long repositoryID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.allLists")
                .setParameter("repositoryID", repositoryID)
                .getResultList());
        return getListsFromQuery(rs);
    }

    public List<ValueMap> getListsByUUIDs(long repositoryID, List<String> uuidList) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.listsByUUID")
                .setParameter("repositoryID", repositoryID)
                .setParameter("uuidList", uuidList)
                .getResultList());
        return getListsFromQuery(rs);
    }

    /**
     * Empty ids return an empty list without a query; other results are sorted against idList
     * because getListsFromQuery returns hash order.
     */
    public List<ValueMap> getListsByIDs(List<Long> idList) {
        if (idList.isEmpty()) {
            return new ArrayList<>();
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.listsById")
                .setParameter("idList", idList)
                .getResultList());
        List<ValueMap> result = getListsFromQuery(rs);
        sortValueMaps(result, "id", idList);
        return result;
    }

    /**
     * The symbol type is matched upper-cased. For PROCESS or ACTIVITY in any letter case, the
     * PROCEDURE lists are appended, so "activity" runs the query with ACTIVITY and then with
     * PROCEDURE. A null symbol type yields an empty list.
     */
    public List<ValueMap> getLists(String symbolType, long repositoryID) {
        if (symbolType == null) {
            return new ArrayList<>();
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.listsByActionObject")
                .setParameter("repositoryID", repositoryID)
                .setParameter("ao", symbolType.toUpperCase())
                .getResultList());
        List<ValueMap> result = getListsFromQuery(rs);

        if ("PROCESS".equalsIgnoreCase(symbolType) || "ACTIVITY".equalsIgnoreCase(symbolType)) {
            rs = new JPQLResultSet(em.createNamedQuery("ListService.listsByActionObject")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("ao", "PROCEDURE")
                    .getResultList());
            result.addAll(getListsFromQuery(rs));
        }
        return result;
    }

    public List<ValueMap> getStaticLists(long repositoryID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.staticLists")
                .setParameter("repositoryID", repositoryID)
                .getResultList());
        return getListsFromQuery(rs);
    }

    public List<ValueMap> getRelativeLists(long repositoryID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.nonStaticLists")
                .setParameter("repositoryID", repositoryID)
                .getResultList());
        return getListsFromQuery(rs);
    }

    /**
     * Any map type except HEADER is accepted. Id 0 creates a list, and any other id updates the
     * stored one. The date comes from updatedLastModified, not the lastModified key createList
     * fills, and falls back to the current time. Both paths set the history edited flag and stamp
     * the repository passed as repoID.
     */
    public long saveList(long repoID, ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"ListEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a list value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long id = vm.getLong("id");
        if (id == 0) {
            ListEntity list = new ListEntity();
            list.setActionObject(vm.getString("action_object"));
            list.setColumns(vm.getList("columns"));
            list.setId(vm.getLong("id"));
            list.setUuid(vm.getString("uuid"));
            list.setScript(vm.getString("script"));
            list.setUiGenerated(vm.getBoolean("ui_generated"));
            list.setRepositoryID(vm.getLong("repositoryID"));
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            list.setLastModified(lastModified);
            list.setHistoryEdited(true);
            // language_map maps language id to title and may be absent, which is treated as no
            // titles.
            Map langs = vm.getMap("language_map");
            if (langs == null) {
                langs = new HashMap();
            }
            // The list is persisted before its language rows, which reference it.
            em.persist(list);
            for (Object key : langs.keySet()) {
                Object value = langs.get(key);
                ListLanguageEntity langEntity = new ListLanguageEntity();
                langEntity.setLanguageEntity(em.find(LanguageEntity.class, (Long) key));
                langEntity.setListEntity(list);
                langEntity.setTitle((String) value);
                em.persist(langEntity);
            }
            RepositoryEntity rep = em.find(RepositoryEntity.class, repoID);
            rep.setLastModifiedDate(new Date());
            return list.getId();
        } else {
            // Updates leave uuid and repositoryID unchanged.
            ListEntity list = em.find(ListEntity.class, id);
            list.setActionObject(vm.getString("action_object"));
            list.setColumns(vm.getList("columns"));
            list.setId(vm.getLong("id"));
            list.setScript(vm.getString("script"));
            list.setUiGenerated(vm.getBoolean("ui_generated"));
            Date lastModified = vm.getDate("updatedLastModified");
            if (lastModified == null) {
                lastModified = new Date();
            }
            list.setLastModified(lastModified);
            list.setHistoryEdited(true);
            Map langs = vm.getMap("language_map");
            if (langs == null) {
                langs = new HashMap();
            }
            // Stored language rows take their titles from the map, so a language missing from it
            // gets a null title. What is left in newLangs becomes new rows. Example: stored
            // languages 1 and 2 with map {2: B, 3: C} gives 1 null, 2 B, and a new row for 3 with
            // C.
            Map newLangs = new HashMap(langs);
            for (ListLanguageEntity lang : list.getLangs()) {
                lang.setTitle((String) langs.get(lang.getLanguageEntity().getId()));
                newLangs.remove(lang.getLanguageEntity().getId());
            }
            for (Object key : newLangs.keySet()) {
                ListLanguageEntity langEntity = new ListLanguageEntity();
                langEntity.setLanguageEntity(em.find(LanguageEntity.class, (Long) key));
                langEntity.setListEntity(list);
                langEntity.setTitle((String) newLangs.get(key));
                em.persist(langEntity);
            }

            RepositoryEntity rep = em.find(RepositoryEntity.class, repoID);
            rep.setLastModifiedDate(new Date());
            return list.getId();
        }
    }

    /**
     * Does nothing, without error, when the user has no privileges or lacks MANAGE_LISTS, or when
     * idList is empty. The delete is limited to the given repository, and the date is stamped only
     * when the delete ran.
     */
    public void removeLists(long repositoryID, List<Long> idList) {
        Privileges p = getPrivileges(repositoryID);
        if (p != null && p.hasPrivilege(Privileges.Privilege.MANAGE_LISTS) && !idList.isEmpty()) {

            em.createNamedQuery("ListService.removeLists")
                    .setParameter("idList", idList)
                    .setParameter("repositoryID", repositoryID)
                    .executeUpdate();
            RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
            rep.setLastModifiedDate(new Date());
        }
    }

    /**
     * Rows are keyed by id, so a repeated id keeps the last row. Titles are attached before the
     * maps are copied into the list.
     */
    private List<ValueMap> getListsFromQuery(JPQLResultSet rs) {
        List<ValueMap> valueMaps = new ArrayList<>();
        Map<Long, ValueMap> vmMap = new HashMap<>();
        while (rs.nextRow()) {
            ValueMap vm = createList(rs);
            vmMap.put(vm.getLong("id"), vm);
        }
        collectListTitles(vmMap, true);
        valueMaps.addAll(vmMap.values());
        return valueMaps;
    }

    /**
     * One row per list and language; titles go into language_map keyed by language id, the shape
     * saveList reads back. A list with no title rows gets no language_map.
     */
    private void collectListTitles(Map<Long, ValueMap> vmMap, boolean b) {
        List<Long> idList = new ArrayList<>(vmMap.keySet());
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ListService.listTitles")
                    .setParameter("idList", idList)
                    .getResultList());
            while (rs.nextRow()) {
                Long listID = rs.nextLong();
                String title = rs.nextStringNotNull();
                Long langID = rs.nextLong();
                ValueMap vm = vmMap.get(listID);
                Map langMap = vm.getMap("language_map");
                if (langMap == null) {
                    langMap = new HashMap();
                    vm.putMap("language_map", langMap);
                }
                langMap.put(langID, title);
            }
        }

    }

    /**
     * Reads columns in a fixed order that has to match the select list of each list query. The
     * columns value arrives as one string and is split by ListEntity.columnsToStringList.
     */
    private ValueMap createList(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "ListEntity");

        long listID = rs.nextLong();
        map.putLong("id", listID);
        map.putString("uuid", rs.nextString());
        map.putDate("lastModified", rs.nextDate());
        map.putString("action_object", rs.nextString());
        map.putString("script", rs.nextString());
        map.putBoolean("ui_generated", rs.nextBoolean());
        map.putList("columns", ListEntity.columnsToStringList(rs.nextString()));
        map.putLong("repositoryID", rs.nextLong());
        map.putString("path", rs.nextString());
        map.putBoolean("edited", rs.nextBoolean());

        return map;
    }
}
