/*
 * Looks up, lists, loads, saves, removes, replaces and restores symbols that belong to repository
 * snapshots, using JPA named queries, one dynamically built JPQL query and native SQL on the
 * snapshot_symbol and symbol_property tables. Reads start from a list of ids and turn each result
 * row into a ValueMap keyed by id. Access filtering then drops unreadable ids, and collector
 * helpers attach titles, owning vertex, revision log, breakdowns, users, groups, properties,
 * descriptions and plugin-data flags; the list is finally re-sorted into the caller's id order.
 * Writes go through saveSymbolsImpl, which validates and locks each symbol, copies the keys
 * present in its map onto the entity, and then syncs properties, descriptions, documents and
 * breakdowns. The entity manager em and the user and access helpers come from AbstractDBService,
 * and sibling services are obtained through createService.
 */
package se.pelrabex.ejb.store;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.BoundsEntity;
import se.pelrabex.ejb.entities.BreakDownEntity;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SnapshotRemovalHistoryEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.SymbolLanguageEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Implements the SymbolService EJB interface.
 */
public class DBSymbolService extends AbstractDBService implements SymbolService {

    /**
     * Positional insert with three values in table column order. Callers bind the snapshot id, the
     * symbol id and the symbol UUID as parameters 1 to 3, as saveSymbolsImpl and restoreSymbol do.
     * It only adds membership of an already stored symbol to a snapshot.
     */
    private static final String SQL_ADD_SYMBOL_TO_SNAPSHOT =
            "INSERT INTO " +
                    "   snapshot_symbol " +
                    "VALUES " +
                    "   (?,?,?)";

    /**
     * Deletes only the snapshot membership rows and leaves the symbol row itself in place.
     * Parameter 2 is bound as a list through NativeQuery.setListParam in removeSymbols, and that
     * list has already been narrowed to writable symbols without vertices.
     */
    private static final String SQL_REMOVE_SYMBOLS =
            "DELETE FROM " +
                    "   snapshot_symbol " +
                    "WHERE " +
                    "   fk_snapshot = ? AND " +
                    "   fk_symbol IN ?";

    /**
     * Each row carries four columns in a fixed order: symbol id, plugin UUID, property name and
     * value. collectProperties and the scan for existing keys in saveSymbolsImpl read them
     * positionally, so reordering the select list would shift every value read after it.
     */
    private static final String SQL_SYMBOL_PROPERTIES =
            "SELECT " +
                    "   fk_symbol, plugin_uuid, property_name, property_value " +
                    "FROM " +
                    "   symbol_property " +
                    "WHERE " +
                    "   fk_symbol IN ?";

    /**
     * The unnamed VALUES list relies on the table column order. It is bound as symbol id, plugin
     * UUID, property name and value, which matches the select order of SQL_SYMBOL_PROPERTIES.
     */
    private static final String SQL_ADD_SYMBOL_PROPERTY =
            "INSERT INTO " +
                    "   symbol_property " +
                    "VALUES (?,?,?,?)";

    /**
     * A property is identified by the triple of symbol, plugin UUID and property name, so each
     * execution deletes at most the one row for that key.
     */
    private static final String SQL_REMOVE_SYMBOL_PROPERTY =
            "DELETE FROM " +
                    "   symbol_property " +
                    "WHERE " +
                    "   fk_symbol = ? AND " +
                    "   plugin_uuid = ? AND " +
                    "   property_name = ?";

    /**
     * The new value is parameter 1 and the three key columns follow as 2 to 4. This order differs
     * from the insert statement, which puts the value last.
     */
    private static final String SQL_UPDATE_SYMBOL_PROPERTY =
            "UPDATE " +
                    "   symbol_property " +
                    "SET " +
                    "   property_value = ? " +
                    "WHERE " +
                    "   fk_symbol = ? AND " +
                    "   plugin_uuid = ? AND " +
                    "   property_name = ?";

    /**
     * Only forwards the session context to AbstractDBService. The entity manager em and the user,
     * privilege and access helpers used throughout this class belong to that base class.
     */
    public DBSymbolService(SessionContext ctx) {
        super(ctx);
    }

