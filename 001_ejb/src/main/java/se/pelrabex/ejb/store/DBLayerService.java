/*
 * Reads and writes chart layers and layer types through named JPQL queries, turning result rows
 * into ValueMap objects and saving ValueMaps back as entities. Layer headers are built row by row.
 * Full layers add a nested layer type map from getLayerTypes, which in turn attaches per-language
 * titles with one more query. Writes first ask getPrivileges about the affected repository, and a
 * null result means access is denied. Each successful change stamps that repository's last
 * modified date, and saving a layer type also renumbers the z order of the layer types that share
 * its model type.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.LanguageLayerEntity;
import se.pelrabex.ejb.entities.LayerEntity;
import se.pelrabex.ejb.entities.LayerTypeEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Queries go through the inherited em field, and access checks through the inherited
 * getPrivileges.
 */
public class DBLayerService extends AbstractDBService implements LayerService {

    public DBLayerService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public List<ValueMap> getLayerHeaders(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        // An empty id list returns an empty list without running the query.
        if (!idList.isEmpty()) {
            // Rows are keyed by layer id, so a layer returned twice ends up once. The HashMap
            // keeps no order, which is why the list is handed to sortValueMaps with idList
            // afterwards.
            Map<Long, ValueMap> vmMap = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("LayerService.listLayerHeaders")
                    .setParameter("idList", idList)
                    .getResultList());
            while (rs.nextRow()) {
                ValueMap vm = createLayerHeader(rs);
                Long layerID = vm.getLong("id");
                vmMap.put(layerID, vm);
            }
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    /**
     * Turns each header into a FULL map in place and swaps its plain layerType id for the type's
     * full map, while layerTypeID keeps the number. vmMap holds the same objects as result, so
     * what collectLayerTypes changes shows up in the returned list.
     */
    public List<ValueMap> getLayers(List<Long> idList) {
        List<ValueMap> result = getLayerHeaders(idList);
        Map<Long, ValueMap> vmMap = new HashMap<>();
        for (ValueMap vm : result) {
            vm.setType(ValueMap.Type.FULL);
            Long layerID = vm.getLong("id");
            vmMap.put(layerID, vm);
        }
        collectLayerTypes(vmMap);
        return result;
    }

    public List<ValueMap> getLayerHeadersInModel(long modelID) {
        return getLayerHeadersInModels(Arrays.asList(modelID));
    }

    /**
     * The query yields layer ids for the given models, and getLayerHeaders loads them; no matching
     * layers gives an empty list.
     */
    public List<ValueMap> getLayerHeadersInModels(Collection<Long> modelIds) {
        return getLayerHeaders(em.createNamedQuery("LayerService.layersInModels")
                .setParameter("models", modelIds)
                .getResultList());
    }

    public List<ValueMap> getLayersInModel(long modelID) {
        return getLayersInModels(Arrays.asList(modelID));
    }

    /**
     * Same id lookup as getLayerHeadersInModels, but returns full layers with their nested layer
     * types.
     */
    public List<ValueMap> getLayersInModels(Collection<Long> modelIds) {
        return getLayers(em.createNamedQuery("LayerService.layersInModels")
                .setParameter("models", modelIds)
                .getResultList());
    }

    public List<ValueMap> getAllLayerTypes(long repositoryID) {
        return getLayerTypes((List<Long>) em.createNamedQuery("LayerService.layerTypesInRepository")
                .setParameter("repositoryID", repositoryID)
                .getResultList());
    }

    public List<ValueMap> getLayerTypesForModelType(long repositoryID, String modelType) {
        List<Long> idList = em.createNamedQuery("LayerService.layerTypesForModelType")
                .setParameter("modelType", modelType)
                .setParameter("repositoryID", repositoryID)
                .getResultList();
        return getLayerTypes(idList);
    }

    /**
     * Layer type maps are FULL from the start. The LinkedHashMap keeps the query's row order until
     * sortValueMaps reorders against idList. collectLayerTypeTitles needs the maps while they are
     * still keyed by type id.
     */
    public List<ValueMap> getLayerTypes(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            Map<Long, ValueMap> vmMap = new LinkedHashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("LayerService.layerTypes")
                    .setParameter("idList", idList)
                    .getResultList());
            while (rs.nextRow()) {
                ValueMap vm = createLayerTypes(rs);
                Long layerTypeID = vm.getLong("id");
                vmMap.put(layerTypeID, vm);
            }
            collectLayerTypeTitles(vmMap);
            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    /**
     * Every layer that uses one of these types is removed first through removeLayers, which makes
     * its own repository checks. Ids with no stored layer type are skipped in the check loop but
     * still go to the bulk delete.
     */
    public void removeLayerTypes(List<Long> idList) {
        if (!idList.isEmpty()) {
            List layerIds = em.createNamedQuery("LayerService.layersForTypes")
                    .setParameter("idList", idList)
                    .getResultList();
            removeLayers(layerIds);
            for (Long id : idList) {
                LayerTypeEntity l = em.find(LayerTypeEntity.class, id);
                if (l != null) {
                    // A null privileges object means no access, and the exception stops the loop
                    // before the bulk delete runs.
                    if (getPrivileges(l.getRepositoryID()) == null) {
                        throw new AccessDeniedException("User cannot remove layer types in repository with id=" + l.getRepositoryID());
                    }
                    RepositoryEntity rep = em.find(RepositoryEntity.class, l.getRepositoryID());
                    rep.setLastModifiedDate(new Date());
                }
            }
            em.createNamedQuery("LayerService.removeLayerTypes")
                    .setParameter("idList", idList)
                    .executeUpdate();
        }
    }

    /**
     * Only creates layers. The map must be FULL, of entity type LayerEntity, carry id 0, and the
     * user must hold privileges in its repository; otherwise it throws before anything is
     * persisted. Model and layer type are looked up by the modelID and layerTypeID values, and the
     * entity's id is read after persist.
     */
    public long saveLayer(ValueMap vm) {
        if (vm.getType() != ValueMap.Type.FULL) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"LayerEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a layer type value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        long repositoryID = vm.getLong("repositoryID");
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot create layers in this repository");
        }
        if (vm.getLong("id") != 0) {
            throw new UnsupportedOperationException("Cannot save changes to existing layers.");
        }
        ChartModelEntity model = em.find(ChartModelEntity.class, vm.getLong("modelID"));
        LayerTypeEntity layerType = em.find(LayerTypeEntity.class, vm.getLong("layerTypeID"));
        LayerEntity layer = new LayerEntity(model, layerType);
        layer.setUuid(vm.getString("uuid"));
        em.persist(layer);
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        rep.setLastModifiedDate(new Date());
        return layer.getId();
    }

