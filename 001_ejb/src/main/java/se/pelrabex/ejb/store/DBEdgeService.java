/*
 * Reads chart-model edges into ValueMaps and writes client ValueMaps back to edge entities, using
 * the EntityManager `em` inherited from AbstractDBService. A read first runs one named query for
 * the base rows and keys the resulting maps by edge id. A series of collect steps then batch-query
 * by the same ids and attach titles, label bounds, user data, control points, vertex headers and
 * breakdown model UUIDs, before the list is sorted back into the caller's id order. Saves and
 * removals first check privileges and that the edge's model belongs to the target repository, then
 * lock the model and normally stamp last-modified data on the model and its repository. Removals
 * also gather history records for edges that have a history path and pass them to DBHistoryService
 * in one call after the loop.
 */
package se.pelrabex.ejb.store;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.BoundsEntity;
import se.pelrabex.ejb.entities.BreakDownEntity;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.EdgeEntity;
import se.pelrabex.ejb.entities.EdgeLanguageEntity;
import se.pelrabex.ejb.entities.EdgeUserDataEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.ModelRemovalHistoryEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;

/**
 * Stateless apart from what AbstractDBService holds; each public method does its own privilege and
 * repository checks rather than relying on the caller.
 */
public class DBEdgeService extends AbstractDBService implements EdgeService
{

    public DBEdgeService(SessionContext ctx)
    {
        super(ctx);
    }

    /**
     * Returns header-type maps with only the columns read by createEdgeHeader and the language
     * titles. An empty idList returns an empty list without querying, and ids with no matching row
     * are simply absent from the result.
     */
    @Override
    public List<ValueMap> getEdgeHeaders(List<Long> idList)
    {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty())
        {
            // Keyed by edge id so each collect step can find the map that a result row belongs to;
            // a second row for the same id would replace the first.
            Map<Long, ValueMap> vmMap = new HashMap<>();
            // JPQLResultSet hands out columns one by one in select order, so createEdgeHeader must
            // read them in exactly the order the named query selects them.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("EdgeService.listEdgeHeaders").
                    setParameter("idList", idList).getResultList());

            while (rs.nextRow())
            {
                ValueMap vm = createEdgeHeader(rs);
                long id = vm.getLong("id");
                vmMap.put(id, vm);
            }
            collectTitles(vmMap);
            valueMaps.addAll(vmMap.values());
            // HashMap values come out in no set order, so the list is sorted on its "id" values
            // against idList before it is returned.
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    /**
     * Passing a null snapshot makes collectBreakdowns keep every breakdown UUID instead of
     * filtering them against a snapshot.
     */
    @Override
    public List<ValueMap> getEdges(List<Long> idList)
    {
        return getEdgesInSnapshot(idList, null);
    }

    /**
     * Builds full maps. collectVertices runs after createEdge has stored the raw
     * "fromVertex"/"toVertex" ids and replaces them with vertex header maps, so it depends on
     * those ids already being in place. collectBreakdowns, with a non-null snapshotID, keeps only
     * the breakdown models present in that snapshot.
     */
    @Override
    public List<ValueMap> getEdgesInSnapshot(List<Long> idList, Long snapshotID)
    {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty())
        {
            Map<Long, ValueMap> vmMap = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("EdgeService.listEdges").
                    setParameter("idList", idList).getResultList());

            while (rs.nextRow())
            {
                ValueMap vm = createEdge(rs);
                long id = vm.getLong("id");
                vmMap.put(id, vm);
            }
            collectTitles(vmMap);
            collectLabelBounds(vmMap);
            collectUserData(vmMap);
            collectControlPoints(vmMap);
            collectVertices(vmMap);
            collectBreakdowns(vmMap, snapshotID);

            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    @Override
    public List<Long> saveEdges(long snapshotID, List<ValueMap> edgeMaps) throws LockException, OutOfDateException, RevisionException
    {
        // The snapshot's repository decides which privileges apply to the whole batch.
        RepositoryEntity repo = em.find(SnapshotEntity.class, snapshotID).getRepository();
        Map<String, Long> result = saveEdgesImpl(snapshotID, edgeMaps, getPrivileges(repo.getId()));
        // Values come from a LinkedHashMap keyed by edge UUID, so ids follow the order of first
        // save; two maps that end up with the same UUID yield a single id.
        return new ArrayList<>(result.values());
    }

