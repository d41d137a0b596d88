/*
 * Stores and reads plug-in data records, each tied to exactly one owning model, symbol, document,
 * repository or snapshot, along with typed, ordered parent-to-child relations between records. All
 * work goes through the entity manager `em` inherited from AbstractDBService. Reads funnel into
 * getPluginDataByIDs, which loads rows by named query in chunks of 500 IDs and turns each row into
 * a ValueMap. It then puts the maps back in the caller's ID order and gives each map a last-seen
 * date taken from its owner. savePluginData passes that date to lockModel or lockSymbol before
 * changing the owner, then applies relation additions and removals; removing a record also removes
 * everything reachable from it through strong relations.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.PluginDataEntity;
import se.pelrabex.ejb.entities.PluginRelationEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Built with the EJB SessionContext, which is handed to the base class. Every query is looked up
 * by a PluginDataService.* name, so any renamed query name here must match its JPA named-query
 * definition.
 */
public class DBPluginDataService extends AbstractDBService implements PluginDataService{

  public DBPluginDataService(SessionContext ctx) {
    super(ctx);
  }

  @Override
  public ValueMap getPluginData(long id) {
    // Reuses the batched loader with a one-element list; an unknown ID gives an empty list, so the
    // method returns null rather than throwing.
    List<ValueMap> vmList = getPluginDataByIDs(
        Arrays.asList(new Long[] { id }));
    return vmList.isEmpty() ? null : vmList.get(0);
  }