    /**
     * Creates the type when id is 0, then runs the same update path for new and existing types.
     * languageMap is required, and each entry must hold languageMapTitle and
     * languageMapTranslated, the keys collectLayerTypeTitles writes. A missing translated flag
     * fails when it is unboxed to boolean.
     */
    public long saveLayerType(ValueMap vm) {
        if (vm.getType() != ValueMap.Type.FULL) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"LayerTypeEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a layer type value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        long repositoryID = vm.getLong("repositoryID");
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot create layer types in this repository");
        }
        long typeID = vm.getLong("id");
        Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
        // A new type gets one LanguageLayerEntity per language entry, and its id replaces 0 so the
        // update steps below find the entity.
        if (typeID == 0) {
            LayerTypeEntity entity = new LayerTypeEntity(vm.getString("modelType"), repositoryID);
            entity.setUuid(vm.getString("uuid"));
            em.persist(entity);
            for (Map.Entry<Long, Map<String, Object>> entry : langMap.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                String title = (String) entry.getValue().get("languageMapTitle");
                boolean translated = (boolean) entry.getValue().get("languageMapTranslated");
                LanguageLayerEntity layerLang = new LanguageLayerEntity(title, entity, lang);
                layerLang.setTranslated(translated);
                em.persist(layerLang);
            }
            typeID = entity.getId();
        }