    /**
     * Applies each map in turn and returns edge UUID to database id. Only keys present in a map
     * change the matching attribute, so a partial map updates only those fields. An exception
     * thrown partway leaves the edges handled before it already changed in the persistence
     * context.
     */
    public Map<String, Long> saveEdgesImpl(long snapshotID, List<ValueMap> edgeMaps, Privileges privileges) throws LockException, OutOfDateException, RevisionException
    {
        Map<String, Long> result = new LinkedHashMap<>();
        for (ValueMap vm : edgeMaps)
        {
            // Header maps carry only a subset of the edge fields, so saving one could not supply
            // the full state and it is rejected.
            if (vm.getType() == ValueMap.Type.HEADER)
            {
                throw new IllegalArgumentException("Cannot save a header value map");
            }
            if (!"EdgeEntity".equals(vm.getEntityTypeName()))
            {
                throw new IllegalArgumentException("Not a edge value map, type is: \"" + vm.getEntityTypeName() + "\"");
            }

            // A null Privileges means no access at all. The check sits inside the loop, so an
            // empty edgeMaps list returns an empty result without reaching it.
            if (privileges == null)
            {
                throw new AccessDeniedException("User cannot save edges in this repository");
            }

            long edgeID = vm.getLong("id");
            EdgeEntity edge = em.find(EdgeEntity.class, edgeID);
            ChartModelEntity model = em.find(ChartModelEntity.class, vm.getLong("modelID"));
            // Both the target model and, for an existing edge, that edge's current model must
            // belong to the snapshot's repository; a mismatch on either side is refused.
            // Objects.equals compares the boxed ids by value.
            Object snapshotRepositoryID = em.find(SnapshotEntity.class, snapshotID).getRepository().getId();
            if ((model != null && !Objects.equals(model.getRepositoryEntity().getId(), snapshotRepositoryID))
                    || (edge != null && !Objects.equals(edge.getModelEntity().getRepositoryEntity().getId(), snapshotRepositoryID)))
            {
                throw new AccessDeniedException("User cannot save edges in this repository");
            }

            // A revision-locked model can only be changed by users holding the EDIT_APPROVED
            // privilege.
            if (model.isRevisionLocked()
                    && !privileges.hasPrivilege(Privileges.Privilege.EDIT_APPROVED))
            {
                throw new RevisionException();
            }

            // The client's last-seen date is handed to lockModel; any LockException or
            // OutOfDateException it throws propagates and stops the remaining maps.
            lockModel(model, vm.getLastSeenDate());
            // A missing or false flag stamps the model and repository as modified; only an
            // explicit true skips it.
            if (!Boolean.TRUE.equals(vm.getBoolean("doNotUpdateLastModified")))
            {
                model.setLastModified(new Date());
                model.setLastModifiedBy(getUser());
                model.setHistoryEdited(true);
                model.getRepositoryEntity().setLastModifiedDate(new Date());
            }
            // Remembered so that breakdown handling further down skips deleting old breakdown rows
            // for an edge that has none yet.
            boolean newEdge = false;
            // An id with no existing entity creates a new edge from edgeType and the two vertex
            // ids in the map.
            if (edge == null)
            {
                newEdge = true;
                String type = vm.getString("edgeType");
                VertexEntity fromVertex = em.find(VertexEntity.class, vm.getLong("fromVertexID"));
                VertexEntity toVertex = em.find(VertexEntity.class, vm.getLong("toVertexID"));
                edge = new EdgeEntity(model, fromVertex, toVertex, type);

                // Every known language in the map gets an empty-titled language row here. The
                // languageMap loop below then finds these rows by language id and fills in their
                // titles. A missing map is only logged, and the edge is still created.
                Map<Long, Map> langMap = (Map) vm.getMap("languageMap");
                if (langMap != null)
                {
                    for (Long langID : langMap.keySet())
                    {
                        LanguageEntity lang = em.find(LanguageEntity.class, langID);
                        if (lang != null)
                        {
                            edge.getLanguages().add(new EdgeLanguageEntity("", edge, lang));
                        }
                    }
                }
                else
                {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Missing language map.");
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Edge id = " + edgeID);
                }
                {
                    // Creates an empty bounds row per known language; the labelBounds loop below
                    // finds these rows and sets their rectangles.
                    Map<Long, Rectangle> labmap = (Map) vm.getMap("labelBounds");
                    if (labmap != null)
                    for (Long langID : labmap.keySet())
                    {
                        LanguageEntity lang = em.find(LanguageEntity.class, langID);
                        if (lang != null)
                        {
                            edge.getBoundsEntitites().add(new BoundsEntity(edge, lang));
                        }
                    }
                }
                // Persisted after the child rows are attached to its collections.
                em.persist(edge);
            }
            else if (vm.containsKey("fromVertexID") && vm.containsKey("toVertexID"))
            {
                edge.setFromVertexEntity(em.find(VertexEntity.class, vm.getLong("fromVertexID")));
                edge.setToVertexEntity(em.find(VertexEntity.class, vm.getLong("toVertexID")));
            }

            // With saveHistory, path and edited flag are copied only when a non-empty path is
            // sent. Without it, the edge is always marked as edited.
            if (Boolean.TRUE.equals(vm.getBoolean("saveHistory")))
            {
                String path = vm.getString("path");
                if (path != null && !path.isEmpty())
                {
                    edge.setHistoryPath(path);
                    edge.setHistoryEdited(vm.getBoolean("edited"));
                }
            }
            else
            {
                edge.setHistoryEdited(true);
            }

            // A null or empty edgeType is ignored, so an edge never loses its type through this
            // path.
            if (vm.containsKey("edgeType"))
            {
                String type = vm.getString("edgeType");
                if (type != null && !type.isEmpty())
                {
                    edge.setEdgeType(type);
                }
            }
            if (vm.containsKey("labelColorRGB"))
            {
                edge.setLabelTextColor(vm.getInteger("labelColorRGB"));
            }
            if (vm.containsKey("labelFontName"))
            {
                edge.setLabelTextFont(vm.getString("labelFontName"));
            }
            if (vm.containsKey("labelFontStyle"))
            {
                edge.setLabelTextStyle(vm.getInteger("labelFontStyle"));
            }
            if (vm.containsKey("labelFontSize"))
            {
                edge.setLabelTextSize(vm.getInteger("labelFontSize"));
            }
            if (vm.containsKey("hideArrows"))
            {
                edge.setHideArrows(vm.getBoolean("hideArrows"));
            }
            if (vm.containsKey("uuid"))
            {
                edge.setUuid(vm.getString("uuid"));
            }
            if (vm.containsKey("routerID"))
            {
                edge.setRouterID(vm.getString("routerID"));
            }
            if (vm.containsKey("rotateLabel"))
            {
                edge.setRotateLabel(vm.getBoolean("rotateLabel"));
            }
            if (vm.containsKey("stroke"))
            {
                edge.setStroke(vm.getString("stroke"));
            }

            // Each language id either updates the edge's existing language row or adds a new one.
            // For a new edge, the rows created above are matched here, so no duplicates arise.
            if (vm.containsKey("languageMap"))
            {
                Map<Long, Map> langMap = (Map<Long, Map>) vm.getMap("languageMap");
                for (Long key : langMap.keySet())
                {
                    String title = (String) langMap.get(key).get("languageMapTitle");
                    String rawTitle = (String) langMap.get(key).get("languageMapRawTitle");
                    Boolean translated = (Boolean) langMap.get(key).get("languageMapTranslated");
                    boolean hasLanguage = false;
                    for (EdgeLanguageEntity ele : edge.getLanguages())
                    {
                        if (ele.getLanguageEntity().getId() == key)
                        {
                            hasLanguage = true;
                            ele.setTitle(title);
                            ele.setRawTitle(rawTitle);
                            ele.setTranslated(translated);
                            break;
                        }
                    }
                    if (!hasLanguage)
                    {
                        LanguageEntity lang = em.find(LanguageEntity.class, key);
                        EdgeLanguageEntity ele = new EdgeLanguageEntity(title, edge, lang);
                        ele.setRawTitle(rawTitle);
                        ele.setTranslated(translated);
                        edge.getLanguages().add(ele);
                    }
                }
            }

            // Every bounds row for the language is updated, since there is no break. A new row is
            // created only when none matched and the language exists.
            if (vm.containsKey("labelBounds"))
            {
                Map<Long, Rectangle> labelBounds = (Map<Long, Rectangle>) vm.getMap("labelBounds");
                for (Map.Entry<Long, Rectangle> entry : labelBounds.entrySet())
                {
                    boolean ok = false;
                    for (BoundsEntity bo : edge.getBoundsEntitites())
                    {
                        if (bo.getLanguageEntity().getId() == entry.getKey())
                        {
                            bo.setBounds(entry.getValue());
                            ok = true;
                        }
                    }
                    if (!ok)
                    {
                        LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                        if (lang != null)
                        {
                            BoundsEntity be = new BoundsEntity(edge, lang);
                            be.setBounds(entry.getValue());
                            em.persist(be);
                            edge.getBoundsEntitites().add(be);
                        }
                    }
                }
            }
            // userData holds the values. addedUserData names the UUIDs whose values are copied
            // from it, and removedUserData names those to detach and delete.
            Map<String, String> userData = vm.getMap("userData");

            List<String> addedData = vm.getList("addedUserData");
            if (addedData != null)
            {
                for (String uuid : addedData)
                {
                    edge.setUserData(uuid, userData.get(uuid));
                }
            }

            List<String> removedData = vm.getList("removedUserData");
            if (removedData != null)
            {
                for (String uuid : removedData)
                {
                    // removeUserData hands back the detached entity, or null when the UUID was not
                    // present, and only a returned entity is deleted.
                    EdgeUserDataEntity data = edge.removeUserData(uuid);
                    if (data != null)
                    {
                        em.remove(data);
                    }
                }
            }
            // Control points are replaced as a whole list whenever the key is present.
            if (vm.containsKey("controlPoints"))
            {
                edge.setControlPoints(vm.getList("controlPoints"));
            }

            // A non-empty list replaces all existing breakdowns with the models matching those
            // UUIDs in this snapshot. An empty list leaves the breakdowns unchanged.
            if (vm.containsKey("newBreakdownModelUUIDs"))
            {
                List<String> modelUUIDs = vm.getList("newBreakdownModelUUIDs");
                if (!modelUUIDs.isEmpty())
                {
                    // Removes repeated UUIDs while keeping first-seen order, e.g. [a, b, a]
                    // becomes [a, b].
                    modelUUIDs = new ArrayList<>(new LinkedHashSet<>(modelUUIDs));

                    if (!newEdge)
                    {
                        em.createNamedQuery("EdgeService.removeBreakdowns").
                                setParameter("edgeID", edge.getId()).executeUpdate();
                    }
                    // Only models in this snapshot are linked; UUIDs with no model there are
                    // silently dropped.
                    List<ChartModelEntity> models = em.createNamedQuery("EdgeService.modelsByUuid").setParameter("snapshotID", snapshotID).setParameter("uuidList", modelUUIDs).getResultList();

                    for (ChartModelEntity bdModel : models)
                    {
                        BreakDownEntity bd = new BreakDownEntity(bdModel, edge, true);
                        em.persist(bd);
                    }
                }
            }
            // Remove from ModelRemovalHistory table
            ModelRemovalHistoryEntity.ModelRemovalHistoryID pk = new ModelRemovalHistoryEntity.ModelRemovalHistoryID(model.getId(), edge.getUuid());
            // The key is the model id plus the edge UUID, so saving an edge again discards any
            // removal record left for it in that model.
            ModelRemovalHistoryEntity r = em.find(ModelRemovalHistoryEntity.class, pk);
            if (r != null)
            {
                em.remove(r);
            }

            result.put(edge.getUuid(), edge.getId());
        }
        return result;
    }