  @Override
  public List<ValueMap> getPluginDataForDocument(String pluginUUID, String key,
      long documentID) {
    // A null key selects every record of the plug-in on this document; otherwise only records with
    // that key match. Both queries return IDs only, and getPluginDataByIDs loads the rows, using
    // the query's ID order as the sort order.
    if (key == null) {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listByDocument")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("documentID", documentID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
    else {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listByDocumentAndKey")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("key", key)
        .setParameter("documentID", documentID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
  }

  @Override
  public List<ValueMap> getPluginDataForRepository(String pluginUUID,
      String key, long repositoryID) {
    // Same null-key rule as the document variant, scoped to a repository ID.
    if (key == null) {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listByRepository")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("repositoryID", repositoryID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
    else {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listByRepositoryAndKey")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("key", key)
        .setParameter("repositoryID", repositoryID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
  }

  @Override
  public List<ValueMap> getPluginDataForSnapshot(String pluginUUID, String key,
      long snapshotID) {
    // Same null-key rule, scoped to a snapshot ID.
    if (key == null) {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listBySnapshot")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("snapshotID", snapshotID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
    else {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listBySnapshotAndKey")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("key", key)
        .setParameter("snapshotID", snapshotID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
  }

  @Override
  public List<ValueMap> getPluginDataForModel(String pluginUUID, String key,
      long modelID) {
    // Same null-key rule, scoped to a model ID.
    if (key == null) {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listByModel")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("modelID", modelID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
    else {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listByModelAndKey")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("key", key)
        .setParameter("modelID", modelID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
  }

  @Override
  public List<ValueMap> getPluginDataForSymbol(String pluginUUID, String key,
      long symbolID) {
    // Same null-key rule, scoped to a symbol ID; getEntityProperties calls this once per record it
    // returns.
    if (key == null) {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listBySymbol")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("symbolID", symbolID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
    else {
      List<Long> idList = em.createNamedQuery(
          "PluginDataService.listBySymbolAndKey")
        .setParameter("pluginUUID", pluginUUID)
        .setParameter("key", key)
        .setParameter("symbolID", symbolID)
        .getResultList();
      return getPluginDataByIDs(idList);
    }
  }

  @Override
  public List<ValueMap> getRelations(String relationType, long parentID) {
    // Two steps: the relation query yields child IDs for the parent and type, then those IDs are
    // loaded and returned in that order.
    return getPluginDataByIDs(getRelationIDs(relationType, parentID));
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Long> getRelationIDs(String relationType, long parentID) {
    // Returns only child IDs. Relation rows also carry a position and a strong flag, which
    // setRelationOrder, createPluginRelations and getAllRelations use.
    return em.createNamedQuery("PluginDataService.listRelations")
          .setParameter("relationType", relationType)
          .setParameter("parentID", parentID)
          .getResultList();
  }

  @Override
  public long savePluginData(ValueMap vm) throws LockException, OutOfDateException {
    // Only full plug-in data maps are accepted. A HEADER map, or any map whose entity type name is
    // not exactly PluginDataEntity, fails before the database is touched.
    if (vm.getType() == ValueMap.Type.HEADER)
      throw new IllegalArgumentException("Cannot save a header value map");
    if (!"PluginDataEntity".equals(vm.getEntityTypeName()))
      throw new IllegalArgumentException("Not a plug-in data value map, type is: \"" +
          vm.getEntityTypeName() + "\"");

    PluginDataEntity data = null;

    // An id of 0 means a new record. A nonzero id whose record no longer exists is also treated as
    // new, and id is reset to 0 so the record is persisted below under whatever ID persist
    // assigns, not the one sent.
    long id = vm.getLong("id");
    if (id == 0L) {
      data = new PluginDataEntity();
      // The plug-in UUID is set only on creation; for an existing record a pluginUUID in the map
      // is ignored.
      data.setPluginUUID(vm.getString("pluginUUID"));
    }
    else {
      data = em.find(PluginDataEntity.class, id);
      if (data == null) {
        data = new PluginDataEntity();
        data.setPluginUUID(vm.getString("pluginUUID"));
        id = 0L;
      }
    }

    // Each field is copied only when its key is present, so an update can carry just the changed
    // fields and leave other columns as stored.
    if (vm.containsKey("uuid"))
      data.setUuid(vm.getString("uuid"));

    if (vm.containsKey("key"))
      data.setKey(vm.getString("key"));

    if (vm.containsKey("binaryContent"))
      data.setContent(vm.getByteArray("binaryContent"));
    if (vm.containsKey("textContent"))
      data.setTextContent(vm.getString("textContent"));

    // Owner IDs are applied before updateRootEntity, which checks that exactly one of the five is
    // set.
    if (vm.containsKey("modelID"))
      data.setModelID(vm.getLong("modelID"));
    if (vm.containsKey("symbolID"))
      data.setSymbolID(vm.getLong("symbolID"));
    if (vm.containsKey("documentID"))
      data.setDocumentID(vm.getLong("documentID"));
    if (vm.containsKey("repositoryID"))
      data.setRepositoryID(vm.getLong("repositoryID"));
    if (vm.containsKey("snapshotID"))
      data.setSnapshotID(vm.getLong("snapshotID"));

    if (vm.containsKey("root"))
      data.setRoot(vm.getBoolean("root"));

    // Runs before persist, so a record with no owner or several owners throws
    // IllegalStateException and is never inserted. It also locks a model or symbol owner against
    // the map's last-seen date and marks the owner and its repository as modified.
    updateRootEntity(data, vm.getLastSeenDate());

    if (id == 0L) {
      // Only new entities are persisted; an existing one came from em.find and is managed, so its
      // changes go out with the transaction.
      em.persist(data);
    }
    // Read after persist so the relation rows below use the real ID of a newly created record.
    id = data.getId();

    Map<String, List<Long>> addedRelations;
    
    // Maps relation type to child IDs. A child ID with no record is skipped silently; an existing
    // child must share the parent's owner, or checkRelation throws. Strong relations put the child
    // into the parent's removal graph in removePluginData.
    addedRelations = vm.getMap("addedStrongRelations");
    if (addedRelations != null) {
      for (Map.Entry<String, List<Long>> entry : addedRelations.entrySet()) {
        String relationType = entry.getKey();
        for (long related : entry.getValue()) {
          PluginDataEntity child = em.find(PluginDataEntity.class, related);
          if (child != null) {
            checkRelation(data, child);
            em.persist(new PluginRelationEntity(id, related, relationType, true));
          }
        }
      }
    }

    // Same as the strong loop but stored with strong set to false, so retrieveGraph does not
    // follow these links when the parent is removed.
    addedRelations = vm.getMap("addedWeakRelations");
    if (addedRelations != null) {
      for (Map.Entry<String,List<Long>> entry : addedRelations.entrySet()) {
        String relationType = entry.getKey();
        for (long related : entry.getValue()) {
          PluginDataEntity child = em.find(PluginDataEntity.class, related);
          if (child != null) {
            checkRelation(data, child);
            em.persist(new PluginRelationEntity(id, related, relationType, false));
          }
        }
      }
    }

    // For each type, strongly related children are deleted as records, together with their own
    // strong graphs, and dropped from the list; for the rest only the relation rows are deleted.
    // Example: removing [5, 6] where only 5 is strong removes record 5 through removePluginData
    // and then deletes just the link to 6. The list inside the caller's map is changed in place.
    Map<String, List<Long>> removedRelations =
      vm.getMap("removedRelations");
    if (removedRelations != null) {
      for (Map.Entry<String, List<Long>> entry : removedRelations.entrySet()) {
        // Empty lists are skipped, which also keeps an empty collection from being bound as a
        // query parameter.
        if (!entry.getValue().isEmpty()) {
          String relationType = entry.getKey();
          List<Long> children = entry.getValue();
          List<Long> stronglyRelatedChildren =
            findStronglyRelatedChildren(relationType, id, children);
          if (!stronglyRelatedChildren.isEmpty()) {
            removePluginData(stronglyRelatedChildren);
            children.removeAll(stronglyRelatedChildren);
          }
          if (!children.isEmpty()) {
            em.createNamedQuery("PluginDataService.removeRelations")
              .setParameter("relationType", relationType)
              .setParameter("parent", id)
              .setParameter("children", children)
              .executeUpdate();
          }
        }
      }
    }

    // Returns the stored ID, which for a new or vanished record differs from the id in the map.
    return id;
  }


  @Override
  public void removePluginDataAsync(long toRemove) {
    // Removes this one record if it exists. Unlike removePluginData, it walks no graph, takes no
    // locks and updates no modified dates.
    PluginDataEntity data = em.find(PluginDataEntity.class, toRemove);
    if (data != null) {
      em.remove(data);
    }
  }
  
  @Override
  public void removePluginData(Collection<Long> toRemove)
    throws LockException, OutOfDateException {
    // The requested IDs are first expanded to every record reachable from them through strong
    // relations.
    Set<Long> idSet = retrieveGraph(toRemove);

    // Each owning model or symbol is locked once, against its own current last-modified date,
    // however many records in the graph belong to it.
    Set<Long> lockedModels = new HashSet<>();
    Set<Long> lockedSymbols = new HashSet<>();

    for (Long id : idSet) {
      PluginDataEntity data = em.find(PluginDataEntity.class, id);
      if (data != null) {
        if (data.getModelID() != null) {
          if (!lockedModels.contains(data.getModelID())) {
            ChartModelEntity model = em.find(ChartModelEntity.class,
                data.getModelID());
            if (model != null) {
              lockModel(model, model.getLastModified());
              lockedModels.add(data.getModelID());
            }
          }
        }
        if (data.getSymbolID() != null) {
          if (!lockedSymbols.contains(data.getSymbolID())) {
            SymbolEntity symbol = em.find(SymbolEntity.class,
                data.getSymbolID());
            if (symbol != null) {
              lockSymbol(symbol, symbol.getLastModified());
              lockedSymbols.add(data.getSymbolID());
            }
          }
        }
        // After removal, the first owner ID found in the order document, model, symbol, repository
        // decides which repository is stamped as modified. A record owned only by a snapshot
        // updates nothing here.
        em.remove(data);
        
        if (data.getDocumentID() != null) {
          ExternalDocEntity document = em.find(ExternalDocEntity.class, data.getDocumentID());
          document.getRepositoryEntity().setLastModifiedDate(new Date());
        }
        else if (data.getModelID() != null) {
          ChartModelEntity model = em.find(ChartModelEntity.class, data.getModelID());
          model.getRepositoryEntity().setLastModifiedDate(new Date());
        }
        else if (data.getSymbolID() != null) {
          SymbolEntity symbol = em.find(SymbolEntity.class, data.getSymbolID());
          symbol.getRepositoryEntity().setLastModifiedDate(new Date());
        }
        else if (data.getRepositoryID() != null) {
          RepositoryEntity rep = em.find(RepositoryEntity.class, data.getRepositoryID());
          rep.setLastModifiedDate(new Date());
        }
      }
    }
  }

  @Override
  public void setRelationOrder(long parentID, String relationType,
      List<Long> newOrder) {
    // Loads the relation entities themselves so their positions can be rewritten in place.
    List<PluginRelationEntity> relations =
      em.createNamedQuery("PluginDataService.listRelationsAsEntities")
      .setParameter("relationType", relationType)
      .setParameter("parentID", parentID)
      .getResultList();

    // Copied into a new list so the sort works on a list this method owns rather than on the
    // query's result list.
    relations = new ArrayList<>(relations);

    // Orders relations by each child's index in newOrder. A child missing from newOrder gets index
    // -1 and sorts before all listed ones, and a duplicate in newOrder counts at its first index.
    // Example: newOrder [7, 3] with children 3, 9, 7 gives 9, 7, 3.
    Collections.sort(relations, new Comparator<PluginRelationEntity>() {
      @Override
      public int compare(PluginRelationEntity o1, PluginRelationEntity o2) {
        int pos1 = newOrder.indexOf(o1.getChild());
        int pos2 = newOrder.indexOf(o2.getChild());
        return (pos1 == pos2 ? 0 : (pos1 < pos2 ? -1 : 1));
      }
    });

    // Positions are renumbered 0, 1, 2 and so on in sorted order. The entities are managed query
    // results, so the new values are written with the transaction without a merge.
    int pos = 0;
    for (PluginRelationEntity relation : relations) {
      relation.setPosition(pos++);
    }
  }


  @SuppressWarnings("unchecked")
  @Override
  public List<Long> getAllPluginData(String entityType, long id) {
    // Maps an entity type name to the matching owner query. Names must match exactly; any other
    // name, including null, throws IllegalArgumentException.
    if ("ChartModelEntity".equals(entityType)) {
      return em.createNamedQuery("PluginDataService.allModelPluginData")
        .setParameter("modelID", id)
        .getResultList();
    }
    else if ("SymbolEntity".equals(entityType)) {
      return em.createNamedQuery("PluginDataService.allSymbolPluginData")
          .setParameter("symbolID", id)
          .getResultList();
    }
    else if ("ExternalDocEntity".equals(entityType)) {
      return em.createNamedQuery("PluginDataService.allDocumentPluginData")
          .setParameter("documentID", id)
          .getResultList();
    }
    else if ("RepositoryEntity".equals(entityType)) {
      return em.createNamedQuery("PluginDataService.allRepositoryPluginData")
          .setParameter("repositoryID", id)
          .getResultList();
    }
    else if ("SnapshotEntity".equals(entityType)) {
      return em.createNamedQuery("PluginDataService.allSnapshotPluginData")
          .setParameter("snapshotID", id)
          .getResultList();
    }
    else {
      throw new IllegalArgumentException("Unrecognized entity type: " +
          entityType);
    }
  }

  @Override
  public void removeAllPluginData(String entityType, long id) {
    // Bulk deletes through named update queries: no entity is loaded, no owner is locked or
    // stamped, and no relation graph is walked here.
    if ("ChartModelEntity".equals(entityType)) {
      em.createNamedQuery("PluginDataService.removeModelData")
        .setParameter("modelID", id).executeUpdate();
    }
    else if ("SymbolEntity".equals(entityType)) {
      em.createNamedQuery("PluginDataService.removeSymbolData")
        .setParameter("symbolID", id).executeUpdate();
    }
    else if ("ExternalDocEntity".equals(entityType)) {
      em.createNamedQuery("PluginDataService.removeDocumentData")
        .setParameter("documentID", id).executeUpdate();
    }
    else if ("RepositoryEntity".equals(entityType)) {
      em.createNamedQuery("PluginDataService.removeRepositoryData")
        .setParameter("repositoryID", id).executeUpdate();
    }
    else if ("SnapshotEntity".equals(entityType)) {
      em.createNamedQuery("PluginDataService.removeSnapshotData")
        .setParameter("snapshotID", id).executeUpdate();
    }
    else {
      throw new IllegalArgumentException("Unrecognized entity type: " +
          entityType);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<ValueMap> getPluginDataByIDs(List<Long> sortedIdList) {
    // An empty input returns an empty list without querying.
    List<ValueMap> valueMaps = new ArrayList<>();

    if (!sortedIdList.isEmpty()) {
      // Rows are collected by ID, so an ID listed twice gives one map, and an ID with no row is
      // simply absent from the result.
      Map<Long, ValueMap> vmMap = new HashMap<>();

      // Only this working copy is handed to removeFirstNElements, so the caller's list is never
      // the one passed to that helper.
      List<Long> idList = new ArrayList<>(sortedIdList);

      List<Long> idSubset = null;
      // Queries in chunks with a limit of 500, looping until the helper returns an empty list.
      // With 500 per call, 1,200 IDs take three queries of 500, 500 and 200.
      while ((idSubset = removeFirstNElements(idList, 500)).size() > 0) {
        JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.listPluginData")
            .setParameter("idList", idSubset)
            .getResultList());

        while (rs.nextRow()) {
          // createPluginDataValueMap reads columns in a fixed order that must match the select
          // list of listPluginData.
          ValueMap vm = createPluginDataValueMap(rs);
          vmMap.put(vm.getLong("id"), vm);
        }
      }
      // HashMap values come out unordered, so sortValueMaps is given the caller's list to restore
      // that order before last-seen dates are attached.
      valueMaps.addAll(vmMap.values());
      sortValueMaps(valueMaps, "id", sortedIdList);
      findLastModifiedDates(valueMaps);
    }
    return valueMaps;
  }

  @Override
  public List<ValueMap> getEntityProperties(long workspaceID,
      List<Long> idList) {
    // An empty request returns an empty list before any lookup, including the workspace find
    // below.
    if (idList.isEmpty()) {
      return new ArrayList<>();
    }
    else {
      List<ValueMap> properties = getPluginDataByIDs(idList);

      // Symbol IDs of the requested records, nulls dropped and each ID kept once.
      List<Long> symbolIds = properties.stream()
        .map(vm -> vm.getLong("symbolID"))
        .filter(id -> id != null)
        .distinct()
        .collect(Collectors.toList());

      // Filter out symbols that the user does not have access to in this
      // workspace.
      SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
      // filterReadable receives the symbol list and the workspace's repository ID. The filter
      // below keeps only records whose symbol ID is still in that list afterwards; records without
      // a symbol never match and are dropped.
      filterReadable(SymbolEntity.class, workspace.getRepository().getId(),
          symbolIds);

      properties = properties.stream()
          .filter(p -> symbolIds.contains(p.getLong("symbolID")))
          .collect(Collectors.toList());

      // Nothing is left, so the remaining lookups are skipped.
      if (properties.isEmpty()) {
        return new ArrayList<>();
      }

      // Each record gets, under entityData, the first informationEntity record of a fixed plug-in
      // UUID on its symbol; nothing is added when there is none. This runs at least one query per
      // record.
      properties.forEach(property -> {
        Long symbolId = property.getLong("symbolID");
        List<ValueMap> dataList = getPluginDataForSymbol(
              "039b8300-fcbc-11e1-a21f-0800200c9a66",
              "informationEntity", symbolId);
        if (!dataList.isEmpty()) {
          property.putValueMap("entityData", dataList.get(0));
        }
      });

      // Symbol maps are loaded in one call for all IDs and indexed by id; Collectors.toMap throws
      // if two returned maps share an id.
      Map<Long, ValueMap> symbolData = createService(DBSymbolService.class)
          .getSymbols(symbolIds).stream()
          .collect(Collectors.toMap(vm -> vm.getLong("id"),
              Function.identity()));

      properties.forEach( vm -> vm.putValueMap("symbolData",
            symbolData.get(vm.getLong("symbolID"))));

      // Find information entity usages in this Snapshot.
      Map<Long,Map<Long,Boolean>> usages = new HashMap<>();

      {
        // Each row is read as symbol ID, then model ID, then a boolean, building symbol to (model
        // to flag). A symbol with no rows gets no entry, so its usages value below is null.
        JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.modelUsage")
            .setParameter("workspaceID", workspaceID)
            .setParameter("idList", symbolIds)
            .getResultList());
        while (rs.nextRow()) {
          long symbolId = rs.nextLong();

          usages.computeIfAbsent(symbolId, id -> new HashMap<>())
            .put(rs.nextLong(), rs.nextBoolean());
        }
      }

      properties.forEach(vm -> vm.putMap("usages",
            usages.get(vm.getLong("symbolID"))));

      // Find model data.
      List<Long> modelIds = usages.values().stream()
          .flatMap(map -> map.keySet().stream())
          .distinct()
          .collect(Collectors.toList());

      Map<Long,ValueMap> modelMap = createService(DBModelService.class)
          .getModels(modelIds).stream()
          .collect(Collectors.toMap(vm -> vm.getLong("id"),
              Function.identity()));

      Map<Long, Map<Long, ValueMap>> usageData = new HashMap<>();
      // For each symbol, the models it uses, keyed by model ID. A model ID that getModels did not
      // return is left out rather than stored as null.
      usages.entrySet().forEach(entry -> usageData.put(entry.getKey(),
            entry.getValue().keySet().stream()
            .map(modelMap::get)
            .filter(vm -> vm != null)
            .collect(Collectors.toMap(vm -> vm.getLong("id"),
                Function.identity()))));

      // A symbol with no usages gets null modelData, matching its null usages.
      properties.forEach(vm -> vm.putMap("modelData",
            usageData.get(vm.getLong("symbolID"))));

      return properties;
    }
  }


  @Override
  public List<Object[]> getAllRelations(Collection<Long> dataIDs) {
    // Each row holds parent, child, relation type, position and strong flag, in the same order and
    // types that createPluginRelations reads, so this output can feed that method.
    List<Object[]> result = new ArrayList<>();

    if (!dataIDs.isEmpty()) {
      // Copied so the helper below works on a list this method owns rather than on the caller's
      // collection.
      dataIDs = new ArrayList<Long>(dataIDs);

      List<Long> idSubset = null;
      while ((idSubset = removeFirstNElements(dataIDs, 500)).size() > 0) {
        JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.allRelations")
            .setParameter("idList", idSubset).getResultList());

        while (rs.nextRow()) {
          result.add(new Object[] {
            rs.nextLong(),
            rs.nextLong(),
            rs.nextString(),
            rs.nextInteger(),
            rs.nextBoolean()
          });
        }
      }
    }
    return result;
  }

  @Override
  public Map<String, Long> createPluginData(List<Object[]> dataList) {
    // Each array is read by position: plug-in UUID, uuid, key, binary content, text content, the
    // five owner IDs, then root. root is unboxed, so it must not be null. Unlike savePluginData,
    // no owner check, lock or modified-date update happens.
    Map<String,Long> map = new HashMap<>();
    for (Object[] data : dataList) {
      int index = 0;

      String pluginUUID = (String) data[index++];
      String uuid = (String) data[index++];
      String key = (String) data[index++];
      byte[] binaryContent = (byte[]) data[index++];
      String textContent = (String) data[index++];
      Long modelID = (Long) data[index++];
      Long symbolID = (Long) data[index++];
      Long documentID = (Long) data[index++];
      Long repositoryID = (Long) data[index++];
      Long snapshotID = (Long) data[index++];
      boolean root = (Boolean) data[index++];

      PluginDataEntity entity = new PluginDataEntity();
      entity.setPluginUUID(pluginUUID);
      entity.setUuid(uuid);
      entity.setKey(key);
      entity.setContent(binaryContent);
      entity.setTextContent(textContent);
      entity.setModelID(modelID);
      entity.setSymbolID(symbolID);
      entity.setDocumentID(documentID);
      entity.setRepositoryID(repositoryID);
      entity.setSnapshotID(snapshotID);
      entity.setRoot(root);

      em.persist(entity);
      // Maps each record's uuid to its new ID after persist; records sharing a uuid leave only the
      // last ID in the map.
      map.put(entity.getUuid(), entity.getId());
    }
    return map;
  }

  @Override
  public void createPluginRelations(List<Object[]> relationList) {
    for (Object[] data : relationList) {
      int index = 0;

      // Parent, child, position and strong are unboxed from the array, so none may be null.
      long parent = (Long) data[index++];
      long child = (Long) data[index++];
      String type = (String) data[index++];
      int pos = (Integer) data[index++];
      boolean strong = (Boolean) data[index++];

      PluginRelationEntity entity = new PluginRelationEntity(parent, child,
          type);
      entity.setPosition(pos);
      entity.setStrong(strong);

      em.persist(entity);
    }
  }

  // --- Private helpers ---

  private void updateRootEntity(PluginDataEntity data, Date lastSeenDate)
    throws LockException, OutOfDateException {
    // Requires exactly one owner ID. ok stays false when none is set, and is false when the first
    // set ID in the order model, symbol, document, repository, snapshot comes with any other.
    // Example: modelID 4 with symbolID 9 locks and stamps model 4, then throws.
    Long modelID = data.getModelID();
    Long symbolID = data.getSymbolID();
    Long documentID = data.getDocumentID();
    Long repositoryID = data.getRepositoryID();
    Long snapshotID = data.getSnapshotID();
    boolean ok = false;

    if (modelID != null) {
      ok = symbolID == null && documentID == null && repositoryID == null &&
          snapshotID == null;
      ChartModelEntity model =
          em.find(ChartModelEntity.class, modelID);
      // Only model and symbol owners are locked, against the date the client last saw; documents,
      // repositories and snapshots are stamped without a lock.
      lockModel(model, lastSeenDate);
      model.setLastModified(new Date());
      model.setLastModifiedBy(getUser());
      model.setHistoryEdited(true);
      model.getRepositoryEntity().setLastModifiedDate(new Date());
    }
    else if (symbolID != null) {
      ok = modelID == null && documentID == null && repositoryID == null &&
          snapshotID == null;
      SymbolEntity symbol =
          em.find(SymbolEntity.class, symbolID);
      lockSymbol(symbol, lastSeenDate);
      symbol.setLastModified(new Date());
      symbol.setLastModifiedBy(getUser());
      symbol.setHistoryEdited(true);
      symbol.getRepositoryEntity().setLastModifiedDate(new Date());
    }
    else if (documentID != null) {
      ok = modelID == null && symbolID == null && repositoryID == null &&
          snapshotID == null;
      ExternalDocEntity document =
          em.find(ExternalDocEntity.class, documentID);
      document.setLastModified(new Date());
      document.setLastModifiedBy(getUser());
      document.setHistoryEdited(true);
      document.getRepositoryEntity().setLastModifiedDate(new Date());
    }
    else if (repositoryID != null) {
      ok = modelID == null && symbolID == null && documentID == null &&
          snapshotID == null;
      RepositoryEntity repository =
          em.find(RepositoryEntity.class, repositoryID);
      repository.setLastModifiedDate(new Date());
    }
    else if (snapshotID != null) {
      ok = modelID == null && symbolID == null && documentID == null &&
          repositoryID == null;
      SnapshotEntity workspace =
          em.find(SnapshotEntity.class, snapshotID);
      // A snapshot owner is marked as modified only through its repository's date.
      workspace.getRepository().setLastModifiedDate(new Date());
    }

    if (!ok) {
      throw new IllegalStateException("Plugin data is missing " +
          "(or has multiple) root entity.");
    }
  }

  /**
   * Compares the owner ID of the first kind the parent has with the same kind on the child. A
   * parent with no owner leaves ok false and throws.
   */
  private void checkRelation(PluginDataEntity parent, PluginDataEntity child) {
    boolean ok = false;
    if (parent.getModelID() != null) {
      ok = parent.getModelID().longValue() == child.getModelID().longValue();
    }
    else if (parent.getSymbolID() != null) {
      ok = parent.getSymbolID().longValue() == child.getSymbolID().longValue();
    }
    else if (parent.getDocumentID() != null) {
      ok = parent.getDocumentID().longValue() == child.getDocumentID().longValue();
    }
    else if (parent.getRepositoryID() != null) {
      ok = parent.getRepositoryID().longValue() == child.getRepositoryID().longValue();
    }
    else if (parent.getSnapshotID() != null) {
      ok = parent.getSnapshotID().longValue() == child.getSnapshotID().longValue();
    }
    if (!ok) {
      throw new IllegalStateException("The parent and child have differing " +
          "root entities");
    }
  }

  /**
   * Fills keys in the column order of listPluginData. The keys match those savePluginData reads,
   * so a loaded map can be edited and saved back.
   */
  private ValueMap createPluginDataValueMap(JPQLResultSet rs) {
    ValueMap map = new ValueMap(ValueMap.Type.FULL, "PluginDataEntity");

    map.putLong("id", rs.nextLong());
    map.putString("uuid", rs.nextString());
    map.putString("pluginUUID", rs.nextString());
    map.putString("key", rs.nextString());
    map.putByteArray("binaryContent", rs.nextByteArray());
    map.putString("textContent", rs.nextString());
    map.putLong("modelID", rs.nextLong());
    map.putLong("symbolID", rs.nextLong());
    map.putLong("documentID", rs.nextLong());
    map.putLong("repositoryID", rs.nextLong());
    map.putLong("snapshotID", rs.nextLong());
    map.putBoolean("root", rs.nextBoolean());

    return map;
  }

  @SuppressWarnings("unchecked")
  private Set<Long> retrieveGraph(Collection<Long> parents) {
    Set<Long> current = new HashSet<Long>(parents);
    Set<Long> result = new HashSet<Long>();
    while (!current.isEmpty()) {
      result.addAll(current);
      // A separate copy feeds the chunked queries, so current can be cleared and refilled with the
      // next round.
      Set<Long> all = new HashSet<Long>(current);
      current.clear();
      List<Long> subset = null;
      while ((subset = removeFirstNElements(all, 500)).size() > 0) {
        current.addAll(em.createNamedQuery("PluginDataService.retrieveGraph")
          .setParameter("strong", true)
          .setParameter("parents", subset)
          .getResultList());
      }
      current.removeAll(result);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private List<Long> findStronglyRelatedChildren(String relationType, long id,
      List<Long> children) {
    // An empty list returns early instead of binding an empty collection to the query.
    if (children.isEmpty()) {
      return new ArrayList<>();
    }
    return em.createNamedQuery("PluginDataService.findStronglyRelatedChildren")
          .setParameter("strong", true)
          .setParameter("relationType", relationType)
          .setParameter("parent", id)
          .setParameter("children", children)
          .getResultList();
  }

  /**
   * Collects owner IDs per kind, fetches their last-modified dates with one query per kind, and
   * stores each date on the matching map as its last-seen date; savePluginData later hands that
   * date to the lock check.
   */
  private void findLastModifiedDates(List<ValueMap> valueMaps) {
    Map<Long,Date> models = new HashMap<>();
    Map<Long,Date> symbols = new HashMap<>();
    Map<Long,Date> documents = new HashMap<>();
    Map<Long,Date> repositories = new HashMap<>();
    valueMaps.forEach(vm -> {
      Long modelID = vm.getLong("modelID");
      Long symbolID = vm.getLong("symbolID");
      Long documentID = vm.getLong("documentID");
      Long repositoryID = vm.getLong("repositoryID");
      Long snapshotID = vm.getLong("snapshotID");
      if (modelID != null) {
        // Entries start as null, so an owner the date query does not return leaves the map's
        // last-seen date null.
        models.put(modelID, null);
      }
      else if (symbolID != null) {
        symbols.put(symbolID, null);
      }
      else if (documentID != null) {
        documents.put(documentID, null);
      }
      else if (repositoryID != null) {
        repositories.put(repositoryID, null);
      }
      else if (snapshotID != null) {
        repositories.put(snapshotID, null);
      }
    });
    if (!models.isEmpty()) {
      // No chunking here: all IDs of one kind are bound to a single query.
      JPQLResultSet rs = new JPQLResultSet(em
          .createNamedQuery("PluginDataService.modelsLastModified")
          .setParameter("idList", models.keySet())
          .getResultList());
      while (rs.nextRow()) {
        models.put(rs.nextLong(), rs.nextDate());
      }
    }
    if (!documents.isEmpty()) {
      JPQLResultSet rs = new JPQLResultSet(em
          .createNamedQuery("PluginDataService.documentsLastModified")
          .setParameter("idList", documents.keySet())
          .getResultList());
      while (rs.nextRow()) {
        documents.put(rs.nextLong(), rs.nextDate());
      }
    }
    if (!symbols.isEmpty()) {
      JPQLResultSet rs = new JPQLResultSet(em
          .createNamedQuery("PluginDataService.symbolsLastModified")
          .setParameter("idList", symbols.keySet())
          .getResultList());
      while (rs.nextRow()) {
        symbols.put(rs.nextLong(), rs.nextDate());
      }
    }
    if (!repositories.isEmpty()) {
      JPQLResultSet rs = new JPQLResultSet(em
          .createNamedQuery("PluginDataService.repositoriesLastModified")
          .setParameter("idList", repositories.keySet())
          .getResultList());
      while (rs.nextRow()) {
        repositories.put(rs.nextLong(), rs.nextDate());
      }
    }

    // Reuses the same order of owner checks as the collection pass, so each map reads its date
    // from the map it was keyed into.
    for (ValueMap vm : valueMaps) {
      Long modelID = vm.getLong("modelID");
      Long symbolID = vm.getLong("symbolID");
      Long documentID = vm.getLong("documentID");
      Long repositoryID = vm.getLong("repositoryID");
      Long snapshotID = vm.getLong("snapshotID");
      if (modelID != null) {
        vm.setLastSeenDate(models.get(modelID));
      }
      else if (symbolID != null) {
        vm.setLastSeenDate(symbols.get(symbolID));
      }
      else if (documentID != null) {
        vm.setLastSeenDate(documents.get(documentID));
      }
      else if (repositoryID != null) {
        vm.setLastSeenDate(repositories.get(repositoryID));
      }
      else if (snapshotID != null) {
        vm.setLastSeenDate(repositories.get(repositoryID));
      }
    }
  }

}
