/*
 * Selects, narrows, orders and groups id lists for models, symbols, documents, type definitions,
 * lists, variables, images, timestamps, plugin data, subscribers, users and entity properties. It
 * works through the entity manager "em" and the createService factory from AbstractDBService, plus
 * a few native SQL strings held as constants. Most public filter methods copy their input and pass
 * it in batches of 500 to a private *Impl method, where most enabled criteria run one query bound
 * to the current id list, so later criteria only see the survivors. Sort methods either keep the
 * order of a repository-wide named query cut down to the given ids, or read (id, text) rows and
 * sort them in Java. Context loaders build maps from model id to the ids found in that model, then
 * keep only the models that survive filterReadable; attribute filters and title patterns are
 * parsed from small text formats handled at the end of the class.
 */
package se.pelrabex.ejb.store;

import java.text.Collator;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.AlphaNumComparator;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.mt.boom.BooM;
import se.pelrabex.mt.boom.ParseResult;
import se.pelrabex.mt.boom.context.Context;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.SymbolService;

/**
 * The class holds no mutable instance state. Its fields are fixed SQL strings and two static
 * regexes, and calls work through the inherited entity manager and through services created per
 * call, so the public methods do not depend on the order in which they are called.
 */
public class DBQueryService extends AbstractDBService implements QueryService {

    /**
     * Native SQL for the symbol context in locked model revisions. Parameter 1 is the list of
     * symbol UUIDs and parameters 2 and 3 are both the snapshot id. Each row pairs a symbol UUID
     * with the id of a model in which the symbol has a vertex. That model is either a locked model
     * of the snapshot or, for an unlocked snapshot model with rev > 0, the row with the same UUID
     * and repository whose rev equals its rev_from. For example, an unlocked rev 5 with rev_from 4
     * contributes the rev 4 row.
     */
    private final String SQL_SYMBOL_CONTEXT_LOCKED_REVISIONS =
        "SELECT      DISTINCT s.uuid, v.fk_model\n" +
        "            FROM        symbol s, vertex v\n" +
        "            WHERE       v.fk_symbol = s.id AND s.uuid IN ? AND v.fk_model IN\n" +
        "            (   select distinct m.model_id from snapshot_model sm\n" +
        "                inner join model m on m.model_id = sm.fk_model\n" +
        "                where m.rev_locked = 1 and\n" +
        "                sm.fk_snapshot = ?\n" +
        "                union\n" +
        "                select distinct m2.model_id from snapshot_model sm\n" +
        "                inner join model m1 on m1.model_id = sm.fk_model\n" +
        "                inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
        "                where m1.rev > 0 and\n" +
        "                m1.rev_locked <> 1 and\n" +
        "                sm.fk_snapshot = ?)";
    
    /**
     * Same query as SQL_SYMBOL_CONTEXT_LOCKED_REVISIONS, except that the first branch of the union
     * also accepts snapshot models with rev = 0, so unlocked initial revisions count too. The
     * parameter order is identical, so callers can swap the two strings without changing any
     * bindings.
     */
    private final String SQL_SYMBOL_CONTEXT_LOCKED_AND_INITIAL_REVISIONS =
        "SELECT      DISTINCT s.uuid, v.fk_model\n" +
        "            FROM        symbol s, vertex v\n" +
        "            WHERE       v.fk_symbol = s.id AND s.uuid IN ? AND v.fk_model IN\n" +
        "            (   select distinct m.model_id from snapshot_model sm\n" +
        "                inner join model m on m.model_id = sm.fk_model\n" +
        "                where (m.rev_locked = 1 or m.rev = 0) and\n" +
        "                sm.fk_snapshot = ?\n" +
        "                union\n" +
        "                select distinct m2.model_id from snapshot_model sm\n" +
        "                inner join model m1 on m1.model_id = sm.fk_model\n" +
        "                inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
        "                where m1.rev > 0 and\n" +
        "                m1.rev_locked <> 1 and\n" +
        "                sm.fk_snapshot = ?)";
    
    /**
     * Native SQL for documents reached through symbols: a document counts for a model when one of
     * its object_link rows points at a symbol that has a vertex in that model. Parameters are 1
     * the source id, 2 the list of document ids or UUIDs as strings, and 3 and 4 the snapshot id.
     * The model set is the same locked-or-rev_from set used by the symbol queries.
     */
    private final String SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1 =
        "SELECT      DISTINCT l.doc_id, v.fk_model\n" +
        "            FROM        object_link l, symbol s, vertex v\n" +
        "            WHERE       v.fk_symbol = s.id AND l.fk_symbol = s.id AND l.source_id = ? AND l.doc_id IN ? AND v.fk_model IN\n" +
        "            (   select distinct m.model_id from snapshot_model sm\n" +
        "                inner join model m on m.model_id = sm.fk_model\n" +
        "                where m.rev_locked = 1 and\n" +
        "                sm.fk_snapshot = ?\n" +
        "                union\n" +
        "                select distinct m2.model_id from snapshot_model sm\n" +
        "                inner join model m1 on m1.model_id = sm.fk_model\n" +
        "                inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
        "                where m1.rev > 0 and\n" +
        "                m1.rev_locked <> 1 and\n" +
        "                sm.fk_snapshot = ?)";
    
    /**
     * Variant of SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1 whose first union branch also admits
     * snapshot models with rev = 0; it takes the same four parameters in the same order.
     */
    private final String SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_1 =
        "SELECT      DISTINCT l.doc_id, v.fk_model\n" +
        "            FROM        object_link l, symbol s, vertex v\n" +
        "            WHERE       v.fk_symbol = s.id AND l.fk_symbol = s.id AND l.source_id = ? AND l.doc_id IN ? AND v.fk_model IN\n" +
        "            (   select distinct m.model_id from snapshot_model sm\n" +
        "                inner join model m on m.model_id = sm.fk_model\n" +
        "                where (m.rev_locked = 1 or m.rev = 0) and\n" +
        "                sm.fk_snapshot = ?\n" +
        "                union\n" +
        "                select distinct m2.model_id from snapshot_model sm\n" +
        "                inner join model m1 on m1.model_id = sm.fk_model\n" +
        "                inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
        "                where m1.rev > 0 and\n" +
        "                m1.rev_locked <> 1 and\n" +
        "                sm.fk_snapshot = ?)";
    
    /**
     * Native SQL for documents linked directly to a model through object_link.fk_model, with no
     * symbol in between. Its parameters match the _1 query (source id, document list, snapshot id
     * twice), so callers bind both queries with the same chain and merge the rows.
     */
    private final String SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2 =
        "SELECT      DISTINCT l.doc_id, l.fk_model\n" +
        "            FROM        object_link l\n" +
        "            WHERE       l.source_id = ? AND l.doc_id IN ? AND l.fk_model IN\n" +
        "            (   select distinct m.model_id from snapshot_model sm\n" +
        "                inner join model m on m.model_id = sm.fk_model\n" +
        "                where m.rev_locked = 1 and\n" +
        "                sm.fk_snapshot = ?\n" +
        "                union\n" +
        "                select distinct m2.model_id from snapshot_model sm\n" +
        "                inner join model m1 on m1.model_id = sm.fk_model\n" +
        "                inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
        "                where m1.rev > 0 and\n" +
        "                m1.rev_locked <> 1 and\n" +
        "                sm.fk_snapshot = ?)";

    /**
     * Variant of SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2 that also admits snapshot models with rev
     * = 0; it takes the same four parameters.
     */
    private final String SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_2 =
        "SELECT      DISTINCT l.doc_id, l.fk_model\n" +
        "            FROM        object_link l\n" +
        "            WHERE       l.source_id = ? AND l.doc_id IN ? AND l.fk_model IN\n" +
        "            (   select distinct m.model_id from snapshot_model sm\n" +
        "                inner join model m on m.model_id = sm.fk_model\n" +
        "                where (m.rev_locked = 1 or m.rev = 0) and\n" +
        "                sm.fk_snapshot = ?\n" +
        "                union\n" +
        "                select distinct m2.model_id from snapshot_model sm\n" +
        "                inner join model m1 on m1.model_id = sm.fk_model\n" +
        "                inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
        "                where m1.rev > 0 and\n" +
        "                m1.rev_locked <> 1 and\n" +
        "                sm.fk_snapshot = ?)";
    
    /**
     * Collects document ids for a set of models from three sources: links on the models
     * themselves, links on symbols that have a vertex in those models, and external_doc UUIDs
     * whose responsible symbol has a vertex there. Parameters 1, 3 and 5 are the model id list and
     * parameters 2 and 4 are the source id. UNION removes ids repeated across the three parts.
     */
    private final String SQL_DOCUMENTS_IN_MODELS_AND_SYMBOLS =
        "SELECT ol.doc_id FROM object_link ol WHERE ol.fk_model IN ? AND ol.source_id = ? " +
        "UNION " +
        "SELECT ol.doc_id FROM object_link ol, vertex v WHERE ol.fk_symbol = v.fk_symbol AND v.fk_model IN ? AND ol.source_id = ?" +
        "UNION " +
        "SELECT ed.uuid FROM external_doc ed, vertex v WHERE ed.fk_responsible = v.fk_symbol AND v.fk_model IN ?";
    
    /**
     * Document ids linked directly to any model in parameter 1, for the source in parameter 2.
     */
    private final String SQL_DOCUMENTS_IN_MODELS =
        "SELECT ol.doc_id FROM object_link ol WHERE ol.fk_model IN ? AND ol.source_id = ? ";
        
    /**
     * Document ids linked to any symbol in parameter 1, for the source in parameter 2.
     */
    private final String SQL_DOCUMENTS_IN_SYMBOLS =
        "SELECT ol.doc_id FROM object_link ol WHERE ol.fk_symbol IN ? AND ol.source_id = ? ";
        
    /**
     * Every document id of one source that the repository references, either through a model link
     * or through a symbol link. Parameters 1 and 3 are the repository id and 2 and 4 the source
     * id, one pair for each half of the union.
     */
    private final String SQL_USED_DOCUMENTS =
        "SELECT ol.doc_id FROM object_link ol, model m WHERE m.fk_repository = ? AND ol.source_id = ? " +
        "AND m.model_id = ol.fk_model " +
        "UNION " +
        "SELECT ol.doc_id FROM symbol s, object_link ol WHERE s.fk_repository = ? AND ol.source_id = ? " +
        "AND s.id = ol.fk_symbol";
    
    public DBQueryService(SessionContext ctx) {
        super(ctx);
    }

    // - - - - model queries - - - - - - - - - - - - - - - - - - - - - - - - - - -
    