    /**
     * Normal removal always stamps last-modified data on the affected models.
     */
    @Override
    public void removeEdges(long repositoryID, List<Long> idList) throws LockException, OutOfDateException, RevisionException
    {
        removeEdgesImpl(repositoryID, idList, false);
    }

    /**
     * Privileges are checked once for the repository, then each id is handled in turn. Unknown ids
     * are skipped. Unlike saving, a revision-locked model is refused regardless of privileges.
     * lockModel receives the model's own lastModified date because there is no client-side
     * last-seen date here. ignoreLastModified only suppresses the timestamp and user updates.
     */
    public void removeEdgesImpl(long repositoryID, List<Long> idList, boolean ignoreLastModified) throws LockException, OutOfDateException, RevisionException
    {
        if (getPrivileges(repositoryID) == null)
        {
            throw new AccessDeniedException("User cannot remove edges in this repository");
        }
        List<ValueMap> removalHistories = new ArrayList<>();

        for (Long id : idList)
        {
            EdgeEntity edge = em.find(EdgeEntity.class, id);
            if (edge != null)
            {
                if (!Objects.equals(edge.getModelEntity().getRepositoryEntity().getId(), repositoryID))
                {
                    throw new AccessDeniedException("User cannot remove edges in this repository");
                }
                if (edge.getModelEntity().isRevisionLocked())
                {
                    throw new RevisionException();
                }
                lockModel(edge.getModelEntity(), edge.getModelEntity().getLastModified());
                if (!ignoreLastModified)
                {
                    edge.getModelEntity().setLastModified(new Date());
                    edge.getModelEntity().setLastModifiedBy(getUser());
                    edge.getModelEntity().setHistoryEdited(true);
                    edge.getModelEntity().getRepositoryEntity().setLastModifiedDate(new Date());
                }

                // A record is kept only for edges with a non-empty history path; the map built for
                // other edges is discarded.
                ValueMap removalVM = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
                if (edge.getHistoryPath() != null && !edge.getHistoryPath().isEmpty())
                {
                    removalVM.putLong("modelID", edge.getModelEntity().getId());
                    removalVM.putString("entityUUID", edge.getUuid());
                    removalVM.putString("path", edge.getHistoryPath());
                    removalHistories.add(removalVM);
                }

                // The edge is taken out of the model's collection as well as deleted, so the
                // loaded model no longer refers to the removed entity.
                edge.getModelEntity().getEdgeEntities().remove(edge);
                em.remove(edge);
            }
        }
        // All gathered records go to the history service in one call, and only when at least one
        // edge had a path.
        if (!removalHistories.isEmpty())
        {
            //saving history in separate table
            createService(DBHistoryService.class).saveRemovalHistoryForModels(removalHistories);
        }
    }

