/*
 * Moves chart vertices between JPA entities and ValueMap transport maps. The read methods run
 * named queries over a list of ids and fill maps in column order; getVertices also attaches
 * per-language label bounds and plugin properties from vertex_property, and both pass the
 * requested ids to sortValueMaps. The write methods route each map through saveVertex, which
 * checks privileges and the repository, locks the owning model, creates or patches the entity from
 * only the keys present, and then syncs the property rows. removeVerticesImpl deletes vertices and
 * their property rows and hands any history paths to DBHistoryService in a single call at the end.
 * All work goes through the entity manager em inherited from AbstractDBService.
 */
package se.pelrabex.ejb.store;

import java.awt.Rectangle;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.BoundsEntity;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.LayerEntity;
import se.pelrabex.ejb.entities.ModelRemovalHistoryEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;

public class DBVertexService extends AbstractDBService implements VertexService
{

    /**
     * Column order here is the order in which collectProperties and saveProperties read values
     * with nextLong and nextString. The IN ? parameter is bound as a whole list through
     * NativeQuery.setListParam.
     */
    private static final String SQL_VERTEX_PROPERTIES =
            "SELECT " +
            "   fk_vertex, plugin_uuid, property_name, property_value " +
            "FROM " +
            "   vertex_property " +
            "WHERE " +
            "   fk_vertex IN ?";

    /**
     * Positional insert: it assumes the table's columns are fk_vertex, plugin_uuid, property_name
     * and property_value in that order, matching how saveProperties binds parameters 1 to 4.
     */
    private static final String SQL_ADD_VERTEX_PROPERTY =
            "INSERT INTO " +
            "   vertex_property " +
            "VALUES (?,?,?,?)";

    private static final String SQL_REMOVE_VERTEX_PROPERTY =
            "DELETE FROM " +
            "   vertex_property " +
            "WHERE " +
            "   fk_vertex = ? AND " +
            "   plugin_uuid = ? AND " +
            "   property_name = ?";

    private static final String SQL_UPDATE_VERTEX_PROPERTY =
            "UPDATE " +
            "   vertex_property " +
            "SET " +
            "   property_value = ? " +
            "WHERE " +
            "   fk_vertex = ? AND " +
            "   plugin_uuid = ? AND " +
            "   property_name = ?";

    /**
     * Used by removeVerticesImpl to clear every property row of a vertex before the vertex entity
     * is removed.
     */
    private static final String SQL_REMOVE_VERTEX_PROPERTIES =
            "DELETE FROM " +
            "   vertex_property " +
            "WHERE " +
            "   fk_vertex IN ?";

    public DBVertexService(SessionContext ctx)
    {
        super(ctx);
    }