    @SuppressWarnings("unchecked")
    public List<Long> filterModels(long snapshotID, List<Long> models, List<String> modelTypes, boolean onlyLockedRevisions,
        boolean includeInitialRevisions, String titlePattern, Long titleLanguageID, Date withChangesSince,
        List<String> approvers, Boolean includeNoApprovers, List<String> reviewers, Boolean includeNoReviewers,
        List<String> maintainers, Boolean includeNoMaintainers, List<Long> subscribers, Boolean includeNoSubscribers,
        List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy, List<String> workflowStates,
        Boolean withMissingTranslations, Collection<String> attributeFilters, Collection<Entry<String, String>> documents) {
        
        // The caller's list is copied, so batching consumes the copy rather than the argument. The
        // loop takes batches from removeFirstNElements with 500 as the batch size until it yields
        // an empty list, so no query is bound to more than 500 ids. Each batch runs the whole
        // filter chain on its own, and the survivors are appended in batch order; for example,
        // 1,200 ids are filtered as 500, 500 and 200.
        models = new ArrayList<Long>(models);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(models, 500)).size() > 0) {
            result.addAll(filterModelsImpl(idSubset, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguageID, withChangesSince, approvers, includeNoApprovers, reviewers, includeNoReviewers, maintainers,
                includeNoMaintainers, subscribers, includeNoSubscribers, creators, owners, groups, lastModifiedBy, workflowStates,
                withMissingTranslations, attributeFilters, documents));
        }
        
        return result;
    }
        
    /**
     * Chooses ids in priority order. With selectAll it returns every model id of the workspace,
     * after filterReadableModels. With selectSubset and non-null roots it returns the subset that
     * getSubset computes from the roots; otherwise it returns the roots themselves. A missing
     * workspace gives an empty list in the first two modes, and null roots without selectAll give
     * an empty list.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectModels(long workspaceID, boolean selectAll, boolean selectSubset, boolean owningSubset, List<Long> roots) {
        List<Long> result = new ArrayList<Long>();
        ModelService modelService = createService(DBModelService.class);
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        
        if (selectAll) {
            if (workspace != null) {
                result = modelService.getSnapshotModelIDs(workspaceID);
                // The list returned by getSnapshotModelIDs is handed to filterReadableModels and
                // then returned; no separate return value of that call is used.
                modelService.filterReadableModels(workspace.getRepository().getId(), result);
            }
        } else if (selectSubset && roots != null) {
            if (workspace != null) {
                long repositoryID = workspace.getRepository().getId();
                // The roots are put into a set before getSubset, so duplicate root ids collapse;
                // owningSubset is passed through unchanged.
                Set<Long> rootSet = new HashSet<Long>(roots);
                result.addAll(modelService.getSubset(repositoryID, workspaceID, rootSet, owningSubset));
            }
        } else if (roots != null) {
            // The caller's own list object is returned, not a copy, so later changes to the result
            // also show in the caller's list.
            result = roots;
        }
        
        return result;
    }

    /**
     * Resolves model UUIDs against the workspace's snapshot models, using one named query that
     * loads every (id, uuid) pair. The result follows the order of uuids, skips UUIDs with no
     * model, and repeats ids for repeated UUIDs. With selectSubset, the matched ids become a root
     * set for getSubset and the list is replaced by that subset.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectModelsByUUID(long workspaceID, boolean selectSubset, boolean owningSubset, List<String> uuids) {
        Map<String, Long> allModels = new HashMap<String, Long>();
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("QueryService.snapshotModels").setParameter(1, workspaceID).getResultList());
        
        while (rs.nextRow()) {
            long modelId = rs.nextLong();
            String uuid = rs.nextString();
            // If two rows carry the same UUID, the id read last wins.
            allModels.put(uuid, modelId);
        }

        List<Long> result = uuids.stream().filter(allModels::containsKey).map(allModels::get).collect(Collectors.toList());
        
        if (selectSubset) {
            ModelService modelService = createService(DBModelService.class);
            SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
            long repositoryID = workspace.getRepository().getId();
            Set<Long> rootSet = new HashSet<Long>(result);
            result.clear();
            result.addAll(modelService.getSubset(repositoryID, workspaceID, rootSet, owningSubset));
        }
        
        return result;
    }
    
    /**
     * Orders the given model ids by one column. LAST_MODIFIED and REVISION use a named query that
     * returns every model id of the snapshot's repository already in order. GROUP,
     * LAST_MODIFIED_BY, OWNER and TITLE read (id, text) rows and sort them in Java. Any other
     * column leaves the input list unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortModels(long snapshotID, List<Long> models, SortColumn column, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        
        if (column == SortColumn.LAST_MODIFIED) {
            List<Long> all = em.createNamedQuery("QueryService.sortModelsLastModified").setParameter("repositoryID", repositoryID).getResultList();
            // retainAll keeps the repository order and drops ids that are not in models. For
            // example, a query result of [7, 3, 9, 4] with models [4, 7] gives [7, 4]. Ids in
            // models that the query does not return are lost.
            all.retainAll(models);
            models = all;
        } else if (column == SortColumn.REVISION) {
            List<Long> all = em.createNamedQuery("QueryService.sortModelsRevision").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(models);
            models = all;
        } else {
            // Each row is (id, text), with the text read by nextStringNotNull; only rows whose id
            // occurs in models become entries.
            List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
            JPQLResultSet rs = null;
            
            switch (column) {
                case GROUP:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsGroup").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case LAST_MODIFIED_BY:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsLastModifiedBy").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case OWNER:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsOwner").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case TITLE:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsTitle").
                        setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                    break;
            }
            
            // rs stays null for columns the switch does not name, which is the case that returns
            // models unchanged.
            if (rs != null) {
                while (rs.nextRow()) {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    
                    if (models.contains(id)) {
                        entries.add(new Pair<Long, String>(id, value));
                    }
                }
                
                AlphaNumComparator comp = new AlphaNumComparator();
                // Collections.sort is stable, so entries whose texts compare equal under
                // AlphaNumComparator keep the order in which the query returned them.
                Collections.sort(entries, (o1, o2) -> comp.compare(o1.getSecond(), o2.getSecond()));

                // The result is rebuilt from the entries, so an input id with no row disappears
                // and an id with several rows appears once per row.
                models = new ArrayList<Long>();
                
                for (Pair<Long, String> entry : entries) {
                    models.add(entry.getFirst());
                }
            }
        }
        
        return models;
    }
    
    // - - - - symbol queries - - - - - - - - - - - - - - - - - - - - - - - - - -
    
    @SuppressWarnings("unchecked")
    public List<Long> filterSymbols(long snapshotID, List<Long> symbols, List<String> symbolTypes, boolean onlyLockedRevisions,
        boolean includeInitialRevisions, String titlePattern, Long titleLanguageID, Date withChangesSince,
        Boolean withMissingTranslations, Boolean withoutHomeModels, List<String> creators, List<String> owners,
        List<Long> groups, List<String> lastModifiedBy, Collection<String> attributeFilters, List<String> withAttributeDataTypes,
        List<String> withAttributeTypeUUIDs, Collection<Entry<String, String>> documents) {

        // Same batching as filterModels, except that snapshotID is passed on: filterSymbolsImpl
        // needs it to find the repository and for the home-model criterion.
        symbols = new ArrayList<Long>(symbols);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(symbols, 500)).size() > 0) {
            result.addAll(filterSymbolsImpl(snapshotID, idSubset, symbolTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguageID, withChangesSince, withMissingTranslations, withoutHomeModels, creators, owners, groups, lastModifiedBy,
                attributeFilters, withAttributeDataTypes, withAttributeTypeUUIDs, documents));
        }
        
        return result;
    }
    
    /**
     * Picks, for each symbol UUID, the id with the highest revision among the rows of the
     * locked-revision named query. With includeInitialRevisions the locked-or-initial query is
     * used instead. The workspace id is bound to both positional parameters.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectSymbolsInLockedModels(long workspaceId, boolean includeInitialRevisions) {
        String queryName = includeInitialRevisions ?
            "QueryService.symbolsInLockedOrInitialRevisions" : "QueryService.symbolsInLockedRevisions";
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery(queryName).setParameter(1, workspaceId).setParameter(2, workspaceId).getResultList());
        Map<String, Long> selectedIds = new HashMap<String, Long>();
        Map<String, Integer> selectedRevisions = new HashMap<String, Integer>();
        List<Long> result = new ArrayList<Long>();
        
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String uuid = rs.nextString();
            int revision = rs.nextInteger();
            Long selectedId = selectedIds.get(uuid);
            
            // A UUID seen for the first time, or with a revision above the one kept so far,
            // replaces its earlier id in result, and the new id goes to the end. For example, rows
            // (10,u,1), (12,u,3), (11,u,2) keep 10, then replace it with 12, then ignore 11
            // because 2 < 3, leaving [12]. On equal revisions the first row stays; on a first
            // sighting, remove(null) changes nothing.
            if (selectedId == null || revision > selectedRevisions.get(uuid)) {
                result.remove(selectedId);
                result.add(id);
                selectedIds.put(uuid, id);
                selectedRevisions.put(uuid, revision);
            }
        }
        
        return result;
    }
    
    /**
     * selectAll returns every symbol id of the snapshot, and takes precedence when both flags are
     * set. selectUnused asks DBSymbolService for the repository's unused symbol ids, sorted in one
     * repository language. With neither flag the result is an empty list.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectSymbols(long workspaceID, boolean selectAll, boolean selectUnused) {
        List<Long> result = new ArrayList<Long>();
        SymbolService symbolService = createService(DBSymbolService.class);
        
        if (selectAll) {
            result = symbolService.getSnapshotSymbolIDs(workspaceID);
        } else if (selectUnused) {
            SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
            long repositoryID = workspace.getRepository().getId();
            // The language used is whatever the repository's language collection yields first; if
            // the repository has no languages, next() throws NoSuchElementException.
            long languageID = workspace.getRepository().getLanguages().iterator().next().getId();
            result = symbolService.getUnusedSortedSymbolIDs(repositoryID, workspaceID, languageID);
        }

        return result;
    }

    /**
     * Same UUID resolution as selectModelsByUUID, but for snapshot symbols and without subset
     * expansion: the output follows the order of uuids and drops UUIDs with no symbol.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectSymbolsByUUID(long workspaceID, List<String> uuids) {
        Map<String, Long> allSymbols = new HashMap<String, Long>();
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("QueryService.snapshotSymbols").setParameter(1, workspaceID).getResultList());
        
        while (rs.nextRow()) {
            long symbolId = rs.nextLong();
            String uuid = rs.nextString();
            allSymbols.put(uuid, symbolId);
        }

        return uuids.stream().filter(allSymbols::containsKey).map(allSymbols::get).collect(Collectors.toList());
    }
    
    /**
     * Returns the ids of symbols in the given models, one named query per batch of 500 model ids.
     * With inLockedModels, the model ids are first run through filterAndReplaceOpenModelRevisions,
     * honouring includeInitialModelRevisions. Batch results are concatenated, so a symbol found in
     * two batches can appear twice.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectSymbolsByModelIDs(long workspaceID, List<Long> modelIDs,
        boolean inLockedModels, boolean includeInitialModelRevisions) {

        List<Long> result = new ArrayList<Long>();

        if (inLockedModels) {
            modelIDs = filterAndReplaceOpenModelRevisions(modelIDs, includeInitialModelRevisions);
        }
        
        List<Long> idSubset;

        while ((idSubset = removeFirstNElements(modelIDs, 500)).size() > 0) {
            result.addAll(em.createNamedQuery("QueryService.symbolIdsByModelIDs").setParameter("modelIDs", idSubset).getResultList());
        }

        return result;
    }

    /**
     * Looks up symbols by model UUID within one workspace, in batches of 500. A HashSet merges the
     * batch results, so repeated symbols vanish and the returned order is not defined.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectSymbolsByModels(long workspaceID, List<String> models) {
        Set<Long> result = new HashSet<Long>();
        List<String> idSubset;
        
        while ((idSubset = removeFirstNElements(models, 500)).size() > 0) {
            result.addAll(em.createNamedQuery("QueryService.symbolsByModels").
                setParameter("workspaceID", workspaceID).setParameter("uuidList", idSubset).getResultList());
        }
        
        return new ArrayList<Long>(result);
    }

    /**
     * Unlike sortModels, this method throws IllegalArgumentException when the snapshot id is
     * unknown. The known columns only filter a named query's ordered id list down to the given
     * symbols, with no comparison done in Java, so the order is the one the named query produces.
     * Columns the switch does not name return the input unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortSymbols(long snapshotID, List<Long> symbols, SortColumn column, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        
        if (snapshot == null) {
            throw new IllegalArgumentException("no snapshot found with id " + snapshotID);
        }
        
        long repositoryID = snapshot.getRepository().getId();
        
        // Same retainAll pattern as in sortModels: the repository-wide order is kept, and ids the
        // query does not return are dropped.
        if (column == SortColumn.LAST_MODIFIED) {
            List<Long> all = em.createNamedQuery("QueryService.sortSymbolsLastModified").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(symbols);
            symbols = all;
        } else if (column == SortColumn.REVISION) {
            List<Long> all = em.createNamedQuery("QueryService.sortSymbolsRevision").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(symbols);
            symbols = all;
        } else {
            JPQLResultSet rs = null;
            
            switch (column) {
                case GROUP:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsGroup").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case LAST_MODIFIED_BY:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsLastModifiedBy").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case OWNER:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsOwner").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case TITLE:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsTitle").setParameter("repositoryID", repositoryID).
                        setParameter("languageID", sortLanguage).getResultList());
                    break;
            }
            
            // Only the first column of each row is read. Ids are kept in row order when they occur
            // in the input, looked up through a set, and a symbol id that comes back in several
            // rows is repeated in the result.
            if (rs != null) {
                List<Long> result = new ArrayList<Long>();
                Set<Long> includedSymbols = new HashSet<Long>(symbols);
                
                while (rs.nextRow()) {
                    long id = rs.nextLong();
                    
                    if (includedSymbols.contains(id)) {
                        result.add(id);
                    }
                }
                
                symbols = result;
            }
        }
        
        return symbols;
    }
    
    /**
     * Groups the given symbols by the workspace models that contain them, returning a map from
     * model id to symbol ids. One named query yields every (symbol, model) pair in the workspace,
     * and rows for symbols outside the input are skipped. Only the "MODEL" context fills the map;
     * any other context ends with an empty map. Models removed by filterReadable are dropped
     * before returning.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<Long>> loadSymbolContext(long workspaceID, List<Long> symbols, String context) {
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        
        // The method returns before looking up the workspace, so an empty input needs no valid
        // workspace id.
        if (symbols.isEmpty()) {
            return result;
        }
        
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        
        if ("MODEL".equals(context)) {
            Set<Long> includedSymbols = new HashSet<Long>(symbols);
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.symbolsModelContext").setParameter(1, workspaceID).getResultList());
            
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                long modelID = rs.nextLong();
                
                if (includedSymbols.contains(symbolID)) {
                    // computeIfAbsent creates a model's set the first time that model appears, and
                    // the set absorbs repeated (symbol, model) pairs.
                    result.computeIfAbsent(modelID, id -> new HashSet<Long>()).add(symbolID);
                }
            }
        }
        
        return filterReadableModelContext(workspace.getRepository().getId(), result);
    }

    /**
     * Locked-revision version of loadSymbolContext. For each batch of 500, symbol ids are turned
     * into UUIDs, and the native SQL matches those UUIDs against vertices in the locked model set
     * (and in initial revisions, when requested). Each UUID is then mapped back to its input id
     * before the rows are grouped by model.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<Long>> loadSymbolContextLockedModels(long workspaceID, List<Long> symbols, String context,
        boolean includeInitialModelRevisions) {
        
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        
        if (symbols.isEmpty()) {
            return result;
        }
        
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        symbols = new ArrayList<Long>(symbols);
        
        if ("MODEL".equals(context)) {
            List<Long> idSubset;
            
            while ((idSubset = removeFirstNElements(symbols, 500)).size() > 0) {
                // This map goes from UUID to id for the current batch. If two ids in the batch
                // share a UUID, the id read last keeps the mapping, so the other id never appears
                // in the result.
                Map<String, Long> toResultIDs = new HashMap<String, Long>();
                JPQLResultSet rs = new JPQLResultSet(
                    em.createNamedQuery("QueryService.symbolUUIDs").setParameter("ids", idSubset).getResultList());
                
                while (rs.nextRow()) {
                    long symbolID = rs.nextLong();
                    String symbolUUID = rs.nextString();
                    toResultIDs.put(symbolUUID, symbolID);
                }
                
                String sql = includeInitialModelRevisions ?
                    SQL_SYMBOL_CONTEXT_LOCKED_AND_INITIAL_REVISIONS : SQL_SYMBOL_CONTEXT_LOCKED_REVISIONS;
                // The bindings follow the SQL: parameter 1 is the batch's UUID set, and parameters
                // 2 and 3 are the workspace id for both branches of the union.
                rs = new NativeQuery.Strings(em, sql).
                    setListParam(1, toResultIDs.keySet()).setParam(2, workspaceID).setParam(3, workspaceID).getResultSet();
                
                while (rs.nextRow()) {
                    Long symbolID = toResultIDs.get(rs.nextString());
                    long modelID = rs.nextLong();
                    
                    // Rows whose UUID is not in the map are skipped.
                    if (symbolID != null) {
                        result.computeIfAbsent(modelID, id -> new HashSet<Long>()).add(symbolID);
                    }
                }
            }
        }
        
        return filterReadableModelContext(workspace.getRepository().getId(), result);
    }
    
    // - - - - document queries - - - - - - - - - - - - - - - - - - - - - - - - -

    @SuppressWarnings("unchecked")
    public List<Long> filterDocuments(long repositoryID, List<Long> documents, List<Long> documentTypes, Boolean includeNoDocumentTypes,
        String titlePattern, Long titleLanguageID, Date withChangesSince, Boolean withMissingTranslations, List<String> creators,
        List<String> owners, List<Long> groups, List<String> lastModifiedBy, List<String> rootKeys, Boolean includeNoRoots) {

        // Same batching as filterModels; each batch runs through filterDocumentsImpl.
        documents = new ArrayList<Long>(documents);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(documents, 500)).size() > 0) {
            result.addAll(filterDocumentsImpl(idSubset, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguageID,
                withChangesSince, withMissingTranslations, creators, owners, groups, lastModifiedBy, rootKeys, includeNoRoots));
        }

        return result;
    }

    /**
     * selectAll asks DBDocumentService for every document id of the repository, passing null as
     * the second argument. selectUnused runs the unusedDocuments named query. With neither flag
     * the result is an empty list.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectDocuments(long repositoryID, boolean selectAll, boolean selectUnused) {
        if (selectAll) {
            DocumentService documentService = createService(DBDocumentService.class);
            return documentService.getDocumentIDs(repositoryID, null);
        } else if (selectUnused) {
            return em.createNamedQuery("QueryService.unusedDocuments").setParameter("repositoryID", repositoryID).getResultList();
        } else {
            return new ArrayList<Long>();
        }
    }

    /**
     * Resolves document UUIDs within one repository in batches of 500, appending each batch's ids
     * in query order.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectDocumentsByUUID(long repositoryID, List<String> uuids) {
        List<Long> result = new ArrayList<Long>();
        List<String> idSubset;
        
        while ((idSubset = removeFirstNElements(uuids, 500)).size() > 0) {
            result.addAll(em.createNamedQuery("QueryService.documentsByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", idSubset).getResultList());
        }

        return result;
    }
    
    /**
     * LAST_MODIFIED keeps the order of the repository-wide named query, cut down to the given ids.
     * GROUP, LAST_MODIFIED_BY and OWNER rows are sorted in Java with AlphaNumComparator. TITLE
     * rows keep the order the named query returned, with only the membership filter applied. Any
     * other column, REVISION included, leaves the input unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortDocuments(long snapshotID, List<Long> documents, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();

        if (sortColumn == SortColumn.LAST_MODIFIED) {
            List<Long> all = em.createNamedQuery("QueryService.sortDocumentsLastModified").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(documents);
            documents = all;
        } else {
            List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
            JPQLResultSet rs = null;
            
            switch (sortColumn) {
                case GROUP:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsGroup").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case LAST_MODIFIED_BY:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsLastModifiedBy").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case OWNER:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsOwner").setParameter("repositoryID", repositoryID).getResultList());
                    break;
                case TITLE:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsTitle").
                        setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                    break;
            }
            
            if (rs != null) {
                while (rs.nextRow()) {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    
                    if (documents.contains(id)) {
                        entries.add(new Pair<Long, String>(id, value));
                    }
                }

                // TITLE is left out of the Java sort, so the title order comes entirely from
                // sortDocumentsTitle, while the other text columns are ordered here.
                if (!sortColumn.equals(SortColumn.TITLE)) {
                    AlphaNumComparator comp = new AlphaNumComparator();
                    Collections.sort(entries, (o1, o2) -> comp.compare(o1.getSecond(), o2.getSecond()));
                }

                documents = new ArrayList<Long>();
                
                for (Pair<Long, String> entry : entries) {
                    documents.add(entry.getFirst());
                }
            }
        }
        
        return documents;
    }
    
    /**
     * Groups documents by the workspace models they relate to. For each batch of 500, the rows of
     * documentsModelContext1 and documentsModelContext2 are merged into one map from model id to
     * document ids. Only the "MODEL" context fills the map, and the result then goes through
     * filterReadableModelContext.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<Long>> loadDocumentContext(long workspaceID, List<Long> documents, String context) {
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        
        if (documents.isEmpty()) {
            return result;
        }
        
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        
        if ("MODEL".equals(context)) {
            documents = new ArrayList<Long>(documents);
            List<Long> idSubset;
            
            while ((idSubset = removeFirstNElements(documents, 500)).size() > 0) {
                // The named queries take document ids as strings, so each batch is converted with
                // Long.toString and each returned id is parsed back with Long.parseLong; a
                // non-numeric id in a row throws NumberFormatException.
                List<String> docIds = idSubset.stream().map(id -> Long.toString(id)).collect(Collectors.toList());
                JPQLResultSet rs = new JPQLResultSet(
                    em.createNamedQuery("QueryService.documentsModelContext1").setParameter("workspaceID", workspaceID).
                    setParameter("documents", docIds).getResultList());
                
                while (rs.nextRow()) {
                    long documentID = Long.parseLong(rs.nextString());
                    long modelID = rs.nextLong();
                    result.computeIfAbsent(modelID, id -> new HashSet<Long>()).add(documentID);
                }
                
                // The second query's rows go into the same map, so a document that both queries
                // find for the same model appears once in that model's set.
                rs = new JPQLResultSet(
                    em.createNamedQuery("QueryService.documentsModelContext2").setParameter("workspaceID", workspaceID).
                    setParameter("documents", docIds).getResultList());
                
                while (rs.nextRow()) {
                    long documentID = Long.parseLong(rs.nextString());
                    long modelID = rs.nextLong();
                    result.computeIfAbsent(modelID, id -> new HashSet<Long>()).add(documentID);
                }
            }
        }
        
        return filterReadableModelContext(workspace.getRepository().getId(), result);
    }

    /**
     * Locked-revision version of loadDocumentContext. Each batch of document ids is turned into
     * UUIDs, and then the two native queries run with the source fixed to "mt.documents": first
     * links through symbols, then direct model links. Their rows are mapped back from UUID to id
     * and merged by model.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<Long>> loadDocumentContextLockedModels(long workspaceID, List<Long> documents, String context,
        boolean includeInitialModelRevisions) {
        
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        
        if (documents.isEmpty()) {
            return result;
        }
        
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        documents = new ArrayList<Long>(documents);
        
        if ("MODEL".equals(context)) {
            List<Long> idSubset;
            
            while ((idSubset = removeFirstNElements(documents, 500)).size() > 0) {
                // Map from UUID to id for this batch; when two ids share a UUID, the id read last
                // keeps the entry.
                Map<String, Long> uuidToId = new HashMap<String, Long>();
                JPQLResultSet rs = new JPQLResultSet(
                    em.createNamedQuery("QueryService.documentUUIDs").
                    setParameter("ids", idSubset).getResultList());
                
                while (rs.nextRow()) {
                    long documentId = rs.nextLong();
                    String documentUUID = rs.nextString();
                    uuidToId.put(documentUUID, documentId);
                }

                String sql = includeInitialModelRevisions ?
                    SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_1 : SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1;
                // The parameter order follows the SQL: 1 is the source id, 2 the UUID set, and 3
                // and 4 the workspace id.
                rs = new NativeQuery.Strings(em, sql).setParam(1, "mt.documents").setListParam(2, uuidToId.keySet()).
                    setParam(3, workspaceID).setParam(4, workspaceID).getResultSet();
                
                while (rs.nextRow()) {
                    Long documentId = uuidToId.get(rs.nextString());
                    long modelID = rs.nextLong();
                    
                    if (documentId != null) {
                        result.computeIfAbsent(modelID, id -> new HashSet<Long>()).add(documentId);
                    }
                }

                // The direct-link query reuses the same bindings, and its rows add to the same
                // map.
                sql = includeInitialModelRevisions ?
                    SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_2 : SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2;
                rs = new NativeQuery.Strings(em, sql).setParam(1, "mt.documents").setListParam(2, uuidToId.keySet()).
                    setParam(3, workspaceID).setParam(4, workspaceID).getResultSet();
                
                while (rs.nextRow()) {
                    Long documentId = uuidToId.get(rs.nextString());
                    long modelID = rs.nextLong();
                    
                    if (documentId != null) {
                        result.computeIfAbsent(modelID, id -> new HashSet<Long>()).add(documentId);
                    }
                }
            }
        }
        
        return filterReadableModelContext(workspace.getRepository().getId(), result);
    }
    
    /**
     * Groups the external document ids of one source either by model ("MODEL", merging two named
     * queries) or by symbol ("SYMBOL", one query); any other context leaves the map empty. Rows
     * are fetched for the whole workspace, and rows whose document id is not in documentIds are
     * skipped. The map then goes through filterReadableModelContext2.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<String>> loadDocumentSourceContext(long workspaceID, String sourceId, List<String> documentIds,
        String context) {

        Map<Long, Set<String>> result = new HashMap<Long, Set<String>>();
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        
        if ("MODEL".equals(context)) {
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.documentSourceModelContext1").setParameter("source", sourceId).
                setParameter("workspaceID", workspaceID).getResultList());
            
            while (rs.nextRow()) {
                String documentID = rs.nextString();
                long modelID = rs.nextLong();
                
                if (documentIds.contains(documentID)) {
                    result.computeIfAbsent(modelID, id -> new HashSet<String>()).add(documentID);
                }
            }
           
            rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.documentSourceModelContext2").setParameter("source", sourceId).
                setParameter("workspaceID", workspaceID).getResultList());
            
            while (rs.nextRow()) {
                String documentID = rs.nextString();
                long modelID = rs.nextLong();
                
                if (documentIds.contains(documentID)) {
                    result.computeIfAbsent(modelID, id -> new HashSet<String>()).add(documentID);
                }
            }
        } else if ("SYMBOL".equals(context)) {
            // In the SYMBOL context the map keys are symbol ids taken from the second column, not
            // model ids.
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.documentSourceSymbolContext").setParameter("source", sourceId).
                setParameter("workspaceID", workspaceID).getResultList());
            
            while (rs.nextRow()) {
                String documentID = rs.nextString();
                long symbolID = rs.nextLong();
                
                if (documentIds.contains(documentID)) {
                    result.computeIfAbsent(symbolID, id -> new HashSet<String>()).add(documentID);
                }
            }
        }
        
        return filterReadableModelContext2(workspace.getRepository().getId(), result);
    }

    /**
     * Locked-revision version for external document ids. Because the ids are already strings, no
     * UUID lookup is needed: they are bound directly, in batches of 500, to both native queries,
     * and the rows are grouped by model id.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<String>> loadDocumentSourceContextLockedModels(long workspaceID, String sourceId,
        List<String> documentIds, String context, boolean includeInitialModelRevisions) {

        Map<Long, Set<String>> result = new HashMap<Long, Set<String>>();
        
        if (documentIds.isEmpty()) {
            return result;
        }
        
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        documentIds = new ArrayList<String>(documentIds);
        
        if ("MODEL".equals(context)) {
            List<String> idSubset;
            
            while ((idSubset = removeFirstNElements(documentIds, 500)).size() > 0) {
                String sql = includeInitialModelRevisions ?
                    SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_1 : SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1;
                JPQLResultSet rs = new NativeQuery.Strings(em, sql).setParam(1, sourceId).setListParam(2, idSubset).
                    setParam(3, workspaceID).setParam(4, workspaceID).getResultSet();
                
                while (rs.nextRow()) {
                    String documentId = rs.nextString();
                    long modelID = rs.nextLong();
                    
                    // Rows with a null doc_id are skipped.
                    if (documentId != null) {
                        result.computeIfAbsent(modelID, id -> new HashSet<String>()).add(documentId);
                    }
                }

                // The direct-link variant is chosen by the same includeInitialModelRevisions flag
                // as the symbol-link query above, so both cover the same model set.
                sql = includeInitialModelRevisions ?
                    SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_2 : SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2;
                rs = new NativeQuery.Strings(em, sql).setParam(1, sourceId).setListParam(2, idSubset).
                    setParam(3, workspaceID).setParam(4, workspaceID).getResultSet();
                
                while (rs.nextRow()) {
                    String documentId = rs.nextString();
                    long modelID = rs.nextLong();
                    
                    if (documentId != null) {
                        result.computeIfAbsent(modelID, id -> new HashSet<String>()).add(documentId);
                    }
                }
            }
        }
        
        return filterReadableModelContext2(workspace.getRepository().getId(), result);
    }

    /**
     * Runs SQL_USED_DOCUMENTS with the repository id and source id bound once for each half of the
     * union, and collects the document ids as strings into a set.
     */
    public Set<String> findUsedDocuments(long repositoryID, String sourceId) {
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_USED_DOCUMENTS).
            setParam(1, repositoryID).setParam(2, sourceId).setParam(3, repositoryID).setParam(4, sourceId).getResultSet();
        Set<String> documentIds = new HashSet<String>();
        
        while (rs.nextRow()) {
            documentIds.add(rs.nextString());
        }
        
        return documentIds;
    }
    
    /**
     * Binds the model collection three times and the source id twice, matching the positions in
     * SQL_DOCUMENTS_IN_MODELS_AND_SYMBOLS, and collects the ids into a set. The whole collection
     * goes into each IN list, with no batching.
     */
    public Set<String> findDocumentsByModelsAndSymbols(String sourceId, Collection<Long> models) {
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENTS_IN_MODELS_AND_SYMBOLS).
            setListParam(1, models).setParam(2, sourceId).setListParam(3, models).setParam(4, sourceId).setListParam(5, models).
            getResultSet();
        Set<String> documentIds = new HashSet<String>();
        
        while (rs.nextRow()) {
            documentIds.add(rs.nextString());
        }
        
        return documentIds;
    }
    
    /**
     * Direct model links only: the model ids go to parameter 1 and the source id to parameter 2.
     */
    public Set<String> findDocumentsByModels(String sourceId, Collection<Long> models) {
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENTS_IN_MODELS).
            setListParam(1, models).setParam(2, sourceId).getResultSet();
        Set<String> documentIds = new HashSet<String>();
        
        while (rs.nextRow()) {
            documentIds.add(rs.nextString());
        }
        
        return documentIds;
    }
    
    /**
     * Symbol links only: the symbol ids go to parameter 1 and the source id to parameter 2.
     */
    public Set<String> findDocumentsBySymbols(String sourceId, Collection<Long> symbols) {
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENTS_IN_SYMBOLS).
            setListParam(1, symbols).setParam(2, sourceId).getResultSet();
        Set<String> documentIds = new HashSet<String>();
        
        while (rs.nextRow()) {
            documentIds.add(rs.nextString());
        }
        
        return documentIds;
    }
    
    /**
     * Maps document ids to UUIDs through one named query, then reads the map in the order of ids.
     */
    public List<String> findDocumentUUIDs(long repositoryID, List<Long> ids) {
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("QueryService.documentUUIDs").setParameter("ids", ids).getResultList());
        Map<Long, String> map = new HashMap<Long, String>();
        
        while (rs.nextRow()) {
            map.put(rs.nextLong(), rs.nextString());
        }
        
        // An id with no row yields null at its position, and a repeated id repeats its UUID.
        return ids.stream().map(map::get).collect(Collectors.toList());
    }
    
    // - - - - other form elements queries - - - - - - - - - - - - - - - - - - - -
    
    @SuppressWarnings("unchecked")
    public List<Long> selectColorSchemes() {
        // Returns the color scheme ids found by the colorSchemes named query; no repository
        // parameter is bound.
        return em.createNamedQuery("QueryService.colorSchemes").getResultList();
    }
    
    /**
     * An empty title list returns a new empty list without running the query.
     */
    public List<Long> selectColorSchemesByTitles(List<String> titles) {
        if (titles.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.colorSchemesByTitle").setParameter("titles", titles).getResultList();
            return result;
        }
    }

    /**
     * Same batching scheme; only titlePattern drives filterColorSchemesImpl.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterColorSchemes(long repositoryID, List<Long> colorSchemes, String titlePattern, Long titleLanguageID) {
        colorSchemes = new ArrayList<Long>(colorSchemes);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(colorSchemes, 500)).size() > 0) {
            result.addAll(filterColorSchemesImpl(idSubset, titlePattern, titleLanguageID));
        }
        
        return result;
    }

    /**
     * Returns the publish profile ids of one repository from a single named query.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectPublishProfiles(long repositoryID) {
        return em.createNamedQuery("QueryService.publishProfiles").setParameter("repositoryID", repositoryID).getResultList();
    }

    /**
     * An empty title list returns at once without querying; otherwise all titles are bound in one
     * call.
     */
    public List<Long> selectPublishProfilesByTitles(long repositoryID, List<String> titles) {
        if (titles.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.publishProfilesByTitle").
                setParameter("repositoryID", repositoryID).setParameter("titles", titles).getResultList();
            return result;
        }
    }

    /**
     * Batches of 500 go through filterPublishProfilesImpl, which filters by title only.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterPublishProfiles(long repositoryID, List<Long> publishProfiles, String titlePattern, Long titleLanguageID) {
        publishProfiles = new ArrayList<Long>(publishProfiles);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(publishProfiles, 500)).size() > 0) {
            result.addAll(filterPublishProfilesImpl(idSubset, titlePattern, titleLanguageID));
        }
        
        return result;
    }

    /**
     * selectAll returns every description type of the repository and takes precedence over
     * selectUnused. selectUnused returns the unused description types. With neither flag the
     * result is an empty list.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectDescriptionTypes(long repositoryID, boolean selectAll, boolean selectUnused) {
        if (selectAll) {
            return em.createNamedQuery("QueryService.descriptionTypesByRepository").setParameter("repositoryID", repositoryID).getResultList();
        } else if (selectUnused) {
            return em.createNamedQuery("QueryService.unusedDescriptionTypes").setParameter("repositoryID", repositoryID).getResultList();
        } else {
            return new ArrayList<Long>();
        }
    }

    /**
     * An empty UUID list returns at once; otherwise all UUIDs are bound in one call, without
     * batching.
     */
    public List<Long> selectDescriptionTypesByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.descriptionTypesByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", uuids).getResultList();
            return result;
        }
    }
    
    /**
     * Batches of 500 go through filterDescriptionTypesImpl.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterDescriptionTypes(long repositoryID, List<Long> descriptionTypes, String titlePattern,
        Long titleLanguageID, Date withChangesSince, Boolean withMissingTranslations) {
        
        descriptionTypes = new ArrayList<Long>(descriptionTypes);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(descriptionTypes, 500)).size() > 0) {
            result.addAll(filterDescriptionTypesImpl(idSubset, titlePattern, titleLanguageID, withChangesSince, withMissingTranslations));
        }
        
        return result;
    }

    /**
     * Sorts only by TITLE. Rows of (id, title) in sortLanguage are filtered down to the given ids
     * and ordered with AlphaNumComparator; input ids missing from the rows are dropped. Any other
     * column returns the input unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortDescriptionTypes(long snapshotID, List<Long> descriptionTypes, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
        JPQLResultSet rs = null;
        
        switch (sortColumn) {
            case TITLE:
                rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDescriptionTypesTitle").
                    setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                break;
        }
        
        if (rs != null) {
            while (rs.nextRow()) {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                
                if (descriptionTypes.contains(id)) {
                    entries.add(new Pair<Long, String>(id, value));
                }
            }
            
            AlphaNumComparator comp = new AlphaNumComparator();
            Collections.sort(entries, (o1, o2) -> comp.compare(o1.getSecond(), o2.getSecond()));
            descriptionTypes = new ArrayList<Long>();
            
            for (Pair<Long, String> entry : entries) {
                descriptionTypes.add(entry.getFirst());
            }
        }

        return descriptionTypes;
    }

    /**
     * selectAll returns every document type of the repository and takes precedence over
     * selectUnused; selectUnused returns the unused ones; with neither flag the result is an empty
     * list.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectDocumentTypes(long repositoryID, boolean selectAll, boolean selectUnused) {
        if (selectAll) {
            return em.createNamedQuery("QueryService.documentTypesByRepository").
                setParameter("repositoryID", repositoryID).getResultList();
        } else if (selectUnused) {
            return em.createNamedQuery("QueryService.unusedDocumentTypes").
                setParameter("repositoryID", repositoryID).getResultList();
        } else {
            return new ArrayList<Long>();
        }
    }

    /**
     * An empty UUID list returns at once; otherwise all UUIDs are bound in one call.
     */
    public List<Long> selectDocumentTypesByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.documentTypesByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", uuids).getResultList();
            return result;
        }
    }
    
    /**
     * Batches of 500 go through filterDocumentTypesImpl.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterDocumentTypes(long repositoryID, List<Long> documentTypes, String titlePattern,
        Long titleLanguageID, Date withChangesSince, Boolean withMissingTranslations) {
        
        documentTypes = new ArrayList<Long>(documentTypes);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(documentTypes, 500)).size() > 0) {
            result.addAll(filterDocumentTypesImpl(idSubset, titlePattern, titleLanguageID, withChangesSince, withMissingTranslations));
        }
        
        return result;
    }

    /**
     * LAST_MODIFIED keeps the order of the repository-wide query cut down to the given ids. TITLE
     * rows are sorted with AlphaNumComparator. Any other column leaves the input unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortDocumentTypes(long snapshotID, List<Long> documentTypes, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        
        if (sortColumn == SortColumn.LAST_MODIFIED) {
            List<Long> all = em.createNamedQuery("QueryService.sortDocumentTypesLastModified").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(documentTypes);
            documentTypes = all;
        } else {
            List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
            JPQLResultSet rs = null;
            
            switch (sortColumn) {
                case TITLE:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentTypesTitle").
                        setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                    break;
            }
            
            if (rs != null) {
                while (rs.nextRow()) {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    
                    if (documentTypes.contains(id)) {
                        entries.add(new Pair<Long, String>(id, value));
                    }
                }
                
                AlphaNumComparator comp = new AlphaNumComparator();
                Collections.sort(entries, (o1, o2) -> comp.compare(o1.getSecond(), o2.getSecond()));
                documentTypes = new ArrayList<Long>();
                
                for (Pair<Long, String> entry : entries) {
                    documentTypes.add(entry.getFirst());
                }
            }
        }
        
        return documentTypes;
    }
    
    /**
     * selectAll returns every layer type of the repository, selectUnused the unused ones, and with
     * neither flag the result is an empty list; selectAll is checked first.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectLayerTypes(long repositoryID, boolean selectAll, boolean selectUnused) {
        if (selectAll) {
            return em.createNamedQuery("QueryService.layerTypesByRepository").
                setParameter("repositoryID", repositoryID).getResultList();
        } else if (selectUnused) {
            return em.createNamedQuery("QueryService.unusedLayerTypes").
                setParameter("repositoryID", repositoryID).getResultList();
        } else {
            return new ArrayList<Long>();
        }
    }

    /**
     * An empty UUID list returns at once; otherwise all UUIDs are bound in one call.
     */
    public List<Long> selectLayerTypesByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.layerTypesByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", uuids).getResultList();
            return result;
        }
    }
    
    /**
     * Batches of 500 go through filterLayerTypesImpl.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterLayerTypes(long repositoryID, List<Long> layerTypes, String titlePattern,
        Long titleLanguageID, Boolean withMissingTranslations) {
        
        layerTypes = new ArrayList<Long>(layerTypes);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(layerTypes, 500)).size() > 0) {
            result.addAll(filterLayerTypesImpl(idSubset, titlePattern, titleLanguageID, withMissingTranslations));
        }
        
        return result;
    }

    /**
     * Sorts only by TITLE, using AlphaNumComparator on titles in sortLanguage; other columns
     * return the input unchanged, and ids without a title row are dropped.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortLayerTypes(long snapshotID, List<Long> layerTypes, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
        JPQLResultSet rs = null;
        
        switch (sortColumn) {
            case TITLE:
                rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortLayerTypesTitle").
                    setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                break;
        }
        
        if (rs != null) {
            while (rs.nextRow()) {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                
                if (layerTypes.contains(id)) {
                    entries.add(new Pair<Long, String>(id, value));
                }
            }
            
            AlphaNumComparator comp = new AlphaNumComparator();
            Collections.sort(entries, (o1, o2) -> comp.compare(o1.getSecond(), o2.getSecond()));
            layerTypes = new ArrayList<Long>();
            
            for (Pair<Long, String> entry : entries) {
                layerTypes.add(entry.getFirst());
            }
        }

        return layerTypes;
    }

    /**
     * Returns every list id of the repository from one named query.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectLists(long repositoryID) {
        List<Long> result = em.createNamedQuery("QueryService.listsByRepository").setParameter("repositoryID", repositoryID).getResultList();
        return result;
    }

    /**
     * An empty UUID list returns at once; otherwise all UUIDs are bound in one call.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectListsByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            List<Long> result = em.createNamedQuery("QueryService.listsByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", uuids).getResultList();
            return result;
        }
    }
    
    /**
     * Batches of 500 go through filterListsImpl.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterLists(long repositoryID, List<Long> lists, String titlePattern,
        Long titleLanguageID, Date withChangesSince) {

        lists = new ArrayList<Long>(lists);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(lists, 500)).size() > 0) {
            result.addAll(filterListsImpl(idSubset, titlePattern, titleLanguageID, withChangesSince));
        }

        return result;
    }

    /**
     * LAST_MODIFIED keeps the repository-wide query order; TITLE rows are sorted with
     * AlphaNumComparator; any other column returns the input unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortLists(long snapshotID, List<Long> lists, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        
        if (sortColumn == SortColumn.LAST_MODIFIED) {
            List<Long> all = em.createNamedQuery("QueryService.sortListsLastModified").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(lists);
            lists = all;
        } else {
            List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
            JPQLResultSet rs = null;
            
            switch (sortColumn) {
                case TITLE:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortListsTitle").
                        setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                    break;
            }
            
            if (rs != null) {
                while (rs.nextRow()) {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    
                    if (lists.contains(id)) {
                        entries.add(new Pair<Long, String>(id, value));
                    }
                }
                
                AlphaNumComparator comp = new AlphaNumComparator();
                Collections.sort(entries, (o1, o2) -> comp.compare(o1.getSecond(), o2.getSecond()));
                lists = new ArrayList<Long>();
                
                for (Pair<Long, String> entry : entries) {
                    lists.add(entry.getFirst());
                }
            }
        }
        
        return lists;
    }

    /**
     * Concatenates the email, user and group subscriber ids and sorts them in ascending numeric
     * order. The lists are not deduplicated, so an id returned by two queries appears twice.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectSubscribers() {
        List<Long> result = new ArrayList<Long>();
        result.addAll(em.createNamedQuery("QueryService.emailSubscribers").getResultList());
        result.addAll(em.createNamedQuery("QueryService.userSubscribers").getResultList());
        result.addAll(em.createNamedQuery("QueryService.groupSubscribers").getResultList());
        result.sort(Long::compareTo);
        return result;
    }
    
    /**
     * Batches of 500 go through filterSubscribersImpl, and each batch is filtered independently.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterSubscribers(List<Long> subscriberIds, String pattern, Collection<String> types, Collection<Long> groups) {
        subscriberIds = new ArrayList<Long>(subscriberIds);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(subscriberIds, 500)).size() > 0) {
            result.addAll(filterSubscribersImpl(idSubset, pattern, types, groups));
        }

        return result;
    }

    /**
     * Only TITLE, EMAIL and TITLE_OR_EMAIL sort; any other column returns the input as it is.
     * Subscribers are read from three named queries into a map from id to (email, title), keeping
     * only the requested ids, and the map's entries are sorted by the chosen text. Ids that no
     * query returns are dropped, and ties follow HashMap iteration order.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortSubscribers(List<Long> subscriberIds, SortColumn sortColumn) {
        if (sortColumn != SortColumn.TITLE && sortColumn != SortColumn.EMAIL && sortColumn != SortColumn.TITLE_OR_EMAIL) {
            return subscriberIds;
        }

        AlphaNumComparator comp = new AlphaNumComparator();
        // TITLE_OR_EMAIL falls back to the email when the title is empty. For example, ("x@host",
        // "") sorts as "x@host", while ("y@host", "Alpha") sorts as "Alpha".
        Function<Entry<String, String>, String> accessor = e -> {
            switch (sortColumn) {
                case TITLE:
                    return e.getValue();
                case EMAIL:
                    return e.getKey();
                case TITLE_OR_EMAIL:
                    return e.getValue().isEmpty() ? e.getKey() : e.getValue();
                default:
                    return "";
            }
        };
        
        return fetchSubscriberEmailAndName(subscriberIds::contains).entrySet().stream().
            sorted((a, b) -> comp.compare(accessor.apply(a.getValue()), accessor.apply(b.getValue()))).
            map(e -> e.getKey()).collect(Collectors.toList());
    }

    /**
     * Runs the group, user and external subscriber queries into one map through a consumer that
     * applies filter. An id returned by more than one query keeps the entry from the last query
     * that returned it, which in this order is the external query.
     */
    private Map<Long, Entry<String, String>> fetchSubscriberEmailAndName(Predicate<Long> filter) {
        Map<Long, Entry<String, String>> map = new HashMap<Long, Entry<String, String>>();
        BiConsumer<Long, Entry<String, String>> consumer = (id, entry) -> {
            if (filter.test(id)) {
                map.put(id, entry);
            }
        };
        
        fetchSubscriberEntries(consumer, "QueryService.sortSubscribersGroup");
        fetchSubscriberEntries(consumer, "QueryService.sortSubscribersUser");
        fetchSubscriberEntries(consumer, "QueryService.sortSubscribersExternal");
        return map;
    }

    /**
     * Reads (id, email, title) rows from the given named query, with both texts read by
     * nextStringNotNull, and hands each one to consumer as an entry whose key is the email and
     * whose value is the title.
     */
    @SuppressWarnings("unchecked")
    private void fetchSubscriberEntries(BiConsumer<Long, Entry<String, String>> consumer, String query) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(query).getResultList());
        
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String email = rs.nextStringNotNull();
            String title = rs.nextStringNotNull();
            consumer.accept(id, new AbstractMap.SimpleEntry<String, String>(email, title));
        }
    }
    
    /**
     * Returns the user names that DBUserService.loadUserAccess lists for the repository, in the
     * key set's iteration order.
     */
    public List<String> selectUsers(long repositoryID) {
        return new ArrayList<String>(createService(DBUserService.class).loadUserAccess(repositoryID).keySet());
    }
    
    /**
     * Batches of 500 user names go through filterUsersImpl.
     */
    public List<String> filterUsers(List<String> userIds, String pattern) {
        userIds = new ArrayList<String>(userIds);
        List<String> result = new ArrayList<String>();
        List<String> idSubset;
        
        while ((idSubset = removeFirstNElements(userIds, 500)).size() > 0) {
            result.addAll(filterUsersImpl(idSubset, pattern));
        }
        
        return result;
    }
    
    /**
     * Only TITLE and EMAIL sort; other columns return the input unchanged. User rows come from one
     * named query and are filtered to the given names, so users without a row are dropped.
     */
    public List<String> sortUsers(List<String> userIds, SortColumn sortColumn) {
        if (sortColumn != SortColumn.TITLE && sortColumn != SortColumn.EMAIL) {
            return userIds;
        }
        
        AlphaNumComparator comp = new AlphaNumComparator();
        Function<Entry<String, String>, String> accessor = p -> sortColumn == SortColumn.EMAIL ? p.getKey() : p.getValue();
        return fetchUserEmailAndName(userIds::contains).entrySet().stream().
            sorted((a, b) -> comp.compare(accessor.apply(a.getValue()), accessor.apply(b.getValue()))).
            map(e -> e.getKey()).collect(Collectors.toList());
    }

    /**
     * Fills a map from user name to (email, title) with the rows of the sortUsers named query,
     * keeping only the names that filter accepts.
     */
    private Map<String, Entry<String, String>> fetchUserEmailAndName(Predicate<String> filter) {
        Map<String, Entry<String, String>> map = new HashMap<String, Entry<String, String>>();
        BiConsumer<String, Entry<String, String>> consumer = (id, entry) -> {
            if (filter.test(id)) {
                map.put(id, entry);
            }
        };
        
        fetchUserEntries(consumer, "QueryService.sortUsers");
        return map;
    }

    /**
     * The row layout is username, email, title; email and title are read with nextStringNotNull.
     */
    @SuppressWarnings("unchecked")
    private void fetchUserEntries(BiConsumer<String, Entry<String, String>> consumer, String query) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(query).getResultList());
        
        while (rs.nextRow()) {
            String username = rs.nextString();
            String email = rs.nextStringNotNull();
            String title = rs.nextStringNotNull();
            consumer.accept(username, new AbstractMap.SimpleEntry<String, String>(email, title));
        }
    }

    /**
     * With selectUnusedDocumentRoots, only the unused document-root variables are returned;
     * otherwise every variable of the repository is returned.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectVariables(long repositoryID, boolean selectUnusedDocumentRoots) {
        if (selectUnusedDocumentRoots) {
            return em.createNamedQuery("QueryService.unusedDocumentRoots").setParameter("repositoryID", repositoryID).getResultList();
        } else {
            return em.createNamedQuery("QueryService.variablesByRepository").setParameter("repositoryID", repositoryID).getResultList();
        }
    }

    /**
     * An empty key list returns at once; otherwise all keys are bound in one call.
     */
    public List<Long> selectVariablesByKeys(long repositoryID, List<String> keys) {
        if (keys.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.variablesByKeys").
                setParameter("repositoryID", repositoryID).setParameter("keys", keys).getResultList();
            return result;
        }
    }

    /**
     * An empty type list returns at once; otherwise all types are bound in one call.
     */
    public List<Long> selectVariablesByTypes(long repositoryID, List<String> types) {
        if (types.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.variablesByTypes").
                setParameter("repositoryID", repositoryID).setParameter("types", types).getResultList();
            return result;
        }
    }
    
    /**
     * Batches of 500 go through filterVariablesImpl.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterVariables(long repositoryID, List<Long> variables, String titlePattern, Long titleLanguageID,
        Date withChangesSince) {

        variables = new ArrayList<Long>(variables);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(variables, 500)).size() > 0) {
            result.addAll(filterVariablesImpl(idSubset, titlePattern, titleLanguageID, withChangesSince));
        }

        return result;
    }

    /**
     * LAST_MODIFIED keeps the repository-wide query order. TITLE is sorted with a Collator for
     * sortLocale rather than AlphaNumComparator. Any other column returns the input unchanged.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortVariables(long snapshotID, List<Long> variables, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        
        if (sortColumn == SortColumn.LAST_MODIFIED) {
            List<Long> all = em.createNamedQuery("QueryService.sortVariablesLastModified").setParameter("repositoryID", repositoryID).getResultList();
            all.retainAll(variables);
            variables = all;
        } else {
            List<Pair<Long, String>> entries = new ArrayList<Pair<Long, String>>();
            JPQLResultSet rs = null;
            
            switch (sortColumn) {
                case TITLE:
                    rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortVariablesTitle").
                        setParameter("repositoryID", repositoryID).setParameter("languageID", sortLanguage).getResultList());
                    break;
            }
            
            if (rs != null) {
                while (rs.nextRow()) {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    
                    if (variables.contains(id)) {
                        entries.add(new Pair<Long, String>(id, value));
                    }
                }
                
                // The Collator compares titles by the locale's rules; digits are compared as
                // characters, so "10" sorts before "9".
                Collator collator = Collator.getInstance(sortLocale);
                Collections.sort(entries, (o1, o2) -> collator.compare(o1.getSecond(), o2.getSecond()));
                variables = new ArrayList<Long>();
                
                for (Pair<Long, String> entry : entries) {
                    variables.add(entry.getFirst());
                }
            }
        }
        
        return variables;
    }

    // - - - - images

    @SuppressWarnings("unchecked")
    public List<Long> selectImages(long repositoryID) {
        // Returns every image id of the repository from one named query.
        return em.createNamedQuery("QueryService.imagesInRepository").
            setParameter("repositoryID", repositoryID).getResultList();
    }

    /**
     * An empty UUID list returns at once; otherwise all UUIDs are bound in one call.
     */
    public List<Long> selectImagesByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.imagesByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", uuids).getResultList();
            return result;
        }
    }

    /**
     * Batches of 500 go through filterImagesImpl, which filters by title only.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterImages(long repositoryID, List<Long> images, String titlePattern, Long titleLanguageID) {
        images = new ArrayList<Long>(images);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(images, 500)).size() > 0) {
            result.addAll(filterImagesImpl(idSubset, titlePattern, titleLanguageID));
        }
        
        return result;
    }
    
    // - - - - timestamps
    
    @SuppressWarnings("unchecked")
    public List<Long> selectTimestamps(long repositoryID) {
        // Returns every timestamp id of the repository.
        return em.createNamedQuery("QueryService.timestampsByRepository").
            setParameter("repositoryID", repositoryID).getResultList();
    }

    /**
     * Returns the timestamp ids of one type in the repository.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectTimestampsByType(long repositoryID, String type) {
        return em.createNamedQuery("QueryService.timestampsByType").
            setParameter("repositoryID", repositoryID).setParameter("type", type).getResultList();
    }

    /**
     * An empty UUID list returns at once; otherwise all UUIDs are bound in one call.
     */
    public List<Long> selectTimestampsByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<Long>();
        } else {
            @SuppressWarnings("unchecked")
            List<Long> result = em.createNamedQuery("QueryService.timestampsByUuid").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", uuids).getResultList();
            return result;
        }
    }

    /**
     * Batches of 500 go through filterTimestampsImpl, which filters by title only.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterTimestamps(long repositoryID, List<Long> timestamps, String titlePattern, Long titleLanguageID) {
        timestamps = new ArrayList<Long>(timestamps);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(timestamps, 500)).size() > 0) {
            result.addAll(filterTimestampsImpl(idSubset, titlePattern, titleLanguageID));
        }
        
        return result;
    }
    
    // - - - - repository plugin data

    @SuppressWarnings("unchecked")
    public List<Long> selectRepositoryPluginData(long repositoryID) {
        // Returns every plugin data id stored for the repository.
        return em.createNamedQuery("QueryService.repoPluginData").
            setParameter("repositoryID", repositoryID).getResultList();
    }

    /**
     * Resolves plugin data UUIDs in batches of 500 and appends each batch's ids in query order.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectRepositoryPluginDataByUUID(long repositoryID, List<String> uuids) {
        List<Long> result = new ArrayList<Long>();
        List<String> idSubset;
        
        while ((idSubset = removeFirstNElements(uuids, 500)).size() > 0) {
            result.addAll(em.createNamedQuery("QueryService.repoPluginDataByUUID").
                setParameter("repositoryID", repositoryID).setParameter("uuidList", idSubset).getResultList());
        }
        
        return result;
    }

    /**
     * The input is copied into selected, and batches of 500 go through filterPluginDataImpl, which
     * narrows by provider UUID and then by data key.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterRepositoryPluginData(long repositoryID, List<Long> pluginDataIDs, String providerUUID, String dataKey) {
        List<Long> selected = new ArrayList<Long>(pluginDataIDs);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(selected, 500)).size() > 0) {
            result.addAll(filterPluginDataImpl(idSubset, providerUUID, dataKey));
        }
        
        return result;
    }

    // - - - - workspace plugin data

    @SuppressWarnings("unchecked")
    public List<Long> selectWorkspacePluginData(long workspaceID) {
        // Returns every plugin data id stored for the workspace.
        return em.createNamedQuery("QueryService.workspacePluginData").
            setParameter("workspaceID", workspaceID).getResultList();
    }

    /**
     * Resolves workspace plugin data UUIDs in batches of 500, in query order.
     */
    @SuppressWarnings("unchecked")
    public List<Long> selectWorkspacePluginDataByUUID(long workspaceID, List<String> uuids) {
        List<Long> result = new ArrayList<Long>();
        List<String> idSubset;
        
        while ((idSubset = removeFirstNElements(uuids, 500)).size() > 0) {
            result.addAll(em.createNamedQuery("QueryService.workspacePluginDataByUUID").
                setParameter("workspaceID", workspaceID).setParameter("uuidList", idSubset).getResultList());
        }
        
        return result;
    }

    /**
     * Uses the same filterPluginDataImpl narrowing as filterRepositoryPluginData.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterWorkspacePluginData(long workspaceID, List<Long> pluginDataIDs, String providerUUID, String dataKey) {
        List<Long> selected = new ArrayList<Long>(pluginDataIDs);
        List<Long> result = new ArrayList<Long>();
        List<Long> idSubset;
        
        while ((idSubset = removeFirstNElements(selected, 500)).size() > 0) {
            result.addAll(filterPluginDataImpl(idSubset, providerUUID, dataKey));
        }
        
        return result;
    }
    
    // - - - - entity properties
    
    public List<Long> selectEntityProperties(long workspaceId) {
        // Loads every (property, symbol) pair of the workspace and passes the distinct symbol ids
        // through filterReadable for the workspace's repository. It then keeps the properties
        // whose symbol is still in that list, in query order.
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceId);
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("QueryService.entityProperties").
            setParameter(1, workspaceId).getResultList());
        List<Long> propertyIds = new ArrayList<Long>();
        Map<Long, Long> toSymbol = new HashMap<Long, Long>();
        
        while (rs.nextRow()) {
            long propertyId = rs.nextLong();
            long symbolId = rs.nextLong();
            propertyIds.add(propertyId);
            toSymbol.put(propertyId, symbolId);
        }

        // The HashSet removes repeated symbol ids before filterReadable runs.
        List<Long> symbolIds = new ArrayList<Long>(new HashSet<Long>(toSymbol.values()));
        filterReadable(SymbolEntity.class, workspace.getRepository().getId(), symbolIds);
        propertyIds = propertyIds.stream().filter(id -> symbolIds.contains(toSymbol.get(id))).collect(Collectors.toList());
        
        return propertyIds;
    }
    
    /**
     * Resolves property UUIDs in batches of 500 and keeps a property only when isReadable holds
     * for its symbol; the check runs once per row.
     */
    public List<Long> selectEntityPropertiesByUUID(long workspaceID, List<String> uuids) {
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        List<Long> result = new ArrayList<Long>();
        List<String> idSubset;
        
        while ((idSubset = removeFirstNElements(uuids, 500)).size() > 0) {
            @SuppressWarnings("unchecked")
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.entityPropertiesByUuid").
                setParameter("workspaceID", workspaceID).setParameter("uuidList", idSubset).getResultList());
            
            while (rs.nextRow()) {
                long propertyId = rs.nextLong();
                long symbolId = rs.nextLong();
                
                if (isReadable(SymbolEntity.class, workspace.getRepository().getId(), symbolId)) {
                    result.add(propertyId);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Three optional narrowing steps run in order: a title pattern matched in Java against each
     * property's title or definition in titleLanguageID, then membership on symbols, then
     * membership in models. Each step is skipped once the list is empty. An unknown language
     * returns an empty list at once.
     */
    @SuppressWarnings("unchecked")
    public List<Long> filterEntityProperties(long workspaceId, List<Long> properties, String titlePattern, Long titleLanguageID,
        List<Long> onSymbols, List<Long> inModels) {

        if (!properties.isEmpty() && titlePattern != null && titleLanguageID != null) {
            LanguageEntity lang = em.find(LanguageEntity.class, titleLanguageID);
        
            if (lang == null) {
                return new ArrayList<Long>();
            }
            
            SimplePattern simplePattern = parsePattern(titlePattern);
            Map<Long, String> content = new HashMap<Long, String>();
            // The content of every property in the list comes from one query, with no batching;
            // titles and definitions are extracted from it below.
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.entityPropertyContent").setParameter("idList", properties));
            
            while (rs.nextRow()) {
                content.put(rs.nextLong(), rs.nextString());
            }
            
            // A property stays when simplePattern.match accepts its title or its definition. For
            // example, "pump/i" matches the title "Main PUMP", and empty texts never match.
            properties = properties.stream().filter(p -> {
                Entry<String, String> text = parseTitleAndDefinition(content.get(p), lang);
                return simplePattern.match(text.getKey()) || simplePattern.match(text.getValue());
            }).collect(Collectors.toList());
        }
        
        // The list keeps only the ids that the filterEntityPropertiesSymbols query returns for
        // onSymbols.
        if (!properties.isEmpty() && onSymbols != null && !onSymbols.isEmpty()) {
            List<Long> matches = em.createNamedQuery("QueryService.filterEntityPropertiesSymbols")
                .setParameter("idList", onSymbols).getResultList();
            properties.retainAll(matches);
        }
        
        // Same narrowing with the filterEntityPropertiesModels query for inModels.
        if (!properties.isEmpty() && inModels != null && !inModels.isEmpty()) {
            List<Long> matches = em.createNamedQuery("QueryService.filterEntityPropertiesModels")
                .setParameter("idList", inModels).getResultList();
            properties.retainAll(matches);
        }
        
        // A new list is returned, whichever steps ran.
        return new ArrayList<Long>(properties);
    }
    
    /**
     * Sorts property ids by their title in sortLanguage, compared with compareToIgnoreCase, with
     * titles loaded from property content in batches of 500. When the language does not exist, the
     * copy is returned in input order.
     */
    @SuppressWarnings("unchecked")
    public List<Long> sortEntityProperties(long workspaceID, List<Long> properties, SortColumn sortColumn, long sortLanguage, Locale sortLocale) {
        properties = new ArrayList<Long>(properties);
        LanguageEntity lang = em.find(LanguageEntity.class, sortLanguage);
        
        if (lang != null) {
            Map<Long, String> titles = new HashMap<Long, String>();
            List<Long> listCopy = new ArrayList<Long>(properties);
            List<Long> subset;
            
            while ((subset = removeFirstNElements(listCopy, 500)).size() > 0) {
                JPQLResultSet rs = new JPQLResultSet(
                    em.createNamedQuery("QueryService.entityPropertyContent").setParameter("idList", subset));
                
                while (rs.nextRow()) {
                    // Only the title part of parseTitleAndDefinition is kept for sorting.
                    titles.put(rs.nextLong(), parseTitleAndDefinition(rs.nextString(), lang).getKey()); 
                }
            }
            
            properties.sort((a, b) -> titles.get(a).compareToIgnoreCase(titles.get(b)));
        }
        
        return properties;
    }
    
    /**
     * Extracts the title and the definition for one language from property content. It searches
     * for the title marker and the definition marker built with the language's UUID, then reads
     * each value up to the next closing quote-and-bracket. For example, with language UUID L, the
     * content <title lang="L" value="Pump"> gives the title "Pump" and an empty definition; a
     * missing marker gives "".
     */
    private Entry<String, String> parseTitleAndDefinition(String content, LanguageEntity lang) {
        String title = "";
        String definition = "";
        String pattern = "<title lang=\"" + lang.getUuid() + "\" value=\"";
        int start = content.indexOf(pattern);
        
        if (start >= 0) {
            start += pattern.length();
            // The end is searched from the start of the value, so the value stops at the first
            // closing quote-and-bracket; the text between is returned as it stands.
            int end = content.indexOf("\">", start);
            
            if (end >= 0) {
                title = content.substring(start, end);
            }
        }
        
        // The definition search starts again from the beginning of content, independently of where
        // the title was found.
        pattern = "<definition lang=\"" + lang.getUuid() + "\" value=\"";
        start = content.indexOf(pattern);
        
        if (start >= 0) {
            start += pattern.length();
            int end = content.indexOf("\">", start);
            
            if (end >= 0) {
                definition = content.substring(start, end);
            }
        }
        
        return new AbstractMap.SimpleEntry<String, String>(title, definition);
    }

    // - - - - private methods

    private Map<Long, Set<Long>> filterReadableModelContext(long repoId, Map<Long, Set<Long>> result) {
        // Copies the map's keys, applies filterReadable for ChartModelEntity in the given
        // repository to that copy, and keeps only the entries whose key is still in it. The
        // returned map is a new one built by Collectors.toMap.
        List<Long> modelIds = new ArrayList<Long>(result.keySet());
        filterReadable(ChartModelEntity.class, repoId, modelIds);
        return result.entrySet().stream().filter(e -> modelIds.contains(e.getKey())).collect(Collectors.toMap(Entry::getKey, Entry::getValue));
    }

    /**
     * Same as filterReadableModelContext, for maps whose values are sets of string ids; the keys
     * are checked as ChartModelEntity ids.
     */
    private Map<Long, Set<String>> filterReadableModelContext2(long repoId, Map<Long, Set<String>> result) {
        List<Long> modelIds = new ArrayList<Long>(result.keySet());
        filterReadable(ChartModelEntity.class, repoId, modelIds);
        return result.entrySet().stream().filter(e -> modelIds.contains(e.getKey())).collect(Collectors.toMap(Entry::getKey, Entry::getValue));
    }
    
    /**
     * Model filter chain for one batch of ids. Each step runs only when the list is still
     * non-empty and its criterion is set, and attribute filters run last through
     * filterAttributeTypeValues. Steps that go through a HashSet lose the incoming order.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterModelsImpl(List<Long> models, List<String> modelTypes, boolean onlyLockedRevisions,
        boolean includeInitialRevisions, String titlePattern, Long titleLanguageID, Date withChangesSince,
        List<String> approvers, Boolean includeNoApprovers, List<String> reviewers, Boolean includeNoReviewers,
        List<String> maintainers, Boolean includeNoMaintainers, List<Long> subscribers, Boolean includeNoSubscribers,
        List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy, List<String> workflowStates,
        Boolean withMissingTranslations, Collection<String> attributeFilters, Collection<Entry<String, String>> documents) {

        // The filters are chained: each one narrows the result of the previous one.

        if (!models.isEmpty() && withChangesSince != null) {
            // Keeps the ids that the date query returns for withChangesSince.
            models = em.createNamedQuery("QueryService.filterModelsDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", models).getResultList();
        }
        
        if (!models.isEmpty() && Boolean.TRUE.equals(withMissingTranslations)) {
            models = em.createNamedQuery("QueryService.filterModelsMissingTranslations").
                setParameter("idList", models).getResultList();
            // The missing-translation result is passed through a HashSet to remove repeated ids,
            // so the order is lost.
            models = new ArrayList<Long>(new HashSet<Long>(models));
        }

        // This step can swap ids rather than only drop them: filterAndReplaceOpenModelRevisions
        // puts other model ids in place of open revisions, and every later step sees the
        // replacement ids.
        if (!models.isEmpty() && onlyLockedRevisions) {
            models = filterAndReplaceOpenModelRevisions(models, includeInitialRevisions);
        }
        
        if (!models.isEmpty() && modelTypes != null && !modelTypes.isEmpty()) {
            models = em.createNamedQuery("QueryService.filterModelsType").
                setParameter("modelTypes", modelTypes).setParameter("idList", models).getResultList();
        }
        
        if (!models.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            // Four named queries cover the combinations of exactness and case sensitivity, and the
            // pattern is lowercased in case-insensitive mode. For example, "Pump/i" binds "%pump%"
            // to filterModelsTitle, and "Pump/=" binds "Pump" to filterModelsTitleExactCS.
            if (simplePattern.ignoreCase && simplePattern.exact) {
                query = em.createNamedQuery("QueryService.filterModelsTitleExact");
                pattern = simplePattern.pattern.toLowerCase();
            } else if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterModelsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else if (simplePattern.exact) {
                query = em.createNamedQuery("QueryService.filterModelsTitleExactCS");
                pattern = simplePattern.pattern;
            } else {
                query = em.createNamedQuery("QueryService.filterModelsTitleCS");
                pattern = simplePattern.pattern;
            }
            
            // Patterns that are not exact get % on both sides, so "abc" becomes "%abc%".
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }

            models = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", models).getResultList();
        }
        
        // Role filters need both the user list and the include flag. The helper removes models
        // from the list it is given and returns a set, so the list is rebuilt from that set and
        // the order is lost.
        if (!models.isEmpty() && maintainers != null && includeNoMaintainers != null) {
            models = new ArrayList<Long>(filterModelsOnWorkflowRoles(models, "MAINTAINER", maintainers, includeNoMaintainers));
        }
        
        if (!models.isEmpty() && approvers != null && includeNoApprovers != null) {
            models = new ArrayList<Long>(filterModelsOnWorkflowRoles(models, "APPROVER", approvers, includeNoApprovers));
        }

        if (!models.isEmpty() && reviewers != null && includeNoReviewers != null) {
            models = new ArrayList<Long>(filterModelsOnWorkflowRoles(models, "REVIEWER", reviewers, includeNoReviewers));
        }
        
        if (!models.isEmpty() && subscribers != null && includeNoSubscribers != null) {
            // Subscriber filtering uses the same split as the role filters, keeping models whose
            // subscriber is listed and, when the flag is set, models with no subscriber rows.
            models = new ArrayList<Long>(filterModelsOnSubscribers(models, subscribers, includeNoSubscribers));
        }
        
        // Creator, owner, group, last-modified-by and workflow-state steps run only for non-empty
        // criteria lists, and each keeps the ids its named query returns.
        if (!models.isEmpty() && creators != null && !creators.isEmpty()) {
            models = em.createNamedQuery("QueryService.filterModelsCreators").
                setParameter("creators", creators).setParameter("idList", models).getResultList();
        }
        
        if (!models.isEmpty() && owners != null && !owners.isEmpty()) {
            models = em.createNamedQuery("QueryService.filterModelsOwners").
                setParameter("owners", owners).setParameter("idList", models).getResultList();
        }
        
        if (!models.isEmpty() && groups != null && !groups.isEmpty()) {
            models = em.createNamedQuery("QueryService.filterModelsGroups").
                setParameter("groups", groups).setParameter("idList", models).getResultList();
        }
        
        if (!models.isEmpty() && lastModifiedBy != null && !lastModifiedBy.isEmpty()) {
            models = em.createNamedQuery("QueryService.filterModelsLastModifiedBy").
                setParameter("modifiers", lastModifiedBy).setParameter("idList", models).getResultList();
        }

        if (!models.isEmpty() && workflowStates != null && !workflowStates.isEmpty()) {
            models = em.createNamedQuery("QueryService.filterModelsWorkflowStates").
                setParameter("states", workflowStates).setParameter("idList", models).getResultList();
        }

        // Each model's linked documents are loaded as (text, text) entries. A model survives when
        // any requested entry equals one of its own entries, and SimpleEntry.equals compares both
        // parts.
        if (!models.isEmpty() && documents != null && !documents.isEmpty()) {
            Map<Long, Set<Entry<String, String>>> connectedDocuments = new HashMap<Long, Set<Entry<String, String>>>();
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.filterModelsDocuments").setParameter("idList", models).getResultList());
            
            while (rs.nextRow()) {
                // Arguments are evaluated left to right, so the first nextString becomes the
                // entry's key and the second its value.
                long modelID = rs.nextLong();
                connectedDocuments.computeIfAbsent(modelID, id -> new HashSet<Entry<String, String>>()).
                    add(new AbstractMap.SimpleEntry<String, String>(rs.nextString(), rs.nextString()));
            }
            
            models = models.stream().filter(model -> documents.stream().
                anyMatch(docEntry -> connectedDocuments.containsKey(model) && connectedDocuments.get(model).contains(docEntry))).
                collect(Collectors.toList());
        }
        
        // Attribute filters run last, on whatever ids remain after the other steps.
        models = filterAttributeTypeValues(models, attributeFilters, "QueryService.filterModelsAttributes");
        return models;
    }

    /**
     * Returns the union of three named query results: locked revisions that are kept, replacements
     * for open revisions, and, with includeInitialRevisions, unlocked initial revisions. The
     * HashSet removes duplicates, so the order of the returned list is not defined.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterAndReplaceOpenModelRevisions(List<Long> models, boolean includeInitialRevisions) {
        Set<Long> filtered = new HashSet<Long>();
        filtered.addAll(em.createNamedQuery("QueryService.filterModelsKeepLockedRevisions")
            .setParameter("idList", models).getResultList());
        filtered.addAll(em.createNamedQuery("QueryService.filterModelsReplaceOpenRevisions")
            .setParameter("idList", models).getResultList());
        
        if (includeInitialRevisions) {
            filtered.addAll(em.createNamedQuery("QueryService.filterModelsUnlockedInitialRevisions")
                .setParameter("idList", models).getResultList());
        }
        
        return new ArrayList<Long>(filtered);
    }

    /**
     * Splits models by the users who hold role in the maintainers table. Each model with a row for
     * the role is removed from the models collection passed in, and it is kept when one of its
     * users is in users. The models left over have no one in the role and are added when
     * includeNoRole is true. For example, models [1,2,3] with rows (1,u1), (2,u2) and users [u1]
     * give {1}, or {1,3} with the flag.
     */
    @SuppressWarnings("unchecked")
    private Set<Long> filterModelsOnWorkflowRoles(Collection<Long> models, String role,
        Collection<String> users, Boolean includeNoRole) {
        
        Set<Long> result = new HashSet<Long>();
        String sql = "SELECT DISTINCT fk_model, fk_user FROM maintainers WHERE workflow_role = ? AND fk_model IN ?";
        JPQLResultSet rs = new NativeQuery.Longs(em, sql).setParam(1, role).setListParam(2, models).getResultSet();
        
        while (rs.nextRow()) {
            long modelID = rs.nextLong();
            String userId = rs.nextString();
            // remove receives a boxed Long, so it removes by value rather than by index.
            models.remove(modelID);
            
            if (users.contains(userId)) {
                result.add(modelID);
            }
        }
        
        // includeNoRole is unboxed here, which is why the caller checks it for null before
        // calling.
        if (includeNoRole) {
            result.addAll(models);
        }
        
        return result;
    }
    
    /**
     * Same splitting as filterModelsOnWorkflowRoles, using model_subscriber rows: models with a
     * listed subscriber are kept, and models with no rows are added when includeNoSubscribers is
     * true.
     */
    @SuppressWarnings("unchecked")
    private Set<Long> filterModelsOnSubscribers(Collection<Long> models, Collection<Long> subscribers, Boolean includeNoSubscribers) {
        Set<Long> result = new HashSet<Long>();
        String sql = "SELECT fk_model, fk_email_subscriber, fk_user_subscriber, fk_group_subscriber FROM model_subscriber WHERE fk_model IN ?";
        JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, models).getResultSet();
        
        while (rs.nextRow()) {
            long modelID = rs.nextLong();
            Long emailSubscriberId = rs.nextLong();
            Long userSubscriberId = rs.nextLong();
            Long groupSubscriberId = rs.nextLong();
            // A row's subscriber is its email, user or group subscriber id, taking the first that
            // is non-null, or -1 when all three are null; for example, (5, null, 42, null) gives
            // subscriber 42 for model 5.
            long subscriberId = emailSubscriberId != null ? emailSubscriberId :
                (userSubscriberId != null ? userSubscriberId : groupSubscriberId != null ? groupSubscriberId : -1);
            models.remove(modelID);
            
            if (subscribers.contains(subscriberId)) {
                result.add(modelID);
            }
        }

        if (includeNoSubscribers) {
            result.addAll(models);
        }
        
        return result;
    }
    
    /**
     * Symbol filter chain for one batch. The snapshot's repository id is needed by the attribute
     * data-type and attribute-type queries, and snapshotID by the home-model query. Steps run in
     * the order shown, and each is skipped when the list is empty or its criterion is unset.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterSymbolsImpl(long snapshotID, List<Long> symbols, List<String> symbolTypes, boolean onlyLockedRevisions,
        boolean includeInitialRevisions, String titlePattern, Long titleLanguageID, Date withChangesSince, Boolean withMissingTranslations,
        Boolean withoutHomeModels, List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy,
        Collection<String> attributeFilters, List<String> withAttributeDataTypeIDs, List<String> withAttributeTypeUUIDs,
        Collection<Entry<String, String>> documents) {

        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        
        // The attribute data-type and attribute-type UUID criteria are applied first, each bound
        // together with the repository id.
        if (!symbols.isEmpty() && withAttributeDataTypeIDs != null && !withAttributeDataTypeIDs.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsAttributeDataType").
                setParameter("dataTypes", withAttributeDataTypeIDs).setParameter("idList", symbols).
                setParameter("repositoryID", repositoryID).getResultList();
        }
        
        if (!symbols.isEmpty() && withAttributeTypeUUIDs != null && !withAttributeTypeUUIDs.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsAttributeType").
                setParameter("typeUuids", withAttributeTypeUUIDs).setParameter("idList", symbols).
                setParameter("repositoryID", repositoryID).getResultList();
        }
        
        if (!symbols.isEmpty() && withChangesSince != null) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", symbols).getResultList();
        }
        
        if (!symbols.isEmpty() && Boolean.TRUE.equals(withMissingTranslations)) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsMissingTranslations").
                setParameter("idList", symbols).getResultList();
            symbols = new ArrayList<Long>(new HashSet<Long>(symbols));
        }
        
        // withoutHomeModels keeps the symbols that the missing-home-model query returns for this
        // snapshot, deduplicated through a HashSet.
        if (!symbols.isEmpty() && Boolean.TRUE.equals(withoutHomeModels)) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsMissingHomeModel").
                setParameter("idList", symbols).setParameter("snapshotID", snapshotID).getResultList();
            symbols = new ArrayList<Long>(new HashSet<Long>(symbols));
        }

        // Symbol version of filterAndReplaceOpenModelRevisions, written inline: the union of kept
        // locked revisions, replaced open revisions and, when requested, unlocked initial
        // revisions.
        if (!symbols.isEmpty() && onlyLockedRevisions) {
            Set<Long> filtered = new HashSet<Long>();
            filtered.addAll(em.createNamedQuery("QueryService.filterSymbolsKeepLockedRevisions").
                setParameter("idList", symbols).getResultList());
            filtered.addAll(em.createNamedQuery("QueryService.filterSymbolsReplaceOpenRevisions").
                setParameter("idList", symbols).getResultList());
            
            if (includeInitialRevisions) {
                filtered.addAll(em.createNamedQuery("QueryService.filterSymbolsUnlockedInitialRevisions")
                    .setParameter("idList", symbols).getResultList());
            }
            
            symbols = new ArrayList<Long>(filtered);
        }
        
        if (!symbols.isEmpty() && symbolTypes != null && !symbolTypes.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsType").
                setParameter("symbolTypes", symbolTypes).setParameter("idList", symbols).getResultList();
        }
        
        // The title filter picks one of four symbol queries, exactly as filterModelsImpl does for
        // models.
        if (!symbols.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase && simplePattern.exact) {
                query = em.createNamedQuery("QueryService.filterSymbolsTitleExact");
                pattern = simplePattern.pattern.toLowerCase();
            } else if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterSymbolsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else if (simplePattern.exact) {
                query = em.createNamedQuery("QueryService.filterSymbolsTitleExactCS");
                pattern = simplePattern.pattern;
            } else {
                query = em.createNamedQuery("QueryService.filterSymbolsTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            symbols = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", symbols).getResultList();
        }
        
        if (!symbols.isEmpty() && creators != null && !creators.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsCreators").
                setParameter("creators", creators).setParameter("idList", symbols).getResultList();
        }
        
        if (!symbols.isEmpty() && owners != null && !owners.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsOwners").
                setParameter("owners", owners).setParameter("idList", symbols).getResultList();
        }
        
        if (!symbols.isEmpty() && groups != null && !groups.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsGroups").
                setParameter("groups", groups).setParameter("idList", symbols).getResultList();
        }
        
        if (!symbols.isEmpty() && lastModifiedBy != null && !lastModifiedBy.isEmpty()) {
            symbols = em.createNamedQuery("QueryService.filterSymbolsLastModifiedBy").
                setParameter("modifiers", lastModifiedBy).setParameter("idList", symbols).getResultList();
        }
        
        // Documents are matched with the same (text, text) entry test as in filterModelsImpl.
        if (!symbols.isEmpty() && documents != null && !documents.isEmpty()) {
            Map<Long, Set<Entry<String, String>>> connectedDocuments = new HashMap<Long, Set<Entry<String, String>>>();
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.filterSymbolsDocuments").setParameter("idList", symbols).getResultList());
            
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                connectedDocuments.computeIfAbsent(symbolID, id -> new HashSet<Entry<String, String>>()).
                    add(new AbstractMap.SimpleEntry<String, String>(rs.nextString(), rs.nextString()));
            }
            
            symbols = symbols.stream().filter(symbol -> documents.stream().
                anyMatch(docEntry -> connectedDocuments.containsKey(symbol) && connectedDocuments.get(symbol).contains(docEntry))).
                collect(Collectors.toList());
        }
        
        symbols = filterAttributeTypeValues(symbols, attributeFilters, "QueryService.filterSymbolsAttributes");
        return symbols;
    }

    /**
     * Document filter chain for one batch. The type and root steps are evaluated in Java over
     * query rows; the other steps are named queries.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterDocumentsImpl(List<Long> documents, List<Long> documentTypes, Boolean includeNoDocumentTypes,
        String titlePattern, Long titleLanguageID, Date withChangesSince, Boolean withMissingTranslations,
        List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy, List<String> rootKeys,
        Boolean includeNoRoots) {

        // Type filter: a document with at least one type row is removed from documents, and it is
        // kept when any of its rows has a type in documentTypes. Documents without a type row are
        // added only when includeNoDocumentTypes is true. For example, rows (1,10), (2,20),
        // documentTypes [10] and input [1,2,3] give {1}, or {1,3} with the flag.
        if (!documents.isEmpty() && documentTypes != null && includeNoDocumentTypes != null) {
            Set<Long> result = new HashSet<Long>();
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.filterDocumentsTypes").setParameter("idList", documents).getResultList());
            
            while (rs.nextRow()) {
                long docID = rs.nextLong();
                long typeID = rs.nextLong();
                // documents is the batch list itself, so this removal changes it; remove gets a
                // boxed Long and removes by value.
                documents.remove(docID);
                
                if (documentTypes.contains(typeID)) {
                    result.add(docID);
                }
            }
            
            if (includeNoDocumentTypes) {
                result.addAll(documents);
            }
            documents = new ArrayList<Long>(result);
        }
        
        if (!documents.isEmpty() && withChangesSince != null) {
            documents = em.createNamedQuery("QueryService.filterDocumentsDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", documents).getResultList();
        }
        
        if (!documents.isEmpty() && Boolean.TRUE.equals(withMissingTranslations)) {
            documents = em.createNamedQuery("QueryService.filterDocumentsMissingTranslations").setParameter("idList", documents).getResultList();
            documents = new ArrayList<Long>(new HashSet<Long>(documents));
        }
        
        if (!documents.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            // In case-insensitive mode, exact chooses between the exact and the substring query,
            // and the pattern is lowercased.
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery(simplePattern.exact ? "QueryService.filterDocumentsTitleExact" : "QueryService.filterDocumentsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery(simplePattern.exact ? "QueryService.filterDocumentsTitleExactCS" : "QueryService.filterDocumentsTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            documents = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", documents).getResultList();
        }
        
        if (!documents.isEmpty() && creators != null && !creators.isEmpty()) {
            documents = em.createNamedQuery("QueryService.filterDocumentsCreators").
                setParameter("creators", creators).setParameter("idList", documents).getResultList();
        }
        
        if (!documents.isEmpty() && owners != null && !owners.isEmpty()) {
            documents = em.createNamedQuery("QueryService.filterDocumentsOwners").
                setParameter("owners", owners).setParameter("idList", documents).getResultList();
        }
        
        if (!documents.isEmpty() && groups != null && !groups.isEmpty()) {
            documents = em.createNamedQuery("QueryService.filterDocumentsGroups").
                setParameter("groups", groups).setParameter("idList", documents).getResultList();
        }
        
        if (!documents.isEmpty() && lastModifiedBy != null && !lastModifiedBy.isEmpty()) {
            documents = em.createNamedQuery("QueryService.filterDocumentsLastModifiedBy").
                setParameter("modifiers", lastModifiedBy).setParameter("idList", documents).getResultList();
        }
        
        // Root filter over each document's content. Content that starts with "${" counts as rooted
        // and is kept when it begins with "${key}" for some root key; content without that prefix
        // stays in documents and is kept only when includeNoRoots is true. For example,
        // "${ROOT}/x" with [ROOT] matches, while "${OTHER}" is dropped even with the flag.
        if (!documents.isEmpty() && rootKeys != null && includeNoRoots != null) {
            Set<Long> result = new HashSet<Long>();
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("QueryService.filterDocumentsRoot").setParameter("idList", documents).getResultList());
            
            while (rs.nextRow()) {
                long docID = rs.nextLong();
                // trim runs before the prefix checks, so content starting " ${ROOT}" also counts
                // as rooted.
                String content = rs.nextString().trim();
                
                if (content.startsWith("${")) {
                    documents.remove(docID);
                    
                    for (String rootKey : rootKeys) {
                        if (content.startsWith("${" + rootKey + "}")) {
                            result.add(docID);
                        }
                    }
                }
            }
            
            if (includeNoRoots) {
                result.addAll(documents);
            }

            documents = new ArrayList<Long>(result);
        }
        
        return documents;
    }
    
    /**
     * Description types are filtered by date, then missing translations, then title. One title
     * query serves both exact and substring patterns; exact only leaves out the % wrapping.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterDescriptionTypesImpl(List<Long> descriptionTypes, String titlePattern, Long titleLanguageID,
        Date withChangesSince, Boolean withMissingTranslations) {

        if (!descriptionTypes.isEmpty() && withChangesSince != null) {
            descriptionTypes = em.createNamedQuery("QueryService.filterDescriptionTypesDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", descriptionTypes).getResultList();
        }
        
        if (!descriptionTypes.isEmpty() && Boolean.TRUE.equals(withMissingTranslations)) {
            descriptionTypes = em.createNamedQuery("QueryService.filterDescriptionTypesMissingTranslations").
                setParameter("idList", descriptionTypes).getResultList();
            descriptionTypes = new ArrayList<Long>(new HashSet<Long>(descriptionTypes));
        }
        
        if (!descriptionTypes.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            // The lowercase and case-sensitive queries differ only in case handling; exactness is
            // carried by the presence or absence of %.
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterDescriptionTypesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterDescriptionTypesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            descriptionTypes = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", descriptionTypes).getResultList();
        }
        
        return descriptionTypes;
    }

    /**
     * Same steps as filterDescriptionTypesImpl, using the document type queries.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterDocumentTypesImpl(List<Long> documentTypes, String titlePattern, Long titleLanguageID,
        Date withChangesSince, Boolean withMissingTranslations) {
        
        if (!documentTypes.isEmpty() && withChangesSince != null) {
            documentTypes = em.createNamedQuery("QueryService.filterDocumentTypesDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", documentTypes).getResultList();
        }
        
        if (!documentTypes.isEmpty() && Boolean.TRUE.equals(withMissingTranslations)) {
            documentTypes = em.createNamedQuery("QueryService.filterDocumentTypesMissingTranslations").
                setParameter("idList", documentTypes).getResultList();
            documentTypes = new ArrayList<Long>(new HashSet<Long>(documentTypes));
        }
        
        if (!documentTypes.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterDocumentTypesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterDocumentTypesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            documentTypes = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", documentTypes).getResultList();
        }
        
        return documentTypes;
    }
    
    /**
     * Lists are filtered by date and title only; exact patterns are bound to the same query
     * without %.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterListsImpl(List<Long> lists, String titlePattern, Long titleLanguageID,
        Date withChangesSince) {
        
        if (!lists.isEmpty() && withChangesSince != null) {
            lists = em.createNamedQuery("QueryService.filterListsDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", lists).getResultList();
        }
        
        if (!lists.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterListsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterListsTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            lists = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", lists).getResultList();
        }
        
        return lists;
    }

    /**
     * Layer types are filtered by missing translations (deduplicated through a HashSet) and then
     * by title.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterLayerTypesImpl(List<Long> layerTypes, String titlePattern, Long titleLanguageID,
        Boolean withMissingTranslations) {
        
        if (!layerTypes.isEmpty() && Boolean.TRUE.equals(withMissingTranslations)) {
            layerTypes = em.createNamedQuery("QueryService.filterLayerTypesMissingTranslations").
                setParameter("idList", layerTypes).getResultList();
            layerTypes = new ArrayList<Long>(new HashSet<Long>(layerTypes));
        }
        
        if (!layerTypes.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterLayerTypesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterLayerTypesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            layerTypes = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", layerTypes).getResultList();
        }
        
        return layerTypes;
    }
    
    /**
     * Variables are filtered by date and then by title, with the same pattern handling as the
     * other type filters.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterVariablesImpl(List<Long> variables, String titlePattern, Long titleLanguageID, Date withChangesSince) {
        if (!variables.isEmpty() && withChangesSince != null) {
            variables = em.createNamedQuery("QueryService.filterVariablesDate").
                setParameter("withChangesSince", withChangesSince).setParameter("idList", variables).getResultList();
        }
        
        if (!variables.isEmpty() && titlePattern != null && titleLanguageID != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterVariablesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterVariablesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            variables = query.setParameter("languageID", titleLanguageID).setParameter("pattern", pattern).
                setParameter("idList", variables).getResultList();
        }

        return variables;
    }
    
    /**
     * Narrows plugin data ids by provider UUID, then by data key; a null criterion skips its step.
     * Both the repository and the workspace plugin filters use this method.
     */
    @SuppressWarnings("unchecked")
    private List<Long> filterPluginDataImpl(List<Long> pluginDataIDs, String providerUUID, String dataKey) {
        if (!pluginDataIDs.isEmpty() && providerUUID != null) {
            pluginDataIDs = em.createNamedQuery("QueryService.filterRepoPluginData_provider").
                setParameter("providerUUID", providerUUID).setParameter("idList", pluginDataIDs).getResultList();
        }
        
        if (!pluginDataIDs.isEmpty() && dataKey != null) {
            pluginDataIDs = em.createNamedQuery("QueryService.filterRepoPluginData_dataKey").
                setParameter("dataKey", dataKey).setParameter("idList", pluginDataIDs).getResultList();
        }

        return pluginDataIDs;
    }

    /**
     * Color schemes are filtered by title only, with no language bound; a null pattern returns the
     * batch unchanged.
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends Long> filterColorSchemesImpl(List<Long> colorSchemes, String titlePattern,
        Long titleLanguageID) {
        
        if (!colorSchemes.isEmpty() && titlePattern != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterColorSchemesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterColorSchemesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            colorSchemes = query.setParameter("pattern", pattern).
                setParameter("idList", colorSchemes).getResultList();
        }
        
        return colorSchemes;
    }

    /**
     * Publish profiles are filtered by title only, with no language bound.
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends Long> filterPublishProfilesImpl(List<Long> publishProfiles, String titlePattern,
        Long titleLanguageID) {
        
        if (!publishProfiles.isEmpty() && titlePattern != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterPublishProfilesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterPublishProfilesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            publishProfiles = query.setParameter("pattern", pattern).
                setParameter("idList", publishProfiles).getResultList();
        }
        
        return publishProfiles;
    }

    /**
     * Images are filtered by title only, with no language bound.
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends Long> filterImagesImpl(List<Long> images, String titlePattern, Long titleLanguageID) {
        if (!images.isEmpty() && titlePattern != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterImagesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterImagesTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            images = query.setParameter("pattern", pattern).setParameter("idList", images).getResultList();
        }
        
        return images;
    }

    /**
     * Timestamps are filtered by title only, with no language bound.
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends Long> filterTimestampsImpl(List<Long> timestamps, String titlePattern, Long titleLanguageID) {
        if (!timestamps.isEmpty() && titlePattern != null) {
            SimplePattern simplePattern = parsePattern(titlePattern);
            Query query;
            String pattern;
            
            if (simplePattern.ignoreCase) {
                query = em.createNamedQuery("QueryService.filterTimestampsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            } else {
                query = em.createNamedQuery("QueryService.filterTimestampsTitleCS");
                pattern = simplePattern.pattern;
            }
            
            if (!simplePattern.exact) {
                pattern = "%" + pattern + "%";
            }
            
            timestamps = query.setParameter("pattern", pattern).setParameter("idList", timestamps).getResultList();
        }
        
        return timestamps;
    }

    /**
     * Three narrowing steps run in order. The types step unions the results of the USER, EXTERNAL
     * and GROUP queries named in types, so other type names add nothing. The groups step keeps ids
     * that are members of any listed group, with one query per group id. The pattern step matches
     * each subscriber's email or title in Java.
     */
    @SuppressWarnings("unchecked")
    private Collection<? extends Long> filterSubscribersImpl(List<Long> subscribers, String pattern,
        Collection<String> types, Collection<Long> groups) {

        if (!subscribers.isEmpty() && types != null && !types.isEmpty()) {
            Set<Long> result = new HashSet<Long>();
            
            if (types.contains("USER")) {
                result.addAll(em.createNamedQuery("QueryService.filterSubscribersUsers").setParameter("idList", subscribers).getResultList());
            }
            
            if (types.contains("EXTERNAL")) {
                result.addAll(em.createNamedQuery("QueryService.filterSubscribersExternal").setParameter("idList", subscribers).getResultList());
            }
            
            if (types.contains("GROUP")) {
                result.addAll(em.createNamedQuery("QueryService.filterSubscribersGroups").setParameter("idList", subscribers).getResultList());
            }
            
            // After the types step the list order follows the HashSet.
            subscribers = new ArrayList<Long>(result);
        }
        
        if (!subscribers.isEmpty() && groups != null && !groups.isEmpty()) {
            Set<Long> result = new HashSet<Long>();
            
            for (long groupId : groups) {
                JPQLResultSet rs = new JPQLResultSet(
                    em.createNamedQuery("QueryService.filterSubscribersGroupMembers").setParameter(1, groupId).getResultList());
                while (rs.nextRow()) {
                    result.add(rs.nextLong());
                }
            }
            
            // retainAll works on the current list, which is either the batch list or the new list
            // built by the types step.
            subscribers.retainAll(result);
        }
        
        // fetchSubscriberEmailAndName filters with subscribers::contains, so ids that none of its
        // three queries return are dropped here.
        if (!subscribers.isEmpty() && pattern != null) {
            SimplePattern simplePattern = parsePattern(pattern);
            subscribers = fetchSubscriberEmailAndName(subscribers::contains).entrySet().stream().
                filter(entry -> simplePattern.match(entry.getValue().getKey()) || simplePattern.match(entry.getValue().getValue())).
                map(e -> e.getKey()).
                collect(Collectors.toList());
        }
        
        return subscribers;
    }

    /**
     * Users are matched in Java against their email or title through fetchUserEmailAndName; a null
     * pattern returns the batch unchanged.
     */
    private Collection<? extends String> filterUsersImpl(List<String> users, String pattern) {
        if (!users.isEmpty() && pattern != null) {
            SimplePattern simplePattern = parsePattern(pattern);
            users = fetchUserEmailAndName(users::contains).entrySet().stream().
                filter(entry -> simplePattern.match(entry.getValue().getKey()) || simplePattern.match(entry.getValue().getValue())).
                map(e -> e.getKey()).
                collect(Collectors.toList());
        }
        
        return users;
    }

    /**
     * Text filter data has four fields: match type, match-case flag, whole-words flag, then the
     * search text. The first three fields cannot contain '|', and the last one takes the rest, '|'
     * included; for example, "CONTAINS|false|true|a|b" gives the search text "a|b".
     */
    private static final Pattern TEXT_FILTER_PATTERN = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|(.*)");
    /**
     * Number filter data has five fields: comparator 1, value 1, and-flag, comparator 2, value 2.
     * None of the fields can contain '|'; an example is "GREATER|3|true|LESS|10".
     */
    private static final Pattern NUMBER_FILTER_PATTERN = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)");

    /**
     * Applies each attribute filter string in turn to the current ids. A filter string has the
     * form filterName:attributeTypeId:languageId:data. The data part is first tried as a BooM
     * expression: if it parses, filterBooM evaluates it over the ids. Otherwise the attribute
     * values are loaded with valuesQuery and tested with the matcher chosen by filterName. A null
     * filter collection returns ids unchanged.
     */
    private List<Long> filterAttributeTypeValues(List<Long> ids, Collection<String> attributeFilters, String valuesQuery) {
        if (attributeFilters != null) {
            for (String filterString : attributeFilters) {
                // split(":") also splits the data part, which the loop below joins back together;
                // for example, "mt-text-filter:42:7:CONTAINS|false|false|a:b" yields the data
                // "CONTAINS|false|false|a:b". split drops trailing empty fields, so a filter with
                // an empty data part has three parts.
                String[] filterParts = filterString.split(":");
                
                // Filters with fewer than four parts are ignored, and once ids is empty the
                // remaining filters have nothing left to narrow.
                if (!ids.isEmpty() && filterParts.length >= 4) {
                    String filterName = filterParts[0];
                    String attributeTypeIDString = filterParts[1];
                    String languageIDString = filterParts[2];
                    String filterData = "";
                    
                    // always use array indices 0, 1, 2 for convenient access to first three filter properties,
                    // use remaining elements of array to reconstruct filter data
                    
                    for (int i = 3; i < filterParts.length; i++) {
                        filterData += filterParts[i];
                        
                        if (i < filterParts.length - 1) {
                            filterData += ":";
                        }
                    }
                    
                    // A non-numeric type id or language id throws NumberFormatException out of
                    // this method.
                    long attributeTypeId = Long.parseLong(attributeTypeIDString);
                    long languageId = Long.parseLong(languageIDString);
                    ParseResult pr = BooM.parse(filterData);
                    
                    if (pr.isParseOK()) {
                        // isSymbol is taken from the values query name: names containing "Symbol"
                        // query the symbol tables, and other names query the model tables.
                        ids = filterBooM(pr, ids, languageId, valuesQuery.contains("Symbol"));
                        continue;
                    }
                    
                    // The values map goes from id to text for this attribute type and language;
                    // ids without a value are tested with null.
                    Map<Long, String> values = new HashMap<Long, String>();
                    JPQLResultSet rs = new JPQLResultSet(
                        em.createNamedQuery(valuesQuery).
                        setParameter("typeID", attributeTypeId).setParameter("langID", languageId).
                        setParameter("idList", ids).getResultList());
                    
                    while (rs.nextRow()) {
                        values.put(rs.nextLong(), rs.nextString());
                    }
                    
                    Predicate<String> matcher;
                    
                    // Unknown filter names leave matcher null, and the ids then pass unchanged.
                    switch (filterName) {
                        case "mt-option-filter": {
                            matcher = createOptionFilterMatcher(filterData);
                            break;
                        }
                        case "mt-checklist-filter": {
                            matcher = createChecklistFilterMatcher(filterData);
                            break;
                        }
                        case "mt-text-filter": {
                            matcher = createTextFilterMatcher(filterData);
                            break;
                        }
                        case "mt-number-filter": {
                            matcher = createNumberFilterMatcher(filterData);
                            break;
                        }
                        case "mt-symbol-filter": {
                            matcher = createSymbolFilterMatcher(filterData);
                            break;
                        }
                        default: // any other filter type
                            matcher = null;
                    }
                    
                    if (matcher != null) {
                        Set<Long> matching = new HashSet<Long>();
                        
                        for (long id : ids) {
                            String attributeText = values.get(id);
                            
                            if (matcher.test(attributeText)) {
                                matching.add(id);
                            }
                        }
                        
                        // The surviving ids go through a HashSet, so the list order after a
                        // matcher step is not defined.
                        ids = new ArrayList<Long>(matching);
                    }
                }
            }
        }
        
        return ids;
    }
    
    /**
     * Tests value against one or two comparisons. val1 must parse and val2 is optional; with both
     * present, the flag "and" chooses between both tests holding and either one holding. For
     * example, 5 with GREATER 3 and LESS 10 and and=true gives true; with and=false and LESS 4 it
     * is still true through the first test.
     */
    private boolean matchNumber(double value, String comp1, String _val1, boolean and, String comp2, String _val2) {
        Double val1 = parseValue(_val1);
        Double val2 = parseValue(_val2);
        
        if (val1 == null) {
            return false; // at least comp1 and value1 must be provided and parseable
        }
        
        boolean match = matchNumber(value, val1, comp1);
        
        if (val2 != null) {
            // comp2 and value2 are provided and parseable
            boolean match2 = matchNumber(value, val2, comp2);
            return and ? (match && match2) : (match || match2);
        } else {
            return match; // only comp1 and value1 are provided
        }
    }

    /**
     * Maps the comparator name to a double comparison; an unknown name never matches.
     */
    private boolean matchNumber(double value, double compareTo, String comp) {
        switch (comp) {
        case "EQUALS":
            return value == compareTo;
        case "LESS":
            return value < compareTo;
        case "LESS_OR_EQUAL":
            return value <= compareTo;
        case "GREATER":
            return value > compareTo;
        case "GREATER_OR_EQUAL":
            return value >= compareTo;
        default:
            return false;
        }
    }

    /**
     * Null, empty and unparseable text all give null, which matchNumber reads as a value that was
     * not provided.
     */
    private Double parseValue(String value) {
        try {
            return value != null && !value.isEmpty() ? Double.parseDouble(value) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Option filter: values are separated by '|', and "[no-option]" turns on matching of
     * attributes that have no value. For example, "A|B|[no-option]" matches "A", "B" and null, but
     * not "" or "C".
     */
    private Predicate<String> createOptionFilterMatcher(String filterString) {
        boolean matchEmpty = false;
        Set<String> filterValues = new HashSet<String>();
        
        for (String value : filterString.split("\\|")) {
            if ("[no-option]".equals(value)) {
                matchEmpty = true;
            } else {
                filterValues.add(value);
            }
        }
        
        final boolean finalMatchEmpty = matchEmpty;
        // && binds tighter than ||, so this reads as contains(text) || (text == null &&
        // matchEmpty).
        return attributeText -> filterValues.contains(attributeText) || attributeText == null && finalMatchEmpty;
    }
    
    /**
     * Checklist filter: both the filter and the attribute are '|'-separated lists, and an
     * attribute matches when any of its items is in the filter. For example, filter "A|C" and
     * attribute "B|C" match, while a null or blank attribute matches only when "[no-option]" was
     * given.
     */
    private Predicate<String> createChecklistFilterMatcher(String filterString) {
        boolean matchEmpty = false;
        Set<String> filterValues = new HashSet<String>();
        
        for (String value : filterString.split("\\|")) {
            if ("[no-option]".equals(value)) {
                matchEmpty = true;
            } else {
                filterValues.add(value);
            }
        }
        
        final boolean finalMatchEmpty = matchEmpty;
        return checklistExpression -> {
            if (checklistExpression == null || checklistExpression.trim().isEmpty()) {
                return finalMatchEmpty;
            }
            
            return Stream.of(checklistExpression.split("\\|")).
                anyMatch(checklistAtom -> filterValues.contains(checklistAtom));
        };
    }
    
    /**
     * Builds a text matcher. Both sides are trimmed and, without match-case, lowercased before
     * comparing. EXACT_MATCH compares whole strings, while CONTAINS checks for a substring or,
     * with whole words, requires every whitespace-separated search word to stand between word
     * boundaries. Other match types never match, and neither do null or blank attributes.
     */
    private Predicate<String> createTextFilterMatcher(String filterString) {
        Matcher m = TEXT_FILTER_PATTERN.matcher(filterString);
        // If the data does not fit TEXT_FILTER_PATTERN, find() returns false and the first group()
        // call throws IllegalStateException while the matcher is being built.
        m.find();
        String matchType = m.group(1);
        // Boolean.valueOf is true only for "true", in any case; any other text gives false.
        boolean matchCase = Boolean.valueOf(m.group(2));
        boolean matchWholeWords = Boolean.valueOf(m.group(3));
        String searchString = m.group(4).trim();
        
        if (!matchCase) {
            searchString = searchString.toLowerCase();
        }
        
        String lambdaSearchString = searchString;
        return attributeText -> {
            if (attributeText == null || attributeText.trim().isEmpty()) {
                return false;
            }
            
            attributeText = attributeText.trim();
            
            if (!matchCase) {
                attributeText = attributeText.toLowerCase();
            }

            boolean match = false;
            
            if ("EXACT_MATCH".equals(matchType)) {
                match = attributeText.equals(lambdaSearchString);
            } else if ("CONTAINS".equals(matchType)) {
                if (matchWholeWords) {
                    match = true;
                    
                    // For example, the search "big red" with whole words matches "the red big box"
                    // but fails on "bigger red", because "big" has no word boundary after it
                    // there. Pattern.quote keeps regex characters in a search word literal.
                    for (String word : lambdaSearchString.split("\\s+")) {
                        if (!attributeText.matches(".*\\b" + Pattern.quote(word) + "\\b.*")) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    match = attributeText.contains(lambdaSearchString);
                }
            }
            
            return match;
        };
    }
    
    /**
     * Number matcher: the attribute text must parse as a double and pass matchNumber with the
     * parsed filter fields; null, empty or non-numeric text fails.
     */
    private Predicate<String> createNumberFilterMatcher(String filterString) {
        Matcher m = NUMBER_FILTER_PATTERN.matcher(filterString);
        // A malformed filter string makes group() throw IllegalStateException here, when the
        // matcher is built rather than when it is used.
        m.find();
        final String compare1 = m.group(1);
        final String value1 = m.group(2);
        final boolean combineAnd = Boolean.valueOf(m.group(3));
        final String compare2 = m.group(4);
        final String value2 = m.group(5);
        
        return attributeText -> {
            if (attributeText == null || attributeText.isEmpty()) {
                return false;
            }
            
            try {
                double value = Double.parseDouble(attributeText);
                
                if (!matchNumber(value, compare1, value1, combineAnd, compare2, value2)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            
            return true;
        };
    }
    
    /**
     * Symbol matcher: true only when the attribute text equals the whole filter data, ignoring
     * case; null or empty text fails.
     */
    private Predicate<String> createSymbolFilterMatcher(String filterString) {
        return attributeText -> {
            if (attributeText == null || attributeText.isEmpty()) {
                return false;
            }
            
            try {
                if (!attributeText.equalsIgnoreCase(filterString)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            
            return true;
        };
    }

    /**
     * Splits ids into pages of 500 with subList and concatenates each page's matches. For example,
     * 1,200 ids are processed as [0,500), [500,1000) and [1000,1200), after which start reaches
     * the size and the loop stops. An empty list runs no page.
     */
    private List<Long> filterBooM(ParseResult pr, List<Long> ids, Long languageID, boolean isSymbol) {
        int pageSize = 500;
        int start = 0;
        int end = pageSize > ids.size() ? ids.size() : pageSize;
        List<Long> result = new ArrayList<Long>();
        
        while (end <= ids.size() && start < ids.size()) {
            List<Long> page = ids.subList(start, end);
            result.addAll(filterBooMPaginated(pr, page, languageID, isSymbol));
            start = end;
            end = (end + pageSize) > ids.size() ? ids.size() : end + pageSize;
        }

        return result;
    }
    
    /**
     * Evaluates a parsed BooM expression for one page of ids. The attribute type UUIDs named in
     * the expression, its number and string identifiers, select which description rows are loaded
     * in the given language. Those rows fill a CachedContext, and each id is matched against a
     * context built from its own values.
     */
    private List<Long> filterBooMPaginated(ParseResult pr, List<Long> page, Long languageID, boolean isSymbol) {
        Collection<String> typeIds = Stream.concat(
            BooM.numberIdentifiers(pr).stream(),
            BooM.stringIdentifiers(pr).stream()).collect(Collectors.toSet());
        // The SQL is assembled as text. The language id is appended as a number, both IN lists
        // come from longSqlInList and stringSqlInList, and isSymbol switches between the symbol
        // and model tables and their id columns.
        StringBuilder base = new StringBuilder("SELECT\n").
             append(isSymbol ? "  s.id,\n" : "  m.model_id,\n").
             append("  descType.uuid,\n").
             append("  langDesc.description_text\n").
             append("FROM\n").
             append(isSymbol ? "  symbol s,\n" : "  model m,\n").
             append("  language_description langDesc,\n").
             append("  description_type descType,\n").
             append("  description descr\n").
             append("WHERE\n").
             append("  langDesc.fk_language = ").append(languageID).append(" AND \n").
             append("  langDesc.fk_description = descr.id AND\n").
             append("  descr.fk_type = descType.id AND\n").
             append(isSymbol ? "descr.fk_symbol = s.id AND\n" : "descr.fk_model = m.model_id AND\n").
             append("  descType.uuid IN ").append(stringSqlInList(typeIds)).append(" AND\n").
             append(isSymbol ? "  s.id IN " : "  m.model_id IN").append(longSqlInList(page));
        
        @SuppressWarnings("unchecked")
        List<Object[]> rows = em.createNativeQuery(base.toString()).getResultList();

        // Rows are cast to (Long, String, String) in select order: object id, attribute type UUID,
        // description text.
        CachedContext context = new CachedContext();
        rows.forEach(row -> context.add((Long) row[0], (String) row[1], (String) row[2]));
        List<Long> result = new ArrayList<Long>();
        
        // Every id of the page is tested, including ids with no rows; for those ids, each lookup
        // in the context returns empty.
        for (Long id : page) {
            if (BooM.matcher(pr).match(context.createContext(id))) {
                result.add(id);
            }
        }
        
        return result;
    }

    /**
     * Renders ids as a parenthesised, comma-separated list for inline SQL. Duplicates are removed
     * through a HashSet, so [3,3,5] gives "(3,5)" in set order. An empty collection gives a
     * one-element list holding Long.MIN_VALUE, because SQL does not accept an empty IN list.
     */
    private String longSqlInList(Collection<Long> idList) {
        if (idList.isEmpty()) {
            return "(" + Long.MIN_VALUE + ")";
        }
        
        idList = new HashSet<Long>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<Long> it = idList.iterator();
        sb.append("(").append(Long.toString(it.next()));

        while (it.hasNext()) {
            sb.append(",").append(Long.toString(it.next()));
        }
        
        sb.append(")");
        return sb.toString();
    }

    /**
     * String version of longSqlInList: values are quoted and deduplicated. An empty collection
     * gives a one-element list holding a freshly generated random UUID, so the IN clause stays
     * valid SQL.
     */
    private String stringSqlInList(Collection<String> idList) {
        if (idList.isEmpty()) {
            return "('" + UUID.randomUUID().toString() + "')";
        }
        
        idList = new HashSet<String>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = idList.iterator();
        // single quotes are doubled so the values stay inside the SQL string literals
        sb.append("('").append(it.next().replace("'", "''")).append("'");

        while (it.hasNext()) {
            sb.append(",'").append(it.next().replace("'", "''")).append("'");
        }
        
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * Per-page store of attribute values, keyed by data object id and then by attribute type UUID,
     * from which BooM lookup contexts are built.
     */
    private static class CachedContext {
    
        /**
         * map: data object id -> map: attribute type uuid -> attribute value
         */
        private final Map<Long, Map<String, String>> cache = new HashMap<Long, Map<String, String>>();
        /**
         * Accepts the canonical 8-4-4-4-12 hexadecimal UUID form, ignoring case, with a version
         * digit from 1 to 5 and a variant digit of 8, 9, a or b.
         */
        private final static Pattern UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            Pattern.CASE_INSENSITIVE);
        
        public CachedContext() {
        }
    
        /**
         * A later value for the same object and type replaces the earlier one.
         */
        public void add(Long dataObjectID, String attributeTypeUUID, String attributeValue) {
            Map<String, String> values = cache.computeIfAbsent(dataObjectID, id -> new HashMap<String, String>());
            values.put(attributeTypeUUID, attributeValue);
        }
        
        /**
         * Returns empty when the object has no values at all or has no value for that type.
         */
        private Optional<String> get(Long dataOjbectID, String attributeTypeUUID) {
            Map<String, String> values = cache.get(dataOjbectID);
        
            if (values == null) {
                return Optional.empty();
            }
            
            return Optional.ofNullable(values.get(attributeTypeUUID));
        }
        
        /**
         * The context answers string lookups with the stored text and number lookups by parsing
         * that text with Double.valueOf; non-numeric text makes a number lookup throw
         * NumberFormatException.
         */
        public Context createContext(Long id) {
            return Context.createContext(uuid -> get(id, uuid), uuid -> get(id, uuid).map(doubleVal -> Double.valueOf(doubleVal)));
        }
    }
    
    /**
     * A parsed title pattern: the text to look for, whether it must equal the whole value, and
     * whether case is ignored.
     */
    private static class SimplePattern {

        public final String pattern;
        public final boolean exact;
        public final boolean ignoreCase;
        
        public SimplePattern(String pattern, boolean exact, boolean ignoreCase) {
            this.pattern = pattern;
            this.exact = exact;
            this.ignoreCase = ignoreCase;
        }
        
        /**
         * Java-side match used by the entity property, subscriber and user filters. Null or empty
         * content and an empty pattern never match. For example, the pattern "pump" with
         * ignoreCase and not exact matches "Main PUMP".
         */
        public boolean match(String content) {
            if (content == null || content.isEmpty() || pattern.isEmpty()) {
                return false;
            }
            
            String s1 = ignoreCase ? content.toLowerCase() : content;
            String s2 = ignoreCase ? pattern.toLowerCase() : pattern;
            return exact ? s1.equals(s2) : s1.contains(s2);
        }
    }
    
    /**
     * Reads flag suffixes from a title pattern and cuts them off: "/=i" or "/i=" mean exact and
     * ignore case, "/=" means exact, and "/i" means ignore case. A doubled slash before the suffix
     * turns it off, and the text is then used whole; for example, "a//i" stays "a//i" with no
     * flags.
     */
    private static SimplePattern parsePattern(String pattern) {
        boolean exactMatch = false;
        boolean ignoreCase = false;
        String patternString;
        
        if ((pattern.endsWith("/=i") && !pattern.endsWith("//=i")) || (pattern.endsWith("/i=") && !pattern.endsWith("//i="))) {
            patternString = pattern.substring(0, pattern.length() - 3);
            exactMatch = true;
            ignoreCase = true;
        } else if (pattern.endsWith("/=") && !pattern.endsWith("//=")) {
            patternString = pattern.substring(0, pattern.length() - 2);
            exactMatch = true;
        } else if (pattern.endsWith("/i") && !pattern.endsWith("//i")) {
            patternString = pattern.substring(0, pattern.length() - 2);
            ignoreCase = true;
        } else {
            patternString = pattern;
        }
        
        return new SimplePattern(patternString, exactMatch, ignoreCase);
    }
}