    @Override
    public List<Long> getBreakdownModelIDs(long repositoryID, long snapshotID, long edgeID)
    {
        // The UUID list for this edge is resolved to model ids within the given snapshot by
        // DBModelService.
        List<String> uuidList = getBreakDownModelUUIDs(Arrays.asList(edgeID)).get(edgeID);
        return createService(DBModelService.class).getModelsFromSnapshot(snapshotID, uuidList);

    }

    /**
     * Every requested edge id gets an entry, empty when it has no breakdowns. Only rows with a
     * null fk_symbol are read, which selects edge breakdowns rather than symbol ones. On failure
     * the id list is logged and the exception rethrown unchanged.
     */
    private Map<Long, List<String>> getBreakDownModelUUIDs(List<Long> edgeIDList)
    {
        Map<Long, List<String>> result = new HashMap<>();
        try
        {

            if (!edgeIDList.isEmpty())
            {
                for (Long edgeID : edgeIDList)
                {
                    result.put(edgeID, new ArrayList<>());
                }
                // The IN list is built by longSqlInList from Long values, so it contains only
                // numbers, commas and parentheses.
                JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery("select bd.fk_edge, m.uuid from model_breakdown bd"
                        + " inner join model m on bd.fk_model = m.model_id"
                        + " where bd.fk_symbol is null and bd.fk_edge IN " + longSqlInList(edgeIDList)).getResultList());

                while (rs.nextRow())
                {
                    // Rows give the edge id and then the model UUID. The query filters on the same
                    // ids that were pre-seeded, so get() finds a list for every row.
                    result.get(rs.nextLong()).add(
                            rs.nextString());
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, longSqlInList(edgeIDList));
            throw ex;
        }
    }