    @SuppressWarnings({"unchecked"})
    public Long getSymbolByReferenceID(String referenceID,
                                       long snapshotID) {
        // The named query can return several ids for one reference id. Only the first is returned,
        // so which one that is depends on the ordering defined by the query. An empty result
        // yields null rather than an exception.
        List<Long> result = em.createNamedQuery(
                "ModelService.listSymbolsWithReferenceID")
                .setParameter("referenceID", referenceID)
                .setParameter("snapshotID", snapshotID).getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    @SuppressWarnings({"unchecked"})
    public Long getSymbolByPrefix(String prefix, long snapshotID) {
        // Works the same way as the reference id lookup: it returns the first id matching the
        // prefix within the snapshot, or null when there is none.
        List<Long> result = em.createNamedQuery(
                "ModelService.listSymbolsWithPrefix").setParameter("prefix",
                prefix).setParameter("snapshotID", snapshotID).getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<Long> getSymbolsByName(Long snapshotID,
                                       String searchString, Collection<Long> searchedLanguageIDs,
                                       boolean exactMatch, boolean caseSensitive) {
        // When no languages are requested, an empty list is returned without running a query,
        // because title matches are always restricted to the given language ids.
        if (searchedLanguageIDs.isEmpty()) {
            return new ArrayList<>();
        }

        Query query;
        // Four named queries cover exact versus contains matching and case-sensitive versus
        // case-insensitive matching. For the case-insensitive variants the search text is
        // lowercased here. For example, searching "Pump" with contains and no case sensitivity
        // binds criteria "%pump%".
        if (exactMatch) {
            query = em.createNamedQuery(caseSensitive ?
                    "SymbolService.symbolByExactNameCS" :
                    "SymbolService.symbolByExactName");
            query.setParameter("title", caseSensitive ? searchString
                    : searchString.toLowerCase());
        } else {
            query = em.createNamedQuery(caseSensitive ?
                    "SymbolService.symbolByContainNameCS" :
                    "SymbolService.symbolByContainName");
            // The text is wrapped in percent signs for a substring match. It is not escaped the
            // way getSortedSymbolIDs escapes its filter, so a '%' or '_' inside the search text
            // keeps its LIKE meaning.
            query.setParameter("criteria",
                    "%" + (caseSensitive ? searchString
                            : searchString.toLowerCase()) + "%");
        }
        query.setParameter("snapshotID", snapshotID);
        query.setParameter("languages", searchedLanguageIDs);
        return query.getResultList();
    }

    @SuppressWarnings({"unchecked"})
    public ValueMap getSymbolByUUID(long snapshotID, String uuid) {
        // Resolves the UUID to an id first and then reuses the full loading path. No match returns
        // null, and more than one id in the snapshot raises a RuntimeException instead of picking
        // one.
        List<Long> idList = em.createNamedQuery(
                "SymbolService.symbolByUuid").setParameter("snapshotID",
                snapshotID).setParameter("uuid", uuid).getResultList();
        if (idList.isEmpty()) {
            return null;
        } else if (idList.size() > 1) {
            throw new RuntimeException("Found more than one symbol " +
                    "with this UUID.");
        }
        // The full load applies the read filter, so a symbol that exists but is not readable by
        // the current user is also reported as null.
        List<ValueMap> vmList = getSymbolsInSnapshot(idList, snapshotID);
        return vmList.isEmpty() ? null : vmList.get(0);
    }

    public List<Long> getSortedSymbolIDs(long repositoryID,
                                         long snapshotID, long languageID, String objectType,
                                         String variant, OrderBy orderBy, String filter) {
        // The query is assembled in pieces. The joins to language and snapshot are fixed, an extra
        // join is added only when the sort key lives on a related entity, and each optional
        // condition appended here has a parameter bound under the same null checks further down.
        StringBuilder jpql = new StringBuilder();
        jpql.append("SELECT " +
                "   symbol.id " +
                "FROM " +
                "   SymbolEntity symbol " +
                "   JOIN symbol.languages symbolLang " +
                "   JOIN symbol.snapshots snapshot ");
        // GROUP, LAST_MODIFIED_BY and OWNER sort on columns of a related entity and need a join.
        // TITLE, REVISION and LAST_MODIFIED use columns that are already reachable. These are
        // inner JOINs, so for those three orders a symbol with no group, last modifier or owner
        // does not appear in the result.
        if (orderBy != null) {
            switch (orderBy) {
                case GROUP:
                    jpql.append(" JOIN symbol._group grp ");
                    break;
                case LAST_MODIFIED_BY:
                    jpql.append(" JOIN symbol.lastModifiedBy lastMod ");
                    break;
                case OWNER:
                    jpql.append(" JOIN symbol.owner owner ");
                    break;
            }
        }
        jpql.append("WHERE " +
                "   symbolLang.languageID = :langID " +
                "   AND snapshot.id = :snapshotID ");
        // The variant condition is only added together with an object type, and the binding below
        // follows the same nesting, so a variant given without an object type is ignored.
        if (objectType != null) {
            jpql.append(" AND symbol.objectType = :type ");
            if (variant != null) {
                jpql.append(" AND symbol.alternativeSymbol = :variant ");
            }
        }
        if (filter != null) {
            // The stored title is trimmed and lowercased in the query to match the trimmed,
            // lowercased filter bound below, and '#' is declared as the LIKE escape character used
            // by that binding.
            jpql.append(" AND TRIM(LOWER(symbolLang.title)) LIKE :filter ESCAPE '#' ");
        }
        // Every order except TITLE ends with the title as a tie breaker. With a null orderBy no
        // ORDER BY clause is written, and the rows come back in whatever order the database
        // returns.
        if (orderBy != null) {
            jpql.append(" ORDER BY ");
            switch (orderBy) {
                case GROUP:
                    jpql.append("grp.name ASC, symbolLang.title ASC");
                    break;
                case LAST_MODIFIED_BY:
                    jpql.append("lastMod.firstName ASC, lastMod.lastName ASC," +
                            " symbolLang.title ASC");
                    break;
                case OWNER:
                    jpql.append(
                            "owner.firstName ASC, owner.lastName ASC, symbolLang.title ASC");
                    break;
                case TITLE:
                    jpql.append("symbolLang.title ASC");
                    break;
                case REVISION:
                    jpql.append("symbol.revision ASC, symbolLang.title ASC");
                    break;
                case LAST_MODIFIED:
                    jpql.append(
                            "symbol.lastModified ASC, symbolLang.title ASC");
                    break;
            }
        }
        Query query = em.createQuery(jpql.toString());
        query.setParameter("snapshotID", snapshotID);
        query.setParameter("langID", languageID);
        if (objectType != null) {
            query.setParameter("type", objectType);
            if (variant != null) {
                query.setParameter("variant", variant);
            }
        }
        // Example: the filter " 50%_A " is trimmed and lowercased to "50%_a", '_' becomes "#_" and
        // '%' becomes "#%", giving "%50#%#_a%". '#' is doubled first so that the escapes added
        // afterwards are not doubled again.
        if (filter != null) {
            // '#' escapes the LIKE wildcards in the filter text
            query.setParameter("filter", "%" + filter.trim().toLowerCase()
                    .replace("#", "##").replace("_", "#_").replace("%", "#%") + "%");
        }
        // Access filtering runs on the already sorted result list that is returned, so the order
        // is kept, but the list can be shorter than the number of matching rows.
        List<Long> result = query.getResultList();
        filterReadable(SymbolEntity.class, repositoryID, result);
        return result;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<Long> getUnusedSortedSymbolIDs(long repositoryID,
                                               long snapshotID, long languageID) {
        // The unused symbols are selected by snapshot alone. The repository id is used only to
        // apply the read filter afterwards.
        List<Long> result = em.createNamedQuery(
                "SymbolService.listUnusedSymbolIds").setParameter("snapshotID",
                snapshotID).getResultList();
        filterReadable(SymbolEntity.class, repositoryID, result);
        return result;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<Long> getSnapshotSymbolIDs(long snapshotID) {
        // Unlike the sorted listings, this method and the two UUID and object-type variants below
        // return the raw query result without any access filtering.
        return em.createNamedQuery("SymbolService.listSymbolIds").
                setParameter("snapshotID", snapshotID).getResultList();
    }

    @SuppressWarnings({"unchecked"})
    public List<String> getSnapshotSymbolUUIDs(long snapshotID) {
        return em.createNamedQuery("SymbolService.listSymbolUuids").
                setParameter("snapshotID", snapshotID).getResultList();
    }

    @SuppressWarnings({"unchecked"})
    public List<Long> getSnapshotSymbolIDsByObjectType(long snapshotID,
                                                       String objectType) {
        return em.createNamedQuery("SymbolService.listSymbolIdsByObjectType").
                setParameter("snapshotID", snapshotID).
                setParameter("objectType", objectType).getResultList();
    }

    /**
     * This is a lighter read than getSymbols. Each header carries only row fields, the owning
     * vertex, the titles and the _editable flag, and there is no batching, revision log,
     * breakdowns, properties or descriptions.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public List<ValueMap> getSymbolHeaders(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            Map<Long, ValueMap> vmMap = new HashMap<>();

            // Rows are collected into a map keyed by symbol id so the owning vertex query and the
            // title collector can attach values to the right header.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(
                    "SymbolService.listSymbolHeaders").setParameter("idList",
                    idList).getResultList());
            while (rs.nextRow()) {
                ValueMap vm = createSymbolHeader(rs);
                vmMap.put(vm.getLong("id"), vm);
            }

            // Each row is read as a symbol id followed by a vertex id, and the vertex id is stored
            // as ownerVertexID on that symbol's header.
            JPQLResultSet rs2 = new JPQLResultSet(em.createNamedQuery(
                    "SymbolService.owningVerticesForSymbol").setParameter(
                    "idList", idList).getResultList());
            while (rs2.nextRow()) {
                vmMap.get(rs2.nextLong())
                        .putLong("ownerVertexID", rs2.nextLong());
            }

            // Filtering happens before the titles are collected, so the title query only covers
            // readable symbols, and each remaining header gets its _editable flag.
            filterReadableAndSetEditable(vmMap);
            collectSymbolTitles(vmMap);

            // HashMap iteration order is arbitrary, so the values are sorted back into the order
            // of idList by matching their "id" key.
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    @SuppressWarnings({"unchecked"})
    public List<ValueMap> getSymbols(List<Long> idList) {
        return getSymbolsInSnapshot(idList, null);
    }

    /**
     * Shared full loader behind getSymbols, getSymbolsInSnapshot and getSymbolByUUID. With
     * filterReadable false no access filtering is done and _editable is never set. snapshotID only
     * affects breakdowns: with null, every breakdown model UUID is kept, and with a snapshot id
     * only models present in that snapshot remain.
     */
    public List<ValueMap> getSymbolsInSnapshotImpl(List<Long> idList,
                                                   Long snapshotID, boolean filterReadable) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            // The loop takes batches from a copy, which leaves the caller's idList unchanged for
            // the final sort. For example, 1,203 ids are loaded as batches of 500, 500 and 203,
            // and the loop ends when a taken batch is empty.
            final List<Long> copy = new ArrayList<>(idList);
            List<Long> subset;
            // The ids are processed in batches of at most 500.
            //
            while ((subset = removeFirstNElements(copy, 500)).size() > 0) {
                // Each batch gets its own id map, so every query and collector below runs once per
                // batch with at most 500 ids in its IN list.
                Map<Long, ValueMap> vmMap = new HashMap<>();
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(
                        "SymbolService.listSymbols").setParameter("idList",
                        subset).getResultList());
                while (rs.nextRow()) {
                    ValueMap vm = createSymbolVM(rs);
                    vmMap.put(vm.getLong("id"), vm);
                }

                JPQLResultSet rs2 = new JPQLResultSet(em.createNamedQuery(
                        "SymbolService.owningVerticesForSymbol").setParameter(
                        "idList", subset).getResultList());
                while (rs2.nextRow()) {
                    vmMap.get(rs2.nextLong()).putLong("ownerVertexID",
                            rs2.nextLong());
                }

                // Filtering comes first so the later collectors only query data for symbols that
                // stay in the result.
                if (filterReadable) {
                    filterReadableAndSetEditable(vmMap);
                }
                collectSymbolTitles(vmMap);
                collectRevisionLog(vmMap);
                collectBreakdowns(vmMap, snapshotID);
                // This replaces the owner, lastModifiedBy and createdBy user ids and the group id
                // written by createSymbolVM with user and group maps. It has to run after the rows
                // have been turned into maps, and later code sees maps rather than ids under those
                // keys.
                collectReferencedEntities(vmMap);
                collectProperties(vmMap);
                collectDescriptions(vmMap);
                collectPluginDataInfo(vmMap);

                // Batches accumulate here, and a single sort after the loop restores the order of
                // the caller's ids across all batches.
                valueMaps.addAll(vmMap.values());
            }

            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    public List<ValueMap> getSymbolsInSnapshot(List<Long> idList,
                                               Long snapshotID) {
        return getSymbolsInSnapshotImpl(idList, snapshotID, true);
    }

    /**
     * Each entry pairs a symbol id with the modification date the client last saw, and the symbols
     * are locked one by one in map iteration order. If lockSymbol throws for one entry, the
     * entries processed before it have already been handled within this call.
     */
    public void lockSymbols(Map<Long, Date> idToLastSeen) throws OutOfDateException, LockException {
        for (Map.Entry<Long, Date> entry : idToLastSeen.entrySet()) {
            Date lastSeen = entry.getValue();
            Long symbolID = entry.getKey();
            if (lastSeen == null) {
                // Without a last-seen date, the epoch is used
                //
                lastSeen = new Date(0L);
            }
            // The null id check runs after the date default but before any lock attempt for that
            // entry. It throws IllegalArgumentException rather than passing null on to lockSymbol.
            if (symbolID == null) {
                throw new IllegalArgumentException(
                        "Cannot lock a symbol with null id");
            }
            lockSymbol(symbolID, lastSeen);
        }
    }

    /**
     * Only locks held by the current user are cleared, with both the lock holder and the lock date
     * set back to null. Ids that are not found or that are locked by another user are skipped
     * without an error.
     */
    public void releaseLocksOnSymbols(Set<Long> ids) {
        for (Long id : ids) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            if (symbol != null && getUserId().equals(symbol.getLockedBy())) {
                symbol.setLockedBy(null);
                symbol.setLocked(null);
            }
        }
    }

    /**
     * Public save entry point. It resolves the repository through the snapshot, passes the user's
     * privileges and admin status, always adds new symbols to the snapshot and uses no model
     * cache. The ids come back in save order because the result is a LinkedHashMap keyed by UUID,
     * so two maps with the same UUID yield one entry.
     */
    @SuppressWarnings({"unchecked"})
    public List<Long> saveSymbols(long snapshotID,
                                  List<ValueMap> symbolMaps) throws
            OutOfDateException, LockException, RevisionException {
        RepositoryEntity repo = em.find(SnapshotEntity.class, snapshotID).
                getRepository();
        Map<String, Long> result = saveSymbolsImpl(
                snapshotID,
                symbolMaps,
                getPrivileges(repo.getId()),
                isUserAdmin(),
                true,
                null);
        return new ArrayList<>(result.values());
    }

    @SuppressWarnings({"unchecked"})
    public Map<String, Long> saveSymbolsImpl(long snapshotID,
                                             List<ValueMap> symbolMaps,
                                             Privileges privileges,
                                             boolean userAdmin, boolean addToSnapshot, Map<String, ChartModelEntity> modelCache) throws
            OutOfDateException, LockException, RevisionException {
        Map<String, Long> result = new LinkedHashMap<>();
        for (ValueMap vm : symbolMaps) {
            // Validation happens per map inside the loop, so an invalid map later in the list
            // throws after the earlier maps have already been applied.
            if (vm.getType() == ValueMap.Type.HEADER) {
                throw new IllegalArgumentException(
                        "Cannot save a header value map");
            } else if (!"SymbolEntity".equals(vm.getEntityTypeName())) {
                throw new IllegalArgumentException(
                        "Not a symbol value map, type is: \"" +
                                vm.getEntityTypeName() + "\"");
            } else if (privileges == null) {
                throw new AccessDeniedException(
                        "User cannot create symbols in this repository");
            }

            // An id of 0 marks a symbol to be created. Write access is checked only for non-zero
            // ids, and creation is gated only by the non-null privileges check above.
            long symbolID = vm.getLong("id");
            long repositoryID = vm.getLong("repositoryID");

            if (symbolID != 0 && !isWritable(SymbolEntity.class, repositoryID,
                    symbolID)) {
                throw new AccessDeniedException(
                        "User cannot write to this symbol");
            }

            boolean newSymbol = false;
            // When no entity is found for the id, a new one is built with the given object type,
            // repository and UUID, and its languages are taken from languageMap.
            SymbolEntity symbol = em.find(SymbolEntity.class, symbolID);
            if (symbol == null) {
                newSymbol = true;
                String type = vm.getString("objectType");
                symbol = new SymbolEntity(type);
                symbol.setRepositoryEntity(
                        em.find(RepositoryEntity.class, repositoryID));
                symbol.setUuid(vm.getString("uuid"));

                // For a new symbol languageMap must be present. Its keys are language ids and each
                // value holds languageMapTitle, languageMapRawTitle and languageMapTranslated, the
                // same shape collectSymbolTitles produces.
                Map<Long, Map> langMap = vm.getMap("languageMap");
                for (Map.Entry<Long, Map> entry : langMap.entrySet()) {
                    LanguageEntity lang = em.find(LanguageEntity.class,
                            entry.getKey());
                    Map langMapEntry = entry.getValue();
                    SymbolLanguageEntity l = new SymbolLanguageEntity(
                            (String) langMapEntry.get("languageMapTitle"),
                            symbol, lang);
                    l.setRawTitle((String) langMapEntry
                            .get("languageMapRawTitle"));
                    l.setTranslated((Boolean) langMapEntry
                            .get("languageMapTranslated"));
                    symbol.getLanguages().add(l);
                }
                // A new symbol is given a lock immediately
                //
                symbol.setLocked(new Date());
                symbol.setLockedBy(getUserId());
            } else {
                // An existing symbol whose revision is locked can only be changed with the
                // EDIT_APPROVED privilege. Otherwise RevisionException is thrown before any field
                // changes. The lock call then compares against the last-seen date carried by the
                // map.
                if (symbol.isRevisionLocked()
                        &&
                        !privileges.hasPrivilege(
                                Privileges.Privilege.EDIT_APPROVED)) {
                    throw new RevisionException();
                }
                lockSymbol(symbol, vm.getLastSeenDate());
            }

            // Only the presence of the overrideLastModified key matters; its value is never read,
            // and the date comes from the "lastModified" key instead. Without the key the current
            // time is used.
            if (vm.containsKey("overrideLastModified")) {
                symbol.setLastModified(vm.getDate("lastModified"));
            } else {
                symbol.setLastModified(new Date());
            }
            // The repository's modification date is updated on every save, whether or not any
            // field actually changed.
            symbol.getRepositoryEntity().setLastModifiedDate(new Date());

            symbol.setHistoryEdited(true);

            // overrideCreated takes precedence when set. Otherwise the creation date is set only
            // for new symbols (id 0), so an existing symbol keeps its stored date.
            Date created = vm.getDate("overrideCreated");
            if (created != null) {
                symbol.setCreated(created);
            } else if (symbolID == 0) {
                symbol.setCreated(new Date());
            }

            // From here each field is changed only when its key is present in the map, so a
            // partial map leaves the other stored fields as they are.
            if (vm.containsKey("createdBy")) {
                symbol.setCreatedBy(em.find(UserEntity.class, vm.getValueMap(
                        "createdBy").getString("userId")));
            }
            if (vm.containsKey("objectType")) {
                symbol.setObjectType(vm.getString("objectType"));
            }
            if (vm.containsKey("alternativeSymbol")) {
                symbol.setAlternativeSymbol(vm.getString("alternativeSymbol"));
            }

            // The owner is captured before any owner change, so the group and permission checks
            // below apply to the owner as it was before this save. A non-admin owner who sets a
            // new owner gets no owner change, but still passes those checks.
            UserEntity currentOwner = symbol.getOwner();
            // An owner can be set when the symbol has none yet or when the user is an
            // administrator. A non-admin user cannot reassign an existing owner, even their own.
            if (vm.containsKey("owner") &&
                    (currentOwner == null || userAdmin)) {
                symbol.setOwner(em.find(UserEntity.class, vm.getValueMap(
                        "owner").getString("userId")));
            }

            // The group may be changed by an administrator, by the current owner, or by anyone
            // when the symbol has no owner. A "group" key with a null value clears the group.
            if (vm.containsKey("group") &&
                    (currentOwner == null || userAdmin
                            || getUser().equals(currentOwner))) {
                ValueMap group = vm.getValueMap("group");
                symbol.setGroup(
                        group == null ? null :
                                em.find(GroupEntity.class, group.getLong("id")));
            }

            if (vm.containsKey("lastModifiedBy")) {
                symbol.setLastModifiedBy(em.find(UserEntity.class,
                        vm.getValueMap("lastModifiedBy").getString("userId")));
            }

            if (vm.containsKey("referenceID")) {
                symbol.setReferenceID(vm.getString("referenceID"));
            }
            if (vm.containsKey("prefixLocked")) {
                symbol.setPrefixLocked(vm.getBoolean("prefixLocked"));
            }
            if (vm.containsKey("prefix")) {
                symbol.setPrefix(vm.getString("prefix"));
            }

            // Permissions follow the same rule as the group: administrator, current owner, or a
            // symbol without an owner.
            if (vm.containsKey("permissions") &&
                    (currentOwner == null || userAdmin
                            || getUser().equals(currentOwner))) {
                symbol.setPermissions(vm.getInteger("permissions"));
            }

            // Languages are only added at creation; for existing symbols
            // only the titles of the present languages are updated
            //
            if (symbolID == 0) {
                // After persist, symbolID holds the id reported by the entity. Every later step in
                // this iteration uses it: documents, properties, descriptions, breakdowns and the
                // result entry.
                em.persist(symbol);
                symbolID = symbol.getId();
                if (addToSnapshot) {
                    // The snapshot row is written by native SQL outside JPA. Flushing first writes
                    // the pending symbol insert, so the snapshot_symbol row has a stored symbol to
                    // refer to.
                    em.flush();// we need the inserted symbol
                    //
                    new NativeQuery.Longs(em, SQL_ADD_SYMBOL_TO_SNAPSHOT)
                            .setParam(1, snapshotID).setParam(2, symbolID).setParam(3, symbol.getUuid()).executeUpdate();
                }
            } else if (vm.containsKey("languageMap")) {
                // Only languages the symbol already has are updated, and language ids in the map
                // that the symbol lacks are ignored. Title and raw title are always overwritten,
                // while a null translated flag leaves the stored flag unchanged.
                Map<Long, Map> langMap = vm.getMap("languageMap");
                for (SymbolLanguageEntity lang : symbol.getLanguages()) {
                    if (langMap.containsKey(
                            lang.getLanguageEntity().getId())) {
                        Map langMapEntry =
                                langMap.get(
                                        lang.getLanguageEntity().getId());
                        String newTitle =
                                (String) langMapEntry.get("languageMapTitle");
                        String rawTitle = (String) langMapEntry
                                .get("languageMapRawTitle");
                        Boolean translated = (Boolean) langMapEntry
                                .get("languageMapTranslated");

                        lang.setTitle(newTitle);
                        lang.setRawTitle(rawTitle);
                        if (translated != null) {
                            lang.setTranslated(translated);
                        }
                    }
                }
                // languageBoundsMap maps a vertex id to a map from language id to label Rectangle.
                // Only vertices of this symbol in this snapshot that sit in writable models are
                // touched. The model is marked modified only when one of its bounds entries has a
                // language present in the map.
                if (vm.containsKey("languageBoundsMap")) {
                    Map<Long, Map> boundsMap =
                            vm.getMap("languageBoundsMap");
                    SnapshotEntity snapshot =
                            em.find(SnapshotEntity.class, snapshotID);
                    Query query = em.createNamedQuery(
                            "SymbolService.symbolVertices").
                            setParameter("idList", Arrays.asList(symbolID)).
                            setParameter("snapshotID", snapshotID);
                    List<VertexEntity> vertices = (List<VertexEntity>) query.getResultList();
                    for (VertexEntity vertex : vertices) {
                        if (boundsMap.containsKey(vertex.getId()) &&
                                isWritable(ChartModelEntity.class,
                                        snapshot.getRepository().getId(),
                                        vertex.getModelEntity().getId())) {
                            Map<Long, Rectangle> labelBoundsMap =
                                    (Map<Long, Rectangle>) boundsMap.
                                            get(vertex.getId());
                            // The model is locked before its bounds are changed. This happens for
                            // every writable vertex listed in the map, even if none of its
                            // languages end up matching.
                            lockModel(vertex.getModelEntity(), new Date());
                            Collection<BoundsEntity> boundsEntitites =
                                    vertex.getBoundsEntitites();
                            for (BoundsEntity boundsEntity : boundsEntitites) {
                                if (labelBoundsMap.containsKey(
                                        boundsEntity.getLanguageEntity().
                                                getId())) {
                                    vertex.getModelEntity().
                                            setLastModified(new Date());
                                    vertex.getModelEntity().setLastModifiedBy(
                                            getUser());
                                    vertex.getModelEntity().
                                            setHistoryEdited(true);
                                    vertex.getModelEntity().
                                            getRepositoryEntity().
                                            setLastModifiedDate(new Date());
                                    boundsEntity.setBounds(
                                            labelBoundsMap.get(
                                                    boundsEntity.
                                                            getLanguageEntity().
                                                            getId()));
                                }
                            }
                        }
                    }
                    symbol.getRepositoryEntity().setLastModifiedDate(
                            new Date());
                }
            }
            // Document operations are handed to the document service with the final symbol id, so
            // they also work for a symbol created in this same iteration.
            List<CollectionOperation> docOps =
                    (List)
                            vm.getList("documentOperations");
            if (docOps != null && !docOps.isEmpty()) {
                DBDocumentService docService = createService(
                        DBDocumentService.class);
                docService.saveConnectedDocuments(docOps, repositoryID,
                        null,
                        symbolID);
            }
            Map<String, Map<String, String>> properties =
                    (Map<String, Map<String, String>>)
                            vm.getMap("properties");
            // Properties are synced as a full replacement keyed by "pluginUUID#name". For example,
            // with stored keys p1#a and p1#b and a map {p1: {a: x, c: y}}, a is updated, c is
            // inserted and b is deleted. An empty map deletes all properties, while a missing map
            // leaves them untouched.
            if (properties != null) {
                Set<String> existing = new HashSet<>();
                Set<String> current = new HashSet<>();
                if (!newSymbol) {
                    // Flushing before the native select makes pending JPA changes visible to it. A
                    // new symbol skips the select because it cannot have stored properties yet.
                    em.flush();
                    JPQLResultSet rs = new NativeQuery.Longs(em,
                            SQL_SYMBOL_PROPERTIES)
                            .setListParam(1, Arrays.asList(symbolID))
                            .getResultSet();
                    while (rs.nextRow()) {
                        rs.nextLong(); // ignore
                        existing.add(
                                rs.nextString() + "#" + rs.nextString());
                    }
                }
                for (Map.Entry<String, Map<String, String>> entry :
                        properties.entrySet()) {
                    String pluginUUID = entry.getKey();
                    Map<String, String> pluginProps = entry.getValue();
                    for (Map.Entry<String, String> pluginEntry :
                            pluginProps.entrySet()) {
                        String name = pluginEntry.getKey();
                        String value = pluginEntry.getValue();
                        String key = pluginUUID + "#" + name;
                        current.add(key);
                        if (existing.contains(key)) {
                            Query query = em
                                    .createNativeQuery(
                                            SQL_UPDATE_SYMBOL_PROPERTY);
                            query.setParameter(1, value);
                            query.setParameter(2, symbolID);
                            query.setParameter(3, pluginUUID);
                            query.setParameter(4, name);
                            query.executeUpdate();
                        } else {
                            Query query = em
                                    .createNativeQuery(
                                            SQL_ADD_SYMBOL_PROPERTY);
                            query.setParameter(1, symbolID);
                            query.setParameter(2, pluginUUID);
                            query.setParameter(3, name);
                            query.setParameter(4, value);
                            query.executeUpdate();
                        }
                    }
                }
                // Deletion only runs when stored keys existed, and another flush precedes the
                // native deletes so the updates and inserts above are written first.
                if (!existing.isEmpty()) {
                    em.flush();
                    for (String key : existing) {
                        if (!current.contains(key)) {
                            String[] parts = key.split("#");
                            Query query = em.createNativeQuery(
                                    SQL_REMOVE_SYMBOL_PROPERTY);
                            query.setParameter(1, symbolID);
                            query.setParameter(2, parts[0]);
                            query.setParameter(3, parts[1]);
                            query.executeUpdate();
                        }
                    }
                }
            }
            DBDescriptionService descriptionService = createService(
                    DBDescriptionService.class);
            if (vm.containsKey("updatedAttributes")) {
                Map<String, ValueMap> map = (Map<String, ValueMap>) vm.getMap(
                        "updatedAttributes");
                for (ValueMap descrVM : map.values()) {
                    // Each updated description is tied to this symbol by setting symbolId before
                    // saving, and it is saved with the passed privileges. Removal instead looks up
                    // privileges again for the map's repositoryID.
                    descrVM.putLong("symbolId", symbolID);
                    descriptionService.saveDescriptionImpl(descrVM, privileges);
                }
            }

            if (vm.containsKey("removedAttributes")) {
                descriptionService.
                        removeDescriptionsImpl(repositoryID,
                                vm.getList("removedAttributes"),
                                getPrivileges(repositoryID));
            }
            // Connect any created break downs
            //
            if (vm.containsKey("newBreakDownModelUUIDs")) {
                // A non-empty list replaces every breakdown of the symbol: the existing ones are
                // deleted and one is created per model found. An empty list leaves the existing
                // breakdowns alone. Duplicates are dropped while keeping first-seen order.
                List<String> modelUUIDs =
                        (List) vm.getList("newBreakDownModelUUIDs");
                if (!modelUUIDs.isEmpty()) {
                    //get rid of duplicates:
                    modelUUIDs = new ArrayList<>(new LinkedHashSet(modelUUIDs));

                    em.createNamedQuery("SymbolService.removeBreakdowns")
                            .setParameter("symbolID", symbolID)
                            .executeUpdate();

                    List<ChartModelEntity> models;
                    // Without a cache the models are looked up by UUID within the snapshot. With a
                    // cache, UUIDs not present in it are skipped silently and no query runs.
                    if (modelCache == null) {
                        models = (List<ChartModelEntity>) em.createNamedQuery(
                                "SymbolService.modelsByUuid").
                                setParameter("uuidList", modelUUIDs).
                                setParameter("snapshotID", snapshotID).
                                getResultList();
                    } else {
                        models = modelUUIDs.stream()
                                .filter(modelCache::containsKey)
                                .map(modelCache::get).collect(
                                        Collectors.toList());
                    }

                    for (ChartModelEntity model : models) {
                        BreakDownEntity bd = new BreakDownEntity(model, symbol,
                                true);
                        em.persist(bd);
                    }
                }
            }

            if (newSymbol) {
                // This symbol might have been removed in the current
                // snapshot. It is then "restored" by creating a new symbol with the same UUID.
                //
                SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID pk =
                        new SnapshotRemovalHistoryEntity.
                                SnapshotRemovalHistoryID(snapshotID,
                                symbol.getUuid());
                // The removal history is keyed by snapshot and UUID. When a row exists, the new
                // symbol continues the revision numbering: the first symbol returned for that UUID
                // in the repository supplies the revision, it becomes the parent, and it is
                // revision locked. The history row is deleted so the restore applies once.
                SnapshotRemovalHistoryEntity r =
                        em.find(SnapshotRemovalHistoryEntity.class, pk);
                if (r != null) {
                    Optional<SymbolEntity> lastRevMaybe =
                            em.createNamedQuery(
                                    "SymbolService.symbolRevisions",
                                    SymbolEntity.class)
                                    .setParameter("uuid", symbol.getUuid())
                                    .setParameter("repositoryID", repositoryID)
                                    .setMaxResults(1)
                                    .getResultList()
                                    .stream().findFirst();
                    if (lastRevMaybe.isPresent()) {
                        SymbolEntity lastRev = lastRevMaybe.get();
                        symbol.setRevision(lastRev.getRevision() + 1);
                        symbol.setParentRevision(lastRev.getRevision());

                        lastRev.setRevisionLocked(true);
                    }
                    em.remove(r);
                }
            }

            // The result is keyed by UUID, so the caller can match returned ids to maps that had
            // id 0 when they were sent.
            result.put(symbol.getUuid(), symbolID);
        }

        return result;
    }

    /**
     * Returns the ids actually removed from the snapshot. Only writable ids are considered, each
     * one is locked, and ids that still have vertices in the snapshot stay. Symbol rows are not
     * deleted, only their snapshot membership, and a removal history entry is recorded for each.
     */
    @SuppressWarnings({"unchecked"})
    public Collection<Long> removeSymbols(long repositoryID,
                                          long snapshotID, List<Long> idList) throws OutOfDateException,
            LockException {
        // The list is copied because filtering and removeAll modify it, and the caller's list must
        // stay intact.
        idList = new ArrayList<>(idList);
        filterWritable(SymbolEntity.class, repositoryID, idList);
        for (Long id : idList) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            if (symbol != null) {
                // This throws OutOfDate and Lock exceptions on error
                //
                lockSymbol(symbol, symbol.getLastModified());
            }
        }
        if (!idList.isEmpty()) {
            // Symbols that still have vertices in the snapshot are not removed
            //
            Query query = em.createNamedQuery("SymbolService.symbolsWithVertices")
                    .setParameter("snapshotID", snapshotID)
                    .setParameter("idList", idList);
            List<Long> withVertices = (List<Long>) query.getResultList();
            idList.removeAll(withVertices);

            if (!idList.isEmpty()) {
                // History maps are built from the entities before the native delete. Each one
                // carries the snapshot, the UUID and the history path for the history service.
                List<ValueMap> removalHistories = new ArrayList<>();
                for (Long id : idList) {
                    SymbolEntity symbol = em.find(SymbolEntity.class, id);
                    if (symbol != null) {
                        ValueMap removalVM = new ValueMap(
                                ValueMap.Type.OTHER, "RemovalHistory");
                        removalVM.putLong("snapshotID", snapshotID);
                        removalVM.putString("entityUUID", symbol.getUuid());
                        removalVM.putString("path", symbol.getHistoryPath());
                        removalHistories.add(removalVM);
                    }
                }
                // Flushing writes pending JPA changes, such as the locks taken above, before the
                // native delete runs outside JPA.
                em.flush();

                new NativeQuery.Longs(em, SQL_REMOVE_SYMBOLS)
                        .setParam(1, snapshotID)
                        .setListParam(2, idList).executeUpdate();

                if (!removalHistories.isEmpty()) {
                    createService(DBHistoryService.class)
                            .saveRemovalHistoryForSnapshots(removalHistories);
                }

                // Update the change date for the repository
                //
                RepositoryEntity rep = em.find(RepositoryEntity.class,
                        repositoryID);
                rep.setLastModifiedDate(new Date());
            }
        }
        return idList;
    }

    @SuppressWarnings({"unchecked"})
    public Map<Long, Boolean> getParticipatesIn(long symbolID,
                                                long repositoryID, long snapshotID) {
        // Maps each model containing the symbol to whether it is the home model. A true value wins
        // over false across duplicate rows. For example, rows (7,false), (7,true), (7,false) give
        // 7→true: the first puts false, the second replaces false with true, and the third is
        // skipped because the stored value is true.
        Map<Long, Boolean> result = new HashMap<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(
                "SymbolService.participatesIn").setParameter("symbolID",
                symbolID).setParameter("snapshotID", snapshotID).
                getResultList());
        while (rs.nextRow()) {
            long modelId = rs.nextLong();
            boolean home = rs.nextBoolean();
            if (!result.containsKey(modelId) || !result.get(modelId)) {
                result.put(modelId, home);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked"})
    public List<Long> getResponsibleForDocuments(long symbolID,
                                                 long repositoryID) {
        // Only the symbol id is bound; the result lists the document ids the query links to that
        // symbol.
        return em.createNamedQuery("SymbolService.responsibleForDoc").
                setParameter("symbolID", symbolID).getResultList();
    }

    public List<Long> getRelationsInSnapshot(long symbolID,
                                             long repositoryID, long snapshotID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(
                "SymbolService.symbolRelations").setParameter("symbolID",
                symbolID).setParameter("snapshotID", snapshotID).
                getResultList());
        List<Long> idList = new ArrayList<>();
        Set<List> existingRelations = new HashSet<>();
        while (rs.nextRow()) {
            // We need to filter out duplicate relations that can be created
            // when several edges present the relation.
            // List<type, owning Symbol ID, dependent Symbol ID>
            //
            Long id = rs.nextLong();
            String type = rs.nextString();
            Long fromID = rs.nextLong();
            Long toID = rs.nextLong();
            // Example: two edges of the same type from symbol 3 to symbol 9, with relation ids 41
            // and 42, both give the key (type, 3, 9). Only 41, from the first row, is kept. Which
            // relation survives therefore depends on the row order of the query.
            List unique = Arrays.asList(type, fromID, toID);
            if (!existingRelations.contains(unique)) {
                existingRelations.add(unique);
                idList.add(id);
            }
        }
        return idList;
    }

    /**
     * Keeps only connections whose source key is "mt.documents" and parses each value as a long
     * id. Connections from other sources are dropped, and a non-numeric value would make parseLong
     * throw.
     */
    public List<Long> getDocuments(long symbolID, long repositoryID) {
        DBDocumentService docService = createService(DBDocumentService.class);
        return docService.getConnectedDocuments(SymbolEntity.class, symbolID).
                stream().filter(e -> e.getKey().equals("mt.documents")).
                map(e -> Long.parseLong(e.getValue())).
                collect(Collectors.toList());
    }

    public List<Long> getExtensionDocuments(long symbolID, String provider) {
        DBDocumentService docService = createService(DBDocumentService.class);
        return docService.getConnectedExtensionDocuments(SymbolEntity.class,
                symbolID, provider);
    }

    public List<ValueMap> getDescriptionHeaders(long symbolID) {
        DBDescriptionService descService =
                createService(DBDescriptionService.class);
        return descService.getConnectedDescriptionHeaders(SymbolEntity.class,
                symbolID);
    }

    public List<ValueMap> getDescriptions(long symbolID) {
        DBDescriptionService descService =
                createService(DBDescriptionService.class);
        return descService.getConnectedDescriptions(SymbolEntity.class,
                symbolID);
    }

    /**
     * The symbol's breakdown model UUIDs are resolved to model ids within the snapshot. A symbol
     * without breakdowns returns a new empty list without asking the model service.
     */
    public List<Long> getBreakdownModelIDs(long repositoryID, long snapshotID,
                                           long symbolID) {
        List<String> uuidList =
                getBreakDownModelUUIDs(Arrays.asList(symbolID)).get(symbolID);
        if (uuidList != null && !uuidList.isEmpty()) {
            DBModelService modelService = createService(DBModelService.class);
            return modelService.getModelsFromSnapshot(snapshotID, uuidList);
        }
        return new ArrayList<>();
    }

    @SuppressWarnings({"unchecked"})
    public Collection<Long> replaceSymbols(long snapshotID,
                                           List<Long> idList, Long replaceWithID) throws LockException,
            OutOfDateException {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        Collection<Long> affectedModels = new HashSet<>();
        SymbolEntity replaceWith = em.find(SymbolEntity.class, replaceWithID);
        if (replaceWith != null && !idList.isEmpty()) {
            Query query = em.createNamedQuery("SymbolService.symbolVertices")
                    .setParameter("idList", idList);
            query.setParameter("snapshotID", snapshotID);
            List<VertexEntity> vertices = query.getResultList();
            for (VertexEntity vertex : vertices) {
                if (isWritable(ChartModelEntity.class,
                        snapshot.getRepository().getId(),
                        vertex.getModelEntity().getId())) {
                    // The revision check runs inside the loop, so vertices handled earlier in this
                    // call have already been repointed when RevisionException is thrown.
                    if (vertex.getModelEntity().isRevisionLocked()
                            &&
                            !getPrivileges(snapshot.getRepository().getId()).
                                    hasPrivilege(
                                            Privileges.Privilege.EDIT_APPROVED)) {
                        // don't allow
                        //
                        throw new RevisionException();
                    }
                    // Lock the model before changing its vertex
                    //
                    lockModel(vertex.getModelEntity(), new Date());

                    vertex.setSymbolEntity(replaceWith);
                    vertex.setHistoryEdited(true);
                    vertex.getModelEntity().setLastModified(new Date());
                    vertex.getModelEntity().setLastModifiedBy(getUser());
                    vertex.getModelEntity().setHistoryEdited(true);
                    affectedModels.add(vertex.getModelEntity().getId());
                    vertex.getModelEntity().getRepositoryEntity().
                            setLastModifiedDate(new Date());
                }
            }
            replaceWith.getRepositoryEntity().setLastModifiedDate(new Date());
        }
        DBRevisionService revService = createService(DBRevisionService.class);
        revService.checkMissingSymbolInSnapshot(snapshotID);
        return affectedModels;
    }

    @SuppressWarnings({"unchecked"})
    public Long restoreSymbol(long snapshotID, String uuid) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        if (snapshot != null) {
            ValueMap vm = getSymbolByUUID(snapshotID, uuid);
            if (vm != null) {
                return vm.getLong("id");
            }
            List<Long> result = em.createNamedQuery(
                    "SymbolService.repoSymbolsWithUUID").setParameter("repoID",
                    snapshot.getRepository().getId()).setParameter("uuid",
                    uuid).getResultList();
            if (!result.isEmpty()) {
                // Get the most recent symbol
                Collections.sort(result);
                // Example: ids [12, 40, 33] sort to [12, 33, 40], so 40 is added to the snapshot.
                long id = result.get(result.size() - 1);
                try {
                    em.flush();// may need the inserted symbol
                    //
                    new NativeQuery.Longs(em, SQL_ADD_SYMBOL_TO_SNAPSHOT)
                            .setParam(1, snapshotID).setParam(2, id).setParam(3, uuid).executeUpdate();
                    return id;
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked"})
    public List<CompleteSymbolResult> loadCompleteSymbols(List<Long> symbolIDs,
                                                          long snapshotID, Collection<String> dataProviders) {
        // first load all symbols
        //
        Map<Long, ValueMap> symbols = getSymbolsInSnapshot(symbolIDs, snapshotID).
                stream().collect(
                Collectors.toMap(vm -> vm.getLong("id"), Function.identity()));
        if (symbols.isEmpty()) {
            return new ArrayList<>();
        }

        // first collect documents
        //
        Map<Long, List<ValueMap>> documents = new HashMap<>();
        // Every requested id starts with an empty document list, so symbols without connected
        // documents still get a list.
        symbolIDs.forEach(symbolId -> documents.put(symbolId, new ArrayList<>()));
        DBDocumentService docService = createService(DBDocumentService.class);
        docService.getConnectedDocumentsForSymbols(symbolIDs).entrySet().stream().
                forEach(e -> documents.put(e.getKey(),
                e.getValue().stream().map(this::createDocument).collect(
                        Collectors.toList())));

        // collect all extension document IDs referenced by the given results
        // and load all extension documents
        //
        Map<Long, List<Long>> connectedIds =
                docService.getExtensionDocumentIDsForSymbols(symbolIDs);
        // The extension document ids of all symbols are merged into one set, so a document shared
        // by several symbols is loaded only once and then mapped back to each of them.
        Set<Long> allIds = connectedIds.values().stream().flatMap(
                Collection::stream).collect(Collectors.toSet());
        Map<Long, ValueMap> docVms =
                docService.getExtensionDocuments(new ArrayList<>(allIds)).
                        stream().collect(
                        Collectors.toMap(vm -> vm.getLong("id"),
                                Function.identity()));
        Map<Long, List<ValueMap>> extDocs = new HashMap<>();
        connectedIds.entrySet().forEach(entry ->
                extDocs.put(entry.getKey(),
                        entry.getValue().stream().map(docVms::get).collect(
                                Collectors.toList())));

        // repeat for the descriptions
        //
        DBDescriptionService descService =
                createService(DBDescriptionService.class);
        connectedIds = descService.getDescriptionIDsForSymbols(symbolIDs);
        allIds = connectedIds.values().stream().flatMap(
                Collection::stream).collect(Collectors.toSet());
        Map<Long, ValueMap> descVms =
                descService.getDescriptions(new ArrayList<>(allIds)).stream().
                        collect(Collectors.toMap(vm -> vm.getLong("id"),
                                Function.identity()));
        Map<Long, List<ValueMap>> descriptions = new HashMap<>();
        connectedIds.entrySet().forEach(entry ->
                descriptions.put(entry.getKey(),
                        entry.getValue().stream().map(descVms::get).collect(
                                Collectors.toList())));

        // ... and the plugin data
        //
        Map<Long, Map<String, List<ValueMap>>> pluginData = new HashMap<>();

        // An empty list is created for every symbol and provider pair first. Each requested
        // provider then appears in every result, even with no data, and the lookup below always
        // finds a list to add to.
        if (!dataProviders.isEmpty() && !symbolIDs.isEmpty()) {
            // prepare data structures for all symbols
            //
            dataProviders.forEach(dp -> symbolIDs.forEach(
                    symbolId -> pluginData.computeIfAbsent(symbolId,
                            key -> new HashMap<>()).
                            computeIfAbsent(dp, key -> new ArrayList<>())));

            // load all plugin data by ID first
            //
            List<Long> ids =
                    em.createNamedQuery("SymbolService.symbolPluginData")
                            .setParameter("idList", symbolIDs)
                            .setParameter("uuidList", dataProviders)
                            .getResultList();
            // load the actual data and put all into the structure
            //
            for (ValueMap vm : createService(DBPluginDataService.class)
                    .getPluginDataByIDs(ids)) {
                // Each loaded record is routed by its symbolID and pluginUUID fields into the list
                // prepared above.
                long symbolID = vm.getLong("symbolID");
                String provider = vm.getString("pluginUUID");
                pluginData.get(symbolID).get(provider).add(vm);
            }
        }

        // Assembly runs over the requested ids rather than the loaded map, which keeps the
        // caller's order. getOrDefault gives empty collections for anything not collected.
        return symbolIDs.stream().filter(symbols::containsKey).map(symbolId -> {
                    ValueMap symbol = symbols.get(symbolId);
                    List<ValueMap> sDocuments =
                            documents.getOrDefault(symbolId, new ArrayList<>());
                    List<ValueMap> sExtDocs =
                            extDocs.getOrDefault(symbolId, new ArrayList<>());
                    List<ValueMap> sDescriptions =
                            descriptions.getOrDefault(symbolId,
                                    new ArrayList<>());
                    Map<String, List<ValueMap>> sPluginData =
                            pluginData.getOrDefault(symbolId, new HashMap<>());

                    return new CompleteSymbolResult(symbol, sDocuments,
                            sExtDocs, sDescriptions, sPluginData);
                }).
                collect(Collectors.toList());
    }

    @SuppressWarnings({"unchecked"})
    private Map<Long, List<String>> getBreakDownModelUUIDs(
            List<Long> symbolIDList) {
        // Every requested id gets a list, even an empty one. Rows are read as symbol id followed
        // by model UUID and appended in query order.
        Map<Long, List<String>> result = new HashMap<>();
        if (!symbolIDList.isEmpty()) {
            for (Long symbolID : symbolIDList) {
                result.put(symbolID, new ArrayList<>());
            }

            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(
                    "SymbolService.breakdownModelUuids")
                    .setParameter("idList", symbolIDList).getResultList());
            while (rs.nextRow()) {
                result.get(rs.nextLong()).add(rs.nextString());
            }
        }
        return result;
    }

    /**
     * Builds a minimal document map from a connection entry: the key becomes documentSource and
     * the value, kept as a string, becomes id.
     */
    private ValueMap createDocument(Map.Entry<String, String> entry) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "Document");
        vm.putString("documentSource", entry.getKey());
        vm.putString("id", entry.getValue());
        return vm;
    }

    private ValueMap createSymbolHeader(JPQLResultSet rs) {
        // NOTICE: the order in this record must correspond to the selection
        // in the SymbolService.listSymbolHeaders query
        //
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "SymbolEntity");
        long symbolID = rs.nextLong();
        map.putLong("id", symbolID);
        map.putString("uuid", rs.nextString());
        map.putString("objectType", rs.nextString());
        map.putString("referenceID", rs.nextString());
        Date lastModified = rs.nextDate();
        map.putDate("lastModified", lastModified);
        map.putDate("created", rs.nextDate());
        map.putString("alternativeSymbol", rs.nextString());
        // ownerName and lastModifiedByName are the first and last name joined by a single space,
        // using the not-null reads for each part.
        String firstName = rs.nextStringNotNull();
        String lastName = rs.nextStringNotNull();
        map.putString("ownerName", firstName + " " + lastName);
        firstName = rs.nextStringNotNull();
        lastName = rs.nextStringNotNull();
        map.putString("lastModifiedByName", firstName + " " + lastName);
        map.putLong("repositoryID", rs.nextLong());
        map.putBoolean("revisionLocked", rs.nextBoolean());
        map.putInteger("revision", rs.nextInteger());
        map.putInteger("parentRevision", rs.nextInteger());
        map.putString("groupTitle", rs.nextStringNotNull());
        map.putString("prefix", rs.nextString());
        map.putBoolean("prefixLocked", rs.nextBoolean());
        // The last-seen date is set to the modification date read here, which is what a later save
        // compares against through getLastSeenDate.
        map.setLastSeenDate(lastModified);

        return map;
    }

    private ValueMap createSymbolVM(JPQLResultSet rs) {
        // Reads the columns of the SymbolService.listSymbols query positionally, so the read order
        // must match that query's select list. owner, lastModifiedBy and createdBy are stored here
        // as user id strings and later replaced by collectReferencedEntities.
        ValueMap map =
                new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
        long symbolID = rs.nextLong();
        map.putLong("id", symbolID);
        map.putString("alternativeSymbol", rs.nextString());
        map.putString("objectType", rs.nextString());
        map.putString("uuid", rs.nextString());
        map.putString("owner", rs.nextString());
        // The group key is written only when the symbol has a group, and later code uses
        // containsKey("group") to tell the two cases apart.
        Long groupId = rs.nextLong();
        if (groupId != null) {
            map.putLong("group", groupId);
        }

        Date lastModified = rs.nextDate();
        map.putDate("lastModified", lastModified);
        map.putDate("created", rs.nextDate());
        map.putString("lastModifiedBy", rs.nextString());
        // The lock date is consumed here to keep the column order. It is not stored in the map and
        // is used only for lockedForEditing below.
        Date lockedDate = rs.nextDate();
        map.putString("createdBy", rs.nextString());
        map.putInteger("revision", rs.nextInteger());
        map.putInteger("parentRevision", rs.nextInteger());
        map.putBoolean("revisionLocked", rs.nextBoolean());
        map.putInteger("permissions", rs.nextInteger());
        map.putString("referenceID", rs.nextString());
        map.putString("path", rs.nextString());
        map.putBoolean("edited", rs.nextBoolean());
        map.putLong("repositoryID", rs.nextLong());

        map.putString("prefix", rs.nextString());
        map.putBoolean("prefixLocked", rs.nextBoolean());

        // A symbol has a lock timeout of 10 minutes for editing
        //
        final int LOCK_TIME = 1000 * 60 * 10;
        Date now = new Date();
        map.putBoolean("lockedForEditing",
                (lockedDate != null && (lockedDate.getTime() + LOCK_TIME >
                        now.getTime())));

        map.setLastSeenDate(lastModified);
        return map;
    }

    @SuppressWarnings({"unchecked"})
    private void collectSymbolTitles(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
        }

        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(
                    "SymbolService.listSymbolTitles").setParameter("idList",
                    idList).getResultList());
            while (rs.nextRow()) {
                Long symbolID = rs.nextLong();
                String title = rs.nextStringNotNull();
                String rawTitle = rs.nextString();
                Long langID = rs.nextLong();
                Boolean translated = rs.nextBoolean();

                ValueMap vm = vmMap.get(symbolID);
                Map langMap = vm.getMap("languageMap");
                if (langMap == null) {
                    langMap = new HashMap<>();
                    vm.putMap("languageMap", langMap);
                }
                Map langMapEntry = new HashMap();
                langMapEntry.put("languageMapTitle", title);
                langMapEntry.put("languageMapRawTitle", rawTitle);
                langMapEntry.put("languageMapTranslated", translated);

                langMap.put(langID, langMapEntry);
            }
        }
    }

    /**
     * Every symbol first gets an empty revisionLog list, so symbols without log entries still
     * carry the key. Entries from the revision service are then appended by their symbolID.
     */
    private void collectRevisionLog(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList("revisionLog", new ArrayList<>());
        }
        if (!idList.isEmpty()) {
            List<ValueMap> logEntries =
                    createService(DBRevisionService.class).getLogEntriesForSymbols(
                            new ArrayList<>(idList));
            for (ValueMap vm : logEntries) {
                long symbolID = vm.getLong("symbolID");
                vmMap.get(symbolID).getList("revisionLog").add(vm);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    private void collectProperties(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putMap("properties", new HashMap());
        }
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_SYMBOL_PROPERTIES).
                    setListParam(1, idList).getResultSet();
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                String pluginUUID = rs.nextString();
                Map propsMap = (Map) vmMap.get(symbolID).getMap("properties");
                Map pluginMap = (Map) propsMap.get(pluginUUID);
                if (pluginMap == null) {
                    pluginMap = new HashMap();
                    propsMap.put(pluginUUID, pluginMap);
                }
                // Java evaluates arguments from left to right, so the property name is read before
                // the value, matching the column order of SQL_SYMBOL_PROPERTIES.
                pluginMap.put(rs.nextString(), rs.nextString());
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    private void collectDescriptions(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList("attributes", new ArrayList());
        }
        if (!idList.isEmpty()) {
            DescriptionService descriptionService =
                    createService(DBDescriptionService.class);
            // A null service is reported as IllegalStateException here rather than failing later
            // when the description ids are requested.
            if (descriptionService == null) {
                throw new IllegalStateException(
                        "could not create description service");
            }
            // first determine the IDs of descriptions for the given symbol IDs
            Map<Long, List<Long>> symbolIDToDescriptionIDs =
                    descriptionService.getDescriptionIDsForSymbols(
                            new ArrayList<>(idList));
            Map<Long, Long> descriptionIDToSymbolID = new HashMap<>();
            Set<Long> descriptionIDs = new HashSet<>();
            for (Map.Entry<Long, List<Long>> entry :
                    symbolIDToDescriptionIDs.entrySet()) {
                long symbolID = entry.getKey();
                for (Long descriptionID : entry.getValue()) {
                    descriptionIDToSymbolID.put(descriptionID, symbolID);
                    descriptionIDs.add(descriptionID);
                }
            }
            // Now retrieve all descriptions associated with the given descriptionIDs
            List<ValueMap> descriptionVMs =
                    descriptionService.getDescriptions(
                            new ArrayList<>(descriptionIDs));
            for (ValueMap descriptionVM : descriptionVMs) {
                long symbolID =
                        descriptionIDToSymbolID.get(descriptionVM.getLong("id"));
                vmMap.get(symbolID).getList("attributes").add(descriptionVM);
            }
        }
    }

    /**
     * Every symbol starts with hasPluginData false, and only ids returned by the plugin-data query
     * are switched to true.
     */
    private void collectPluginDataInfo(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putBoolean("hasPluginData", false);
        }
        if (!idList.isEmpty()) {
            List<Long> result =
                    em.createNamedQuery("SymbolService.symbolsWithPluginData")
                            .setParameter("idList", idList)
                            .getResultList();
            for (Long id : result) {
                vmMap.get(id).putBoolean("hasPluginData", true);
            }
        }
    }

    /**
     * Stores breakDownModelUUIDs on each symbol. With a snapshot, UUIDs of models not in that
     * snapshot are removed. For example, a symbol with [A, B] where only A is in the snapshot gets
     * [A]. With a null snapshot, as in getSymbols, every UUID is kept.
     */
    private void collectBreakdowns(Map<Long, ValueMap> vmMap,
                                   Long snapshotID) {
        List<Long> idList = new ArrayList<>(vmMap.keySet());
        Map<Long, List<String>> result = getBreakDownModelUUIDs(idList);
        // The model service is only asked when a snapshot is given and at least one breakdown UUID
        // exists. The UUIDs are de-duplicated before the single call.
        if (snapshotID != null && result.values().
                stream().mapToInt(List::size).sum() > 0) {
            DBModelService modelService = createService(DBModelService.class);
            List<String> uuidsInSnapshot = modelService.
                    getModelUUIDsFromSnapshot(snapshotID,
                            result.values().stream().flatMap(Collection::stream).
                                    distinct().collect(Collectors.toList()));
            result.values().forEach(list -> list.retainAll(uuidsInSnapshot));
        }
        idList.forEach(id -> vmMap.get(id).putList("breakDownModelUUIDs",
                result.getOrDefault(id, new ArrayList<>())));
    }

    /**
     * User ids and group ids from all symbols are gathered into sets so users and groups are each
     * fetched once. A user or group that is not found is written as a null map.
     */
    private void collectReferencedEntities(Map<Long, ValueMap> vmMap) {
        Set<String> users = new HashSet<>();
        Set<Long> groups = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            users.add(vm.getString("owner"));
            users.add(vm.getString("lastModifiedBy"));
            users.add(vm.getString("createdBy"));
            if (vm.containsKey("group")) {
                groups.add(vm.getLong("group"));
            }
        }
        // The user service supplies both user headers and groups, and each result is indexed by
        // its key for the replacement loop.
        UserService svc = createService(DBUserService.class);
        Map<String, ValueMap> userMaps = new HashMap<>();
        for (ValueMap vm : svc.getUserHeaders(new ArrayList<>(users))) {
            userMaps.put(vm.getString("userId"), vm);
        }
        Map<Long, ValueMap> groupMaps = new HashMap<>();
        for (ValueMap vm : svc.getGroups(new ArrayList<>(groups))) {
            groupMaps.put(vm.getLong("id"), vm);
        }

        for (Map.Entry<Long, ValueMap> entry : vmMap.entrySet()) {
            ValueMap vm = entry.getValue();
            vm.putValueMap("owner", userMaps.get(vm.getString("owner")));
            vm.putValueMap("lastModifiedBy",
                    userMaps.get(vm.getString("lastModifiedBy")));
            vm.putValueMap("createdBy", userMaps.get(vm.getString("createdBy")));
            if (vm.containsKey("group")) {
                vm.putValueMap("group", groupMaps.get(vm.getLong("group")));
            }
        }
    }

    /**
     * Groups symbol ids by repository because the access filters work per repository. Unreadable
     * symbols are removed from vmMap, and each remaining map gets _editable set to whether the
     * user can write it.
     */
    private void filterReadableAndSetEditable(Map<Long, ValueMap> vmMap) {
        Map<Long, List<Long>> repoMap = new HashMap<>();
        for (Map.Entry<Long, ValueMap> entry : vmMap.entrySet()) {
            long repoID = entry.getValue().getLong("repositoryID");
            List<Long> idList = repoMap.get(repoID);
            if (idList == null) {
                idList = new ArrayList<>();
                repoMap.put(repoID, idList);
            }
            idList.add(entry.getKey());
        }

        List<Long> readable = new ArrayList<>();
        List<Long> writable = new ArrayList<>();

        for (Map.Entry<Long, List<Long>> entry : repoMap.entrySet()) {
            List<Long> list = entry.getValue();
            filterReadable(SymbolEntity.class, entry.getKey(), list);
            readable.addAll(list);
            // The writable filter runs on the list that has already been filtered for reading, so
            // writable ids are always a subset of readable ones.
            filterWritable(SymbolEntity.class, entry.getKey(), list);
            writable.addAll(list);
        }

        // Removing through the iterator is needed because removing keys from the map while looping
        // over its key set would throw ConcurrentModificationException.
        Iterator<Long> it = vmMap.keySet().iterator();
        while (it.hasNext()) {
            long id = it.next();
            if (!readable.contains(id)) {
                // This symbol cannot be read, remove it from the list
                //
                it.remove();
            } else {
                ValueMap vm = vmMap.get(id);
                vm.putBoolean("_editable", writable.contains(id));
            }
        }
    }
}