        LayerTypeEntity entity = em.find(LayerTypeEntity.class, typeID);
        // Checked against the stored entity's repository, which for an existing type may differ
        // from the repositoryID in the map.
        if (getPrivileges(entity.getRepositoryID()) == null) {
            throw new AccessDeniedException("User cannot change layer types in this repository");
        }
        String modelType = vm.getString("modelType");
        entity.setModelType(modelType);
        // Only an existing language row with the same language is updated; a language the type has
        // no row for is not added on this path.
        for (Map.Entry<Long, Map<String, Object>> entry : langMap.entrySet()) {
            LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
            String title = (String) entry.getValue().get("languageMapTitle");
            boolean translated = (boolean) entry.getValue().get("languageMapTranslated");
            for (LanguageLayerEntity langEntry : entity.getLanguages()) {
                if (langEntry.getLanguage().equals(lang)) {
                    langEntry.setTitle(title);
                    langEntry.setTranslated(translated);
                    break;
                }
            }
        }

        String objectTypes = vm.getString("objectTypes");
        entity.setObjectTypes(objectTypes);
        String iconURL = vm.getString("iconURL");
        entity.setIconURL(iconURL);
        // The old z order is kept before it is overwritten, because the comparator uses it to
        // break ties.
        int oldZ = entity.getzOrder();
        entity.setzOrder(vm.getInteger("zOrder"));

        // typeID is reassigned above, so this effectively final copy is what the anonymous
        // comparator may capture.
        long currentId = typeID;
        // Renumber the z order of all layer types of this model type; on equal z order
        // the old position of the edited type decides which one comes first
        List<ValueMap> layerTypeMaps = getLayerTypesForModelType(repositoryID, entity.getModelType());
        // Ties on zOrder that involve the edited type are broken by the direction of its move.
        // Example: edited type moved from 2 to 1 while another has 1: compare(1, 2) is negative,
        // so the edited one sorts first. Moving from 0 to 1 gives compare(1, 0), positive, so it
        // sorts after. An unchanged value gives 0, and the stable sort keeps list order.
        Collections.sort(layerTypeMaps, new Comparator<ValueMap>() {

            @Override
            public int compare(ValueMap o1, ValueMap o2) {
                long id1 = o1.getLong("id");
                long id2 = o2.getLong("id");
                int z1 = o1.getInteger("zOrder");
                int z2 = o2.getInteger("zOrder");
                if (z1 == z2 && id1 == currentId) {
                    return Integer.compare(z1, oldZ);
                } else if (z1 == z2 && id2 == currentId) {
                    return Integer.compare(oldZ, z2);
                } else {
                    return Integer.compare(z1, z2);
                }
            }
        });

        // Numbers the sorted types 0, 1, 2 and so on through their managed entities, closing gaps
        // and splitting ties; z orders 0, 1, 1, 5 become 0, 1, 2, 3.
        int newZOrder = 0;
        for (ValueMap layerTypeMap : layerTypeMaps) {
            LayerTypeEntity layerType = em.find(LayerTypeEntity.class, layerTypeMap.getLong("id"));
            layerType.setzOrder(newZOrder++);
        }

        if (Boolean.TRUE.equals(vm.getBoolean("applyRules"))) {
        }