    /**
     * Builds a parenthesised SQL list from distinct ids in HashSet order; e.g. [3, 5, 3] gives
     * "(3,5)" or "(5,3)". An empty collection gives a single Long.MIN_VALUE entry, so the IN
     * clause stays syntactically valid.
     */
    private String longSqlInList(Collection<Long> idList)
    {
        if (idList.isEmpty())
        {
            return "(" + Long.MIN_VALUE + ")";
        }
        else
        {
            idList = new HashSet<>(idList);

            StringBuilder sb = new StringBuilder();
            Iterator<Long> it = idList.iterator();
            sb.append("(").append(Long.toString(it.next()));
            while (it.hasNext())
            {
                sb.append(",").append(Long.toString(it.next()));
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Reads the twelve header columns in query order. The "fromSymbol"/"toSymbol" and
     * "fromVertex"/"toVertex" keys are separate columns.
     */
    private ValueMap createEdgeHeader(JPQLResultSet rs)
    {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "EdgeEntity");
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putString("edgeType", rs.nextString());
        map.putBoolean("hideArrows", rs.nextBoolean());
        map.putLong("fromSymbol", rs.nextLong());
        map.putLong("toSymbol", rs.nextLong());
        map.putLong("modelID", rs.nextLong());
        map.putLong("repositoryID", rs.nextLong());
        map.setLastSeenDate(rs.nextDate());
        map.putString("routerID", rs.nextString());
        map.putString("modelType", rs.nextString());
        map.putString("stroke", rs.nextString());
        return map;
    }

    /**
     * Reads the twenty-one full-edge columns in query order. "fromVertex" and "toVertex" hold raw
     * ids here until collectVertices replaces them.
     */
    private ValueMap createEdge(JPQLResultSet rs)
    {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "EdgeEntity");
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putString("edgeType", rs.nextString());
        map.putBoolean("hideArrows", rs.nextBoolean());
        map.putLong("fromSymbol", rs.nextLong());
        map.putLong("toSymbol", rs.nextLong());
        map.putString("labelFontName", rs.nextString());
        map.putInteger("labelFontStyle", rs.nextInteger());
        map.putInteger("labelFontSize", rs.nextInteger());
        map.putInteger("labelColorRGB", rs.nextInteger());
        map.putLong("fromVertex", rs.nextLong());
        map.putLong("toVertex", rs.nextLong());
        map.putLong("modelID", rs.nextLong());
        map.putLong("repositoryID", rs.nextLong());
        map.setLastSeenDate(rs.nextDate());
        map.putString("routerID", rs.nextString());
        map.putString("path", rs.nextString());
        map.putBoolean("edited", rs.nextBoolean());
        map.putString("modelType", rs.nextString());
        map.putBoolean("rotateLabel", rs.nextBoolean());
        map.putString("stroke", rs.nextString());
        return map;
    }

    /**
     * Builds each edge's "languageMap" as language id to a map with title, raw title and
     * translated flag, the same shape that saveEdgesImpl reads. An edge with no language rows gets
     * no "languageMap" key. Titles read with nextStringNotNull are never null.
     */
    private void collectTitles(Map<Long, ValueMap> vmMap)
    {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values())
        {
            idList.add(vm.getLong("id"));
        }
        if (!idList.isEmpty())
        {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("EdgeService.listEdgeLanguages").
                    setParameter("idList", idList).getResultList());
            while (rs.nextRow())
            {
                long edgeID = rs.nextLong();
                long langID = rs.nextLong();
                String title = rs.nextStringNotNull();
                String rawTitle = rs.nextString();
                boolean translated = rs.nextBoolean();
                ValueMap edgeValueMap = vmMap.get(edgeID);
                Map<Long, Map> langMap = edgeValueMap.getMap("languageMap");
                if (langMap == null)
                {
                    langMap = new HashMap<>();
                    edgeValueMap.putMap("languageMap", langMap);
                }
                Map<String, Object> langMapEntry = new HashMap<>();
                langMapEntry.put("languageMapTitle", title);
                langMapEntry.put("languageMapRawTitle", rawTitle);
                langMapEntry.put("languageMapTranslated", translated);
                langMap.put(langID, langMapEntry);
            }
        }
    }

    /**
     * Stores "labelBounds" as language id to Rectangle, built from four integer columns in x, y,
     * width, height order. An edge with no bounds rows gets no key.
     */
    private void collectLabelBounds(Map<Long, ValueMap> vmMap)
    {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values())
        {
            idList.add(vm.getLong("id"));
        }
        if (!idList.isEmpty())
        {

            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("EdgeService.listLabelBounds").
                    setParameter("idList", idList).getResultList());
            while (rs.nextRow())
            {
                Long edgeID = rs.nextLong();
                Long langID = rs.nextLong();
                Rectangle bounds = new Rectangle(rs.nextInteger(), rs.nextInteger(), rs.nextInteger(), rs.nextInteger());
                ValueMap vm = vmMap.get(edgeID);
                Map boundsMap = vm.getMap("labelBounds");
                if (boundsMap == null)
                {
                    boundsMap = new HashMap();
                    vm.putMap("labelBounds", boundsMap);
                }
                boundsMap.put(langID, bounds);
            }
        }
    }

    /**
     * Stores "userData" as UUID to data string; an edge with no rows gets no key.
     */
    private void collectUserData(Map<Long, ValueMap> vmMap)
    {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values())
        {
            idList.add(vm.getLong("id"));
        }
        if (!idList.isEmpty())
        {

            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("EdgeService.listUserData").
                    setParameter("idList", idList).getResultList());
            while (rs.nextRow())
            {
                long edgeID = rs.nextLong();
                String uuid = rs.nextString();
                String data = rs.nextStringNotNull();
                ValueMap vm = vmMap.get(edgeID);
                Map dataMap = vm.getMap("userData");
                if (dataMap == null)
                {
                    dataMap = new HashMap();
                    vm.putMap("userData", dataMap);
                }
                dataMap.put(uuid, data);
            }
        }
    }

    /**
     * Every edge first gets an empty list, so "controlPoints" is always present. If a second row
     * for the same edge arrived, it would replace the first list.
     */
    private void collectControlPoints(Map<Long, ValueMap> vmMap)
    {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values())
        {
            idList.add(vm.getLong("id"));
            vm.putList("controlPoints", new ArrayList<>());
        }
        if (!idList.isEmpty())
        {

            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("EdgeService.listControlPoints").
                    setParameter("idList", idList).getResultList());
            while (rs.nextRow())
            {
                long edgeID = rs.nextLong();
                String points = rs.nextString();
                ValueMap vm = vmMap.get(edgeID);
                vm.putList("controlPoints", EdgeEntity.parsePoints(points));
            }
        }
    }

    /**
     * Collects distinct vertex ids from all edges so that vertex headers are fetched with one
     * service call. A vertex id missing from the returned headers leaves a null value under its
     * key.
     */
    private void collectVertices(Map<Long, ValueMap> vmMap)
    {
        Set<Long> vertices = new HashSet<>();

        for (ValueMap vm : vmMap.values())
        {
            vertices.add(vm.getLong("fromVertex"));
            vertices.add(vm.getLong("toVertex"));
        }
        VertexService svc = createService(DBVertexService.class);
        Map<Long, ValueMap> vertexMaps = new HashMap<>();
        for (ValueMap vm : svc.getVertexHeaders(new ArrayList<>(vertices)))
        {
            vertexMaps.put(vm.getLong("id"), vm);
        }
        for (ValueMap vm : vmMap.values())
        {
            vm.putValueMap("fromVertex", vertexMaps.get(vm.getLong("fromVertex")));
            vm.putValueMap("toVertex", vertexMaps.get(vm.getLong("toVertex")));
        }
    }

    /**
     * When a snapshot is given and any breakdowns exist, each edge's UUID list is cut down to
     * models present in that snapshot; e.g. edge 7 with [u1, u2], where only u1 is in the
     * snapshot, keeps [u1]. Every edge ends with a "breakdownModelUUIDs" list, possibly empty.
     */
    private void collectBreakdowns(Map<Long, ValueMap> vmMap, Long snapshotID)
    {
        List<Long> idList = new ArrayList<>(vmMap.keySet());
        Map<Long, List<String>> result = getBreakDownModelUUIDs(idList);
        if (snapshotID != null && result.values().stream().mapToInt(List::size).sum() > 0)
        {
            List<String> uuidsInSnapshot = createService(DBModelService.class).getModelUUIDsFromSnapshot(snapshotID,
                    result.values().stream().
                            flatMap(Collection::stream).
                            distinct().collect(Collectors.toList()));
            result.values().forEach(breakdowns -> breakdowns.retainAll(uuidsInSnapshot));
        }
        idList.forEach(id -> vmMap.get(id).putList("breakdownModelUUIDs", result.getOrDefault(id, new ArrayList<>())));
    }
}