    @Override
    public List<ValueMap> getVertexHeaders(List<Long> idList)
    {
        List<ValueMap> valueMaps = new ArrayList<>();
        // An empty id list returns an empty list without running the query.
        if (!idList.isEmpty())
        {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("VertexService.listVertexHeaders").
                    setParameter("idList", idList).getResultList());

            while (rs.nextRow())
            {
                valueMaps.add(createVertexHeader(rs));
            }
            // Query rows arrive in database order; sortValueMaps is given the "id" key and the
            // caller's idList.
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    @Override
    public List<ValueMap> getVertices(List<Long> idList)
    {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty())
        {
            // Keyed by vertex id so that label bounds and properties can later be attached to the
            // right map; a duplicate id in idList yields a single map.
            Map<Long, ValueMap> vmMap = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("VertexService.listVertices").
                    setParameter("idList", idList).getResultList());

            while (rs.nextRow())
            {
                ValueMap vm = createVertex(rs);
                long id = vm.getLong("id");
                vmMap.put(id, vm);
            }
            // Both calls fill "labelBounds" and "properties" inside the maps held by vmMap, so
            // they must run before the values are copied into the result list.
            collectLabelBounds(vmMap);
            collectProperties(vmMap);

            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    @Override
    public List<Map.Entry<Long, Boolean>> saveVertices(List<ValueMap> vertexMaps, long snapshotID) throws LockException, OutOfDateException, RevisionException
    {
        // Privileges are looked up once, from the repository that owns the snapshot, and reused
        // for every vertex.
        RepositoryEntity repo = em.find(SnapshotEntity.class, snapshotID).getRepository();
        Privileges privileges = getPrivileges(repo.getId());
        List<Map.Entry<Long, Boolean>> result = new ArrayList<>();
        for (ValueMap vm : vertexMaps)
        {
            Map.Entry<VertexEntity, Boolean> saved = saveVertex(vm, snapshotID, privileges, false);
            // Each entry pairs the vertex id with true when the vertex was newly created, in input
            // order; this path always updates the last-modified data.
            result.add(new SimpleEntry<>(saved.getKey().getId(), saved.getValue()));
        }
        return result;
    }

    /**
     * Saves the vertices; the result maps the uuid of each saved vertex to its id and whether it was created.
     * With ignoreLastModified the last modified date of the models is left as it is.
     */
    public Map<String, Map.Entry<Long, Boolean>> saveVerticesImpl(List<ValueMap> vertexMaps, long snapshotID, Privileges privileges, boolean ignoreLastModified) throws LockException, OutOfDateException, RevisionException
    {
        // LinkedHashMap keeps input order; when two maps share a uuid, the later one replaces the
        // earlier entry.
        Map<String, Map.Entry<Long, Boolean>> result = new LinkedHashMap<>();
        for (ValueMap vm : vertexMaps)
        {
            Map.Entry<VertexEntity, Boolean> saved = saveVertex(vm, snapshotID, privileges, ignoreLastModified);
            result.put(saved.getKey().getUuid(), new SimpleEntry<>(saved.getKey().getId(), saved.getValue()));
        }
        return result;
    }

    public void removeVerticesImpl(long snapshotID, List<Long> idList, boolean ignoreLastModified) throws LockException, OutOfDateException, RevisionException
    {
        long repositoryID = em.find(SnapshotEntity.class, snapshotID).getRepository().getId();
        // A null privilege set means the user has no access to the snapshot's repository.
        if (getPrivileges(repositoryID) == null)
        {
            throw new AccessDeniedException("User cannot remove vertices in this repository");
        }
        List<ValueMap> removalHistories = new ArrayList<>();

        for (Long id : idList)
        {
            VertexEntity vertex = em.find(VertexEntity.class, id);
            // Ids that no longer resolve to a vertex are skipped without error.
            if (vertex != null)
            {
                ChartModelEntity model = vertex.getModelEntity();
                // Checked per vertex, so vertices earlier in the list have already been handled
                // when this throws.
                if (!Objects.equals(model.getRepositoryEntity().getId(), repositoryID))
                {
                    throw new AccessDeniedException("User cannot remove vertices in this repository");
                }
                // Unlike saveVertex, there is no EDIT_APPROVED exception here: any revision-locked
                // model blocks removal.
                if (model.isRevisionLocked())
                {
                    throw new RevisionException();
                }
                // Passes the model's own last-modified date, not a date the client last saw.
                lockModel(model, model.getLastModified());
                if (!ignoreLastModified)
                {
                    model.setLastModified(new Date());
                    model.setLastModifiedBy(getUser());
                    model.setHistoryEdited(true);
                    model.getRepositoryEntity().setLastModifiedDate(new Date());
                }

                // A removal record is kept only for vertices with a non-empty history path.
                if (vertex.getHistoryPath() != null && !vertex.getHistoryPath().isEmpty())
                {
                    ValueMap removalVM = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
                    removalVM.putLong("modelID", model.getId());
                    removalVM.putString("entityUUID", vertex.getUuid());
                    removalVM.putString("path", vertex.getHistoryPath());
                    removalHistories.add(removalVM);
                }

                // Property rows are deleted through native SQL before the entity, so that no row
                // is left pointing at the removed vertex id.
                new NativeQuery.Longs(em, SQL_REMOVE_VERTEX_PROPERTIES)
                        .setListParam(1, Arrays.asList(id)).executeUpdate();
                // Detaching the vertex from the model's collection keeps the loaded model
                // consistent with the removal.
                model.getVertexEntities().remove(vertex);
                em.remove(vertex);
            }
        }
        // Histories are collected during the loop and saved in one batch, and only when at least
        // one exists.
        if (!removalHistories.isEmpty())
        {
            //saving history in separate table
            createService(DBHistoryService.class).saveRemovalHistoryForModels(removalHistories);
        }
    }

    @SuppressWarnings("unchecked")
    private Map.Entry<VertexEntity, Boolean> saveVertex(ValueMap vm, long snapshotID, Privileges privileges, boolean ignoreLastModified) throws LockException, OutOfDateException, RevisionException
    {
        // Header maps carry only ids and a timestamp, not the fields needed to save.
        if (vm.getType() == ValueMap.Type.HEADER)
        {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"VertexEntity".equals(vm.getEntityTypeName()))
        {
            throw new IllegalArgumentException("Not a vertex value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        if (privileges == null)
        {
            throw new AccessDeniedException("User cannot save vertices in this repository");
        }

        // If the id is missing or unknown, a new vertex is created, and its model then comes from
        // "modelID" instead of the existing vertex.
        Long vertexID = vm.getLong("id");
        VertexEntity vertex = vertexID == null ? null : em.find(VertexEntity.class, vertexID);
        ChartModelEntity model = vertex == null ? em.find(ChartModelEntity.class, vm.getLong("modelID")) : vertex.getModelEntity();
        Object snapshotRepositoryID = em.find(SnapshotEntity.class, snapshotID).getRepository().getId();
        // Objects.equals compares the boxed ids by value; == would compare Long references.
        if (!Objects.equals(model.getRepositoryEntity().getId(), snapshotRepositoryID))
        {
            throw new AccessDeniedException("User cannot save vertices in this repository");
        }

        // A revision-locked model can still be edited by users who hold EDIT_APPROVED.
        if (model.isRevisionLocked()
                && !privileges.hasPrivilege(Privileges.Privilege.EDIT_APPROVED))
        {
            throw new RevisionException();
        }

        // Locks the model against the date the client last saw, as returned by the read methods,
        // so a stale client can be rejected.
        lockModel(model, vm.getLastSeenDate());
        // Either the method argument or a per-map "doNotUpdateLastModified" flag set to true skips
        // the last-modified and history-edited stamping.
        if (!ignoreLastModified && !Boolean.TRUE.equals(vm.getBoolean("doNotUpdateLastModified")))
        {
            model.setLastModified(new Date());
            model.setLastModifiedBy(getUser());
            model.setHistoryEdited(true);
            model.getRepositoryEntity().setLastModifiedDate(new Date());
        }

        boolean newVertex = false;
        if (vertex == null)
        {
            newVertex = true;
            // A new vertex needs its symbol at construction, taken from "symbolID".
            vertex = new VertexEntity(model, em.find(SymbolEntity.class, vm.getLong("symbolID")));
            em.persist(vertex);
        }
        else if (vm.containsKey("symbolID"))
        {
            // An existing vertex changes symbol only when the map contains "symbolID".
            vertex.setSymbolEntity(em.find(SymbolEntity.class, vm.getLong("symbolID")));
        }

        // With saveHistory set and a non-empty path, the path and the map's "edited" flag are
        // stored; with saveHistory set but an empty path, nothing changes; without saveHistory the
        // vertex is marked edited.
        if (Boolean.TRUE.equals(vm.getBoolean("saveHistory")))
        {
            String path = vm.getString("path");
            if (path != null && !path.isEmpty())
            {
                vertex.setHistoryPath(path);
                vertex.setHistoryEdited(vm.getBoolean("edited"));
            }
        }
        else
        {
            vertex.setHistoryEdited(true);
        }

        // Every field from here on is written only when its key is present, so a partial map
        // patches the vertex and leaves the other columns as they were.
        if (vm.containsKey("uuid"))
        {
            vertex.setUuid(vm.getString("uuid"));
        }
        if (vm.containsKey("x"))
        {
            vertex.setX(vm.getInteger("x"));
        }
        if (vm.containsKey("y"))
        {
            vertex.setY(vm.getInteger("y"));
        }
        if (vm.containsKey("width"))
        {
            vertex.setWidth(vm.getInteger("width"));
        }
        if (vm.containsKey("height"))
        {
            vertex.setHeight(vm.getInteger("height"));
        }
        if (vm.containsKey("labelFontName"))
        {
            vertex.setLabelTextFont(vm.getString("labelFontName"));
        }
        if (vm.containsKey("labelFontStyle"))
        {
            vertex.setLabelTextStyle(vm.getInteger("labelFontStyle"));
        }
        if (vm.containsKey("labelFontSize"))
        {
            vertex.setLabelTextSize(vm.getInteger("labelFontSize"));
        }
        if (vm.containsKey("labelColorRGB"))
        {
            vertex.setLabelTextColor(vm.getInteger("labelColorRGB"));
        }
        if (vm.containsKey("owningDataObject"))
        {
            vertex.setOwningDataObject(vm.getBoolean("owningDataObject"));
        }
        if (vm.containsKey("zOrder"))
        {
            vertex.setzOrder(vm.getInteger("zOrder"));
        }
        if (vm.containsKey("breakDownSymbol"))
        {
            vertex.setBreakDownSymbol(vm.getBoolean("breakDownSymbol"));
        }
        if (vm.containsKey("imageName"))
        {
            vertex.setImageName(vm.getString("imageName"));
        }
        if (vm.containsKey("showLabel"))
        {
            vertex.setShowLabel(vm.getBoolean("showLabel"));
        }
        if (vm.containsKey("lockLabel"))
        {
            vertex.setLockLabel(vm.getBoolean("lockLabel"));
        }
        if (vm.containsKey("centerLabel"))
        {
            vertex.setCenterLabel(vm.getBoolean("centerLabel"));
        }
        if (vm.containsKey("manualLabelColor"))
        {
            vertex.setManualLabelColor(vm.getBoolean("manualLabelColor"));
        }
        if (vm.containsKey("lockProportions"))
        {
            vertex.setLockProportions(vm.getBoolean("lockProportions"));
        }
        if (vm.containsKey("elidable"))
        {
            vertex.setElidable(vm.getBoolean("elidable"));
        }
        if (vm.containsKey("locked"))
        {
            vertex.setLocked(vm.getBoolean("locked"));
        }
        if (vm.containsKey("border"))
        {
            vertex.setBorder(vm.getString("border"));
        }
        if (vm.containsKey("colorTransformer"))
        {
            // Missing transformer entries become null; values are read as Number and converted, so
            // a hue of 0.5 given as a double is stored as 0.5f.
            Map<String, Number> transformer = vm.getMap("colorTransformer");
            Number rgb = transformer.get("rgb");
            Number hue = transformer.get("hue");
            Number saturation = transformer.get("saturation");
            Number brightness = transformer.get("brightness");
            vertex.setTransformRGB(rgb == null ? null : rgb.intValue());
            vertex.setTransformHue(hue == null ? null : hue.floatValue());
            vertex.setTransformSat(saturation == null ? null : saturation.floatValue());
            vertex.setTransformBr(brightness == null ? null : brightness.floatValue());
        }
        if (vm.containsKey("fk_layer"))
        {
            Long layerID = vm.getLong("fk_layer");
            // A null or 0 layer id clears the layer; for example, "fk_layer" 0 detaches the vertex
            // from its layer.
            vertex.setLayer(layerID == null || layerID == 0 ? null : em.find(LayerEntity.class, layerID));
        }

        if (vm.containsKey("labelBounds"))
        {
            // Keyed by language id, the same shape that collectLabelBounds produces when reading.
            Map<Long, Rectangle> labelBounds = (Map<Long, Rectangle>) vm.getMap("labelBounds");
            for (Map.Entry<Long, Rectangle> entry : labelBounds.entrySet())
            {
                boolean ok = false;
                for (BoundsEntity bo : vertex.getBoundsEntitites())
                {
                    if (bo.getLanguageEntity().getId() == entry.getKey())
                    {
                        bo.setBounds(entry.getValue());
                        ok = true;
                    }
                }
                // A language with no existing bounds gets a new BoundsEntity; ids that do not
                // resolve to a language are skipped.
                if (!ok)
                {
                    LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                    if (lang != null)
                    {
                        BoundsEntity be = new BoundsEntity(vertex, lang);
                        be.setBounds(entry.getValue());
                        em.persist(be);
                        vertex.getBoundsEntitites().add(be);
                    }
                }
            }
        }

        // Maps plugin uuid to property name to value; without the key the stored properties are
        // untouched, while an empty map deletes all of them.
        Map<String, Map<String, String>> properties = vm.getMap("properties");
        if (properties != null)
        {
            saveProperties(vertex.getId(), properties, newVertex);
        }

        // Remove from ModelRemovalHistory table
        ModelRemovalHistoryEntity.ModelRemovalHistoryID pk = new ModelRemovalHistoryEntity.ModelRemovalHistoryID(model.getId(), vertex.getUuid());
        // Saving a vertex whose uuid is recorded as removed from this model deletes that record,
        // keyed by model id and uuid.
        ModelRemovalHistoryEntity r = em.find(ModelRemovalHistoryEntity.class, pk);
        if (r != null)
        {
            em.remove(r);
        }

        // The flag is true only when this call created the vertex.
        return new SimpleEntry<>(vertex, newVertex);
    }

    private void saveProperties(long vertexID, Map<String, Map<String, String>> properties, boolean newVertex)
    {
        // existing holds the stored "plugin#name" keys and current holds the submitted ones; their
        // difference decides which rows are deleted.
        Set<String> existing = new HashSet<>();
        Set<String> current = new HashSet<>();
        // Flushes pending entity changes, including a newly persisted vertex, before native SQL
        // refers to fk_vertex.
        em.flush();
        // A new vertex cannot have stored rows yet, so the lookup is skipped.
        if (!newVertex)
        {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_VERTEX_PROPERTIES)
                    .setListParam(1, Arrays.asList(vertexID)).getResultSet();
            while (rs.nextRow())
            {
                rs.nextLong(); // vertex id
                // Key format is plugin uuid, "#", property name, for example "p1#color".
                existing.add(rs.nextString() + "#" + rs.nextString());
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : properties.entrySet())
        {
            String pluginUUID = entry.getKey();
            for (Map.Entry<String, String> pluginEntry : entry.getValue().entrySet())
            {
                String name = pluginEntry.getKey();
                String value = pluginEntry.getValue();
                String key = pluginUUID + "#" + name;
                current.add(key);
                // A key already stored is updated in place; any other key is inserted as a new
                // row.
                if (existing.contains(key))
                {
                    Query query = em.createNativeQuery(SQL_UPDATE_VERTEX_PROPERTY);
                    query.setParameter(1, value);
                    query.setParameter(2, vertexID);
                    query.setParameter(3, pluginUUID);
                    query.setParameter(4, name);
                    query.executeUpdate();
                }
                else
                {
                    Query query = em.createNativeQuery(SQL_ADD_VERTEX_PROPERTY);
                    query.setParameter(1, vertexID);
                    query.setParameter(2, pluginUUID);
                    query.setParameter(3, name);
                    query.setParameter(4, value);
                    query.executeUpdate();
                }
            }
        }
        // Remove rows no longer present
        for (String key : existing)
        {
            // Example: stored {p1#a, p1#b} and submitted {p1#a} delete only p1#b.
            if (!current.contains(key))
            {
                String[] parts = key.split("#");
                Query query = em.createNativeQuery(SQL_REMOVE_VERTEX_PROPERTY);
                query.setParameter(1, vertexID);
                query.setParameter(2, parts[0]);
                query.setParameter(3, parts[1]);
                query.executeUpdate();
            }
        }
    }

    private ValueMap createVertexHeader(JPQLResultSet rs)
    {
        // NOTICE: the order must correspond to the selection in VertexService.listVertexHeaders
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "VertexEntity");
        // Each next call moves one column forward, so the order of these reads is the column order
        // of the query.
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putLong("modelID", rs.nextLong());
        map.putLong("symbolID", rs.nextLong());
        map.putLong("repositoryID", rs.nextLong());
        // The timestamp read here is what saveVertex later hands to lockModel through
        // getLastSeenDate.
        map.setLastSeenDate(rs.nextDate());
        return map;
    }

    private ValueMap createVertex(JPQLResultSet rs)
    {
        // NOTICE: the order must correspond to the selection in VertexService.listVertices
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "VertexEntity");
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putLong("modelID", rs.nextLong());
        map.putLong("symbolID", rs.nextLong());
        map.putLong("repositoryID", rs.nextLong());
        map.setLastSeenDate(rs.nextDate());
        map.putInteger("x", rs.nextInteger());
        map.putInteger("y", rs.nextInteger());
        map.putInteger("width", rs.nextInteger());
        map.putInteger("height", rs.nextInteger());
        map.putString("labelFontName", rs.nextString());
        map.putInteger("labelFontStyle", rs.nextInteger());
        map.putInteger("labelFontSize", rs.nextInteger());
        map.putInteger("labelColorRGB", rs.nextInteger());
        map.putBoolean("owningDataObject", rs.nextBoolean());
        map.putInteger("zOrder", rs.nextInteger());
        map.putBoolean("breakDownSymbol", rs.nextBoolean());
        map.putString("imageName", rs.nextString());
        map.putBoolean("showLabel", rs.nextBoolean());
        map.putBoolean("lockLabel", rs.nextBoolean());
        map.putBoolean("centerLabel", rs.nextBoolean());
        map.putBoolean("manualLabelColor", rs.nextBoolean());
        map.putBoolean("lockProportions", rs.nextBoolean());
        // Rebuilt into the same "colorTransformer" map shape that saveVertex reads, so a read map
        // can be saved back unchanged.
        Map<String, Number> transformer = new HashMap<>();
        transformer.put("rgb", rs.nextInteger());
        transformer.put("hue", rs.nextFloat());
        transformer.put("saturation", rs.nextFloat());
        transformer.put("brightness", rs.nextFloat());
        map.putMap("colorTransformer", transformer);
        map.putBoolean("elidable", rs.nextBoolean());
        map.putBoolean("locked", rs.nextBoolean());
        map.putString("border", rs.nextString());
        map.putLong("fk_layer", rs.nextLong());
        // "path" and "edited" are the same keys that saveVertex reads when "saveHistory" is set.
        map.putString("path", rs.nextString());
        map.putBoolean("edited", rs.nextBoolean());
        return map;
    }

    private void collectLabelBounds(Map<Long, ValueMap> vmMap)
    {
        List<Long> idList = new ArrayList<>(vmMap.keySet());
        if (!idList.isEmpty())
        {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("VertexService.listLabelBounds").
                    setParameter("idList", idList).getResultList());
            while (rs.nextRow())
            {
                Long vertexID = rs.nextLong();
                Long langID = rs.nextLong();
                // Four consecutive integer columns become x, y, width and height, in that order.
                Rectangle bounds = new Rectangle(rs.nextInteger(), rs.nextInteger(), rs.nextInteger(), rs.nextInteger());
                ValueMap vm = vmMap.get(vertexID);
                // Created lazily, so a vertex without any bounds rows has no "labelBounds" key at
                // all.
                Map boundsMap = vm.getMap("labelBounds");
                if (boundsMap == null)
                {
                    boundsMap = new HashMap();
                    vm.putMap("labelBounds", boundsMap);
                }
                // Keyed by language id, matching what saveVertex expects under "labelBounds".
                boundsMap.put(langID, bounds);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void collectProperties(Map<Long, ValueMap> vmMap)
    {
        for (ValueMap vm : vmMap.values())
        {
            // Every vertex gets an empty map first, so vertices without property rows still carry
            // "properties", and saving them back deletes nothing.
            vm.putMap("properties", new HashMap());
        }
        if (!vmMap.isEmpty())
        {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_VERTEX_PROPERTIES).
                    setListParam(1, vmMap.keySet()).getResultSet();
            while (rs.nextRow())
            {
                long vertexID = rs.nextLong();
                String pluginUUID = rs.nextString();
                // Rows are grouped first by vertex and then by plugin uuid, with each plugin's map
                // created on first use.
                Map propsMap = vmMap.get(vertexID).getMap("properties");
                Map pluginMap = (Map) propsMap.get(pluginUUID);
                if (pluginMap == null)
                {
                    pluginMap = new HashMap();
                    propsMap.put(pluginUUID, pluginMap);
                }
                // The remaining two columns are property name and then value.
                pluginMap.put(rs.nextString(), rs.nextString());
            }
        }
    }
}