        // The repository stamped is the one named in the map, not the entity's.
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        rep.setLastModifiedDate(new Date());
        return typeID;
    }

    /**
     * Reads columns in the query's select order: id, uuid, layer type id, model id, repository id.
     * The type id is stored twice so collectLayerTypes can replace layerType with a nested map
     * while layerTypeID keeps the number.
     */
    private ValueMap createLayerHeader(JPQLResultSet rs) {
        ValueMap vm = new ValueMap(ValueMap.Type.HEADER, "LayerEntity");
        vm.putLong("id", rs.nextLong());
        vm.putString("uuid", rs.nextString());
        vm.putLong("layerTypeID", rs.nextLong());
        vm.putLong("layerType", vm.getLong("layerTypeID"));
        vm.putLong("modelID", rs.nextLong());
        vm.putLong("repositoryID", rs.nextLong());
        return vm;
    }

    /**
     * Reads columns in a fixed order that has to match the select list of the layerTypes query.
     */
    private ValueMap createLayerTypes(JPQLResultSet rs) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "LayerTypeEntity");
        vm.putLong("id", rs.nextLong());
        vm.putString("uuid", rs.nextString());
        vm.putInteger("zOrder", rs.nextInteger());
        vm.putString("modelType", rs.nextString());
        vm.putString("objectTypes", rs.nextStringNotNull());
        vm.putString("iconURL", rs.nextString());
        vm.putLong("repositoryID", rs.nextLong());
        // Title will be set in another query for languages

        return vm;
    }

    /**
     * Gathers distinct type ids so all types load in one getLayerTypes call, then links each layer
     * to its type by linear search. A layer whose type is not returned keeps the plain id under
     * layerType.
     */
    private void collectLayerTypes(Map<Long, ValueMap> vmMap) {
        Set<Long> layerTypeIDs = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            layerTypeIDs.add(vm.getLong("layerType"));
        }
        if (!layerTypeIDs.isEmpty()) {
            List<ValueMap> types = getLayerTypes(new ArrayList<>(layerTypeIDs));
            for (ValueMap vm : vmMap.values()) {
                long typeID = vm.getLong("layerType");
                for (ValueMap type : types) {
                    if (typeID == type.getLong("id")) {
                        vm.putValueMap("layerType", type);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each row is one type and language pair. Titles are grouped per type into languageMap, keyed
     * by language id, each as a map with languageMapTitle and languageMapTranslated. A type with
     * no rows gets no languageMap. Rows are looked up by type id, so each must belong to a type in
     * vmMap.
     */
    private void collectLayerTypeTitles(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
        }
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("LayerService.listLayerTitles")
                    .setParameter("idList", idList)
                    .getResultList());
            while (rs.nextRow()) {
                Long layerTypeID = rs.nextLong();
                String title = rs.nextStringNotNull();
                Long langID = rs.nextLong();
                boolean translated = rs.nextBoolean();
                ValueMap vm = vmMap.get(layerTypeID);
                Map<Long, Map<String, Object>> langMaps = vm.getMap("languageMap");
                if (langMaps == null) {
                    langMaps = new HashMap<>();
                    vm.putMap("languageMap", langMaps);
                }
                Map<String, Object> langMap = new HashMap<>();
                langMap.put("languageMapTitle", title);
                langMap.put("languageMapTranslated", translated);

                langMaps.put(langID, langMap);
            }
        }
    }

    /**
     * Every repository is checked before any date or row changes, so a denial in one of them stops
     * the whole removal. The vertex update runs before the delete, while the layers still exist.
     */
    private void removeLayers(List<Long> idList) {
        if (!idList.isEmpty()) {
            List<Long> repoIDs = em.createNamedQuery("LayerService.repositoriesForLayers")
                    .setParameter("idList", idList)
                    .getResultList();
            for (long repoID : repoIDs) {
                if (getPrivileges(repoID) == null) {
                    throw new AccessDeniedException("User cannot remove layers in repository with id=" + repoID);
                }
            }
            for (long repoID : repoIDs) {
                RepositoryEntity rep = em.find(RepositoryEntity.class, repoID);
                rep.setLastModifiedDate(new Date());
            }
            em.createNamedQuery("LayerService.updateVerticesForRemovedLayer")
                    .setParameter("idList", idList)
                    .executeUpdate();
            em.createNamedQuery("LayerService.removeLayer")
                    .setParameter("idList", idList)
                    .executeUpdate();
        }
    }
}
