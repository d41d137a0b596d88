/*
 * Stores and reads descriptions and description types for a repository, and exchanges them with
 * callers as ValueMap objects. A description holds one text per language and belongs to either a
 * model or a symbol. A description type holds per-language titles plus entries that link it to
 * object types, each with a position and a hidden list. Readers build HEADER maps row by row from
 * a named query, then fill them in with batched follow-up queries and switch them to FULL where
 * needed. Writers check privileges, reject HEADER maps and maps of the wrong entity type, write
 * through the inherited entity manager, and stamp the repository's last-modified date.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.DescriptionEntity;
import se.pelrabex.ejb.entities.DescriptionLanguageEntity;
import se.pelrabex.ejb.entities.DescriptionTypeEntity;
import se.pelrabex.ejb.entities.DescriptionTypeEntryEntity;
import se.pelrabex.ejb.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ValueMap;

public class DBDescriptionService extends AbstractDBService
    implements DescriptionService {

  /**
   * Native SQL that deletes a type's entries for a list of object types. The IN parameter is
   * filled as a list through setListParam, after the JPQL removals in saveDescriptionType have
   * run.
   */
  private static final String SQL_REMOVE_FROM_SYMBOL_TYPES =
      "DELETE FROM " +
      "   description_type_entry " +
      "WHERE " +
      "   fk_type = ? AND " +
      "   object_type IN ?";
  /**
   * Selects object_type first and list_pos second. saveDescriptionType reads each row in that
   * order with nextString and then nextInteger, so the two columns must not be swapped.
   */
  private static final String SQL_EXISTING_ENTRIES_BY_OBJECT_TYPES =
      "SELECT " +
      "   object_type, list_pos " +
      "FROM " +
      "   description_type_entry " +
      "WHERE " +
      "   fk_type = ? AND " +
      "   object_type IN ?";

  /**
   * The session context goes to AbstractDBService, which supplies em, getPrivileges and the list
   * helpers used below.
   */
  public DBDescriptionService(SessionContext ctx) {
    super(ctx);
  }

  @Override
  public void createDefaultDescriptionType(
      long repositoryID, String name, String summary,
      Set<String> connectedTo) {
    // The repository must exist: its languages are read further down without a null check.
    RepositoryEntity repository =
        em.find(RepositoryEntity.class, repositoryID);
    // Looks for the fixed UUID that is assigned further down, so a second call for the same
    // repository returns early and creates nothing. The two literals must stay identical.
    List<Long> existing =
        em.createNamedQuery("DescriptionService.descriptionTypeByUuid")
          .setParameter("repositoryID", repositoryID)
          .setParameter("uuid", "f21aef69-9772-49bd-b6c1-4f3e55fc3887").
          getResultList();
    if (!existing.isEmpty()) {
      return;
    }
    // Default languages
    DescriptionTypeEntity defaultType = new DescriptionTypeEntity();
    // Each repository language gets a row with the same name and summary, so the type has a title
    // in every language from the start.
    for (LanguageEntity lang : repository.getLanguages()) {
      defaultType.getLanguages().add(
           new DescriptionTypeLanguageEntity(
              name, summary, defaultType, lang));
    }
    // Uuid
    defaultType.setUuid("f21aef69-9772-49bd-b6c1-4f3e55fc3887");
    defaultType.setRepositoryEntity(repository);
    // The type is persisted before its entries are created, so each entry refers to a managed
    // parent.
    em.persist(defaultType);
    // Connections
    for (String type : connectedTo) {
      // Each connected object type gets an entry at position 1 with an empty hidden string. The
      // MODEL entry below is also placed at 1 but does not have setHidden called on it.
      DescriptionTypeEntryEntity entry =
          new DescriptionTypeEntryEntity(type, defaultType);
      entry.setPosition(1);
      entry.setHidden("");
      em.persist(entry);
      defaultType.getEntries().add(entry);
    }
    DescriptionTypeEntryEntity modelEntry =
        new DescriptionTypeEntryEntity("MODEL", defaultType);
    modelEntry.setPosition(1);
    em.persist(modelEntry);
    defaultType.getEntries().add(modelEntry);
  }

  @Override
  public List<ValueMap> getDescriptionHeaders(List<Long> idList) {
    // Returns an empty list for an empty idList without querying.
    List<ValueMap> result = new ArrayList<ValueMap>();
    if (!idList.isEmpty()) {
      // Works on a copy because removeFirstNElements drains the list page by page, while the
      // original idList is still needed for the final sort. For example, 1200 ids are read as 500,
      // 500 and 200, and the loop stops on the empty fourth page.
      List<Long> idListCopy = new ArrayList<Long>(idList);
      List<Long> subset;
      while ((subset = removeFirstNElements(idListCopy, 500)).size() > 0) {
        // One map per page, keyed by description id, so the text rows of that page can be attached
        // by id. Ids that have no header row are simply missing from the result.
        Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();
        JPQLResultSet rs =
            new JPQLResultSet(
                em.createNamedQuery("DescriptionService.listDescriptionHeaders")
                  .setParameter("idList", subset).getResultList());
        while (rs.nextRow()) {
          ValueMap vm = createDescriptionHeader(rs);
          long descID = vm.getLong("id");
          vmMap.put(descID, vm);
        }
        // Texts are loaded per page, so that query is never given more than 500 ids.
        collectDescriptionTexts(vmMap);
        result.addAll(vmMap.values());
      }
      // HashMap values come out in no fixed order, so the results are reordered to follow the
      // caller's idList.
      sortValueMaps(result, "id", idList);
    }
    return result;
  }

  @Override
  public List<ValueMap> getDescriptions(List<Long> idList) {
    List<ValueMap> result = getDescriptionHeaders(idList);
    // The maps in vmMap are the same objects as those in result. Setting FULL here and attaching
    // types below therefore changes the returned list directly.
    Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();
    for (ValueMap vm : result) {
      vm.setType(ValueMap.Type.FULL);
      vmMap.put(vm.getLong("id"), vm);
    }
    // Replaces each map's numeric descriptionType with the type's own header map.
    collectDescriptionTypes(vmMap);
    return result;
  }

  @Override
  public List<Long> getDescriptionIDs(long repositoryID) {
    return em.createNamedQuery("DescriptionService.listDescriptionIds").
        setParameter("repoID", repositoryID).getResultList();
  }

  @Override
  public List<Long> getDescriptionIDsByDescriptionType(long repositoryID,
                                                       long descriptionTypeID) {
    return em.createNamedQuery("DescriptionService.listDescriptionIdsByDescriptionType")
             .setParameter("repoID", repositoryID)
             .setParameter("descriptionTypeID", descriptionTypeID).getResultList();

  }

  @Override
  public List<ValueMap> getDescriptionTypeHeaders(List<Long> idList) {
    // The type query is not paged like getDescriptionHeaders, so the whole idList goes into a
    // single query.
    if (idList.isEmpty()) {
      return new ArrayList<ValueMap>();
    }
    Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();
    JPQLResultSet rs =
        new JPQLResultSet(em.createNamedQuery("DescriptionService.listTypeHeaders")
              .setParameter("idList", idList).getResultList());
    while (rs.nextRow()) {
      ValueMap vm = createTypeHeader(rs);
      long typeID = vm.getLong("id");
      vmMap.put(typeID, vm);
    }
    // Adds the per-language titles first, then the connectedTo and hiddenMap data. Both steps look
    // up their maps through vmMap by type id.
    collectTypeTitles(vmMap);
    collectEntries(vmMap);
    ArrayList<ValueMap> ret = new ArrayList<ValueMap>(vmMap.values());
    sortValueMaps(ret, "id", idList);
    return ret;
  }

  @Override
  public List<ValueMap> getDescriptionTypes(List<Long> idList) {
    // Holds the same data as the headers; only the type flag changes to FULL.
    List<ValueMap> result = getDescriptionTypeHeaders(idList);
    for (ValueMap vm : result) {
      vm.setType(ValueMap.Type.FULL);
    }
    return result;
  }

  @Override
  public List<ValueMap> getDescriptionTypeHeadersInRepository(
                                                 long repositoryID) {
    return getDescriptionTypeHeaders(
        em.createNamedQuery("DescriptionService.typesInRepository")
          .setParameter("repositoryID", repositoryID).getResultList());
  }

  @Override
  public List<ValueMap> getDescriptionTypesInRepository(long repositoryID) {
    return getDescriptionTypes(
        em.createNamedQuery("DescriptionService.typesInRepository")
          .setParameter("repositoryID", repositoryID).getResultList());
  }

  @Override
  public ValueMap getDescriptionTypeByUUID(long repositoryID, String uuid) {
    List<Long> idList =
        em.createNamedQuery("DescriptionService.descriptionTypeByUuid")
          .setParameter("repositoryID", repositoryID)
          .setParameter("uuid", uuid).getResultList();
    if (idList.isEmpty()) {
      return null;
    }
    if (idList.size() > 1) {
      throw new RuntimeException(
          "Found more than one description type with this UUID.");
    }
    List<ValueMap> vmList = getDescriptionTypes(idList);
    return vmList.isEmpty() ? null : vmList.get(0);
  }

  @Override
  public long saveDescription(ValueMap vm) {
    // Looks up the caller's privileges for the repository named in the map, then delegates the
    // save.
    return saveDescriptionImpl(vm, getPrivileges(vm.getLong("repositoryID")));
  }

  /**
   * Takes the privileges from the caller instead of looking them up. Null privileges deny the
   * save. An id of 0 creates a new description; any other id rewrites the texts of that
   * description.
   */
  public long saveDescriptionImpl(ValueMap vm, Privileges privileges) {
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    if (!"DescriptionEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a description value map, "
          + "type is: \"" + vm.getEntityTypeName() + "\"");
    }
    if (privileges == null) {
      throw new AccessDeniedException(
          "User cannot save descriptions in this repository");
    }
    RepositoryEntity repo =
        em.find(RepositoryEntity.class, vm.getLong("repositoryID"));
    long descriptionID = vm.getLong("id");
    if (descriptionID == 0) {
      return createDescription(repo, vm);
    }
    // Modifying an existing description
    DescriptionEntity description = em.find(DescriptionEntity.class, descriptionID);
    // This compares entity references. Within one persistence context em.find returns the same
    // managed instance for a given id, so a description from a different repository fails the
    // test.
    if (description != null && description.getRepositoryEntity() != repo) {
      throw new AccessDeniedException(
          "User cannot save descriptions in this repository");
    }
    Map<Long, String> langMap = vm.getMap("languageMap");
    Map<Long, Boolean> translatedMap = vm.getMap("translatedMap");
    // Each language is written with its own saveTexts update query. Every key in languageMap must
    // also be in translatedMap, because the Boolean is unboxed into a primitive and a missing key
    // throws a NullPointerException.
    for (Map.Entry<Long, String> entry : langMap.entrySet()) {
      long langID = entry.getKey();
      String text = entry.getValue();
      boolean translated = translatedMap.get(langID);
      em.createNamedQuery("DescriptionService.saveTexts")
        .setParameter("text", text)
        .setParameter("translated", translated)
        .setParameter("languageID", langID)
        .setParameter("descriptionID", descriptionID)
        .executeUpdate();
    }
    // The repository is a managed entity, so this new date is written when the transaction
    // commits.
    repo.setLastModifiedDate(new Date());
    return descriptionID;
  }

  /**
   * Needs a nested descriptionType map with an id that exists. A positive symbolId takes
   * precedence. Otherwise modelId is used, and a missing modelId becomes 0 and fails the lookup.
   * For example, modelId 7 with no symbolId attaches the description to model 7.
   */
  private long createDescription(RepositoryEntity repo, ValueMap vm) {
    long descriptionTypeId = vm.getValueMap("descriptionType").getLong("id");
    DescriptionTypeEntity typeEntity =
        em.find(DescriptionTypeEntity.class, descriptionTypeId);
    if (typeEntity == null) {
      throw new IllegalArgumentException(
          "No description type with id " + descriptionTypeId);
    }
    Object modelIdObj = vm.getObject("modelId");
    Object symbolIdObj = vm.getObject("symbolId");
    // Both ids may be absent from the map; null becomes 0, which the checks below treat as unset.
    long modelId = (modelIdObj != null ? (Long) modelIdObj : 0);
    long symbolId = (symbolIdObj != null ? (Long) symbolIdObj : 0);
    DescriptionEntity entity;
    if (symbolId > 0) {
      SymbolEntity symbol = em.find(SymbolEntity.class, symbolId);
      if (symbol == null) {
        throw new IllegalArgumentException("No symbol with id " + symbolId);
      }
      entity = new DescriptionEntity(symbol);
      entity.setSymbolEntity(symbol);
    } else {
      ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
      if (model == null) {
        throw new IllegalArgumentException("No model with id " + modelId);
      }
      entity = new DescriptionEntity(model);
      entity.setModelEntity(model);
    }
    entity.setUuid(vm.getString("uuid"));
    entity.setDescriptionTypeEntity(typeEntity);
    entity.setRepositoryEntity(repo);
    // Unlike an update, translatedMap is optional here. A language without a translated flag keeps
    // the default of DescriptionLanguageEntity.
    Map<Long, String> langMap = vm.getMap("languageMap");
    Map<Long, Boolean> translatedMap = vm.getMap("translatedMap");
    for (Map.Entry<Long, String> entry : langMap.entrySet()) {
      LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
      String text = entry.getValue();
      DescriptionLanguageEntity l =
          new DescriptionLanguageEntity(text, entity, lang);
      if (translatedMap != null && translatedMap.containsKey(entry.getKey())) {
        l.setTranslated(translatedMap.get(entry.getKey()));
      }
      entity.getLanguages().add(l);
    }
    em.persist(entity);
    repo.setLastModifiedDate(new Date());
    // Returns the id of the persisted entity, which becomes the new description's id for the
    // caller.
    return entity.getId();
  }

  @Override
  public void removeDescriptions(long repositoryID, List<Long> idList) {
    removeDescriptionsImpl(repositoryID, idList, getPrivileges(repositoryID));
  }

  /**
   * Denies the removal when privileges are null and does nothing for an empty list. Otherwise it
   * deletes in pages from partitionIdList, and each page's query receives the repository id as
   * well.
   */
  public void removeDescriptionsImpl(long repositoryID,
                                     List<Long> idList,
                                     Privileges privileges) {
    if (privileges == null) {
      throw new AccessDeniedException(
          "User cannot remove descriptions in this repository");
    }
    if (!idList.isEmpty()) {
      List<List<Long>> pages = super.partitionIdList(idList);
      for (List<Long> page : pages) {
        // The repository is looked up and stamped once per page, so its date is refreshed even
        // when only the first pages succeed.
        RepositoryEntity rep =
            em.find(RepositoryEntity.class, repositoryID);
        rep.setLastModifiedDate(new Date());
        em.createNamedQuery("DescriptionService.removeDescriptions").
            setParameter("idList", page).setParameter("repositoryID", repositoryID).executeUpdate();
      }
    }
  }

  @Override
  public void removeDescriptionTypes(long repositoryID,
                                     List<Long> idList) {
    // Uses the same privilege check as the description methods. The ids are removed in one query
    // without paging.
    if (getPrivileges(repositoryID) == null) {
      throw new AccessDeniedException(
          "User cannot remove descriptions in this repository");
    }
    if (!idList.isEmpty()) {
      RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
      rep.setLastModifiedDate(new Date());
      em.createNamedQuery("DescriptionService.removeDescriptionTypes").
          setParameter("idList", idList).setParameter("repositoryID", repositoryID).executeUpdate();
    }
  }

  @Override
  public long saveDescriptionType(ValueMap vm) {
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    if (!"DescriptionTypeEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a description type value map, "
          + "type is: \"" + vm.getEntityTypeName() + "\"");
    }
    long repositoryID = vm.getLong("repositoryID");
    if (getPrivileges(repositoryID) == null) {
      throw new AccessDeniedException(
          "User cannot save description types in this repository");
    }
    long typeID = vm.getLong("id");
    RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
    String inputType = vm.getString("inputType");
    String dataType = vm.getString("dataType");
    String iconPath = vm.getString("iconURL");
    // A missing iconURL falls back to a built-in icon for both new and existing types.
    iconPath = (iconPath == null ? "icon:t16/object_ball.png" : iconPath);
    DescriptionTypeEntity type;
    if (typeID == 0) {
      // New type
      if (inputType == null && dataType == null) {
        type = new DescriptionTypeEntity();
      } else if (inputType == null) {
        inputType = "rich-text-editor";
        type = new DescriptionTypeEntity(inputType, dataType);
      } else if (dataType == null) {
        dataType = "se.pelrabex.rich.text";
        type = new DescriptionTypeEntity(inputType, dataType);
      } else {
        type = new DescriptionTypeEntity(inputType, dataType);
      }
      type.setRepositoryEntity(rep);
      type.setUuid(vm.getString("uuid"));
      type.setIconURL(iconPath);
      // A client-supplied updatedLastModified is kept as it is; without one, the current time is
      // used.
      Date lastModified = vm.getDate("updatedLastModified");
      if (lastModified == null) {
        lastModified = new Date();
      }
      type.setLastModified(lastModified);
      type.setHistoryEdited(true);
      // Each languageMap value is a map with the keys languageMapTitle, languageMapSummary and
      // languageMapRefinement, the same shape collectTypeTitles produces. Unknown language ids are
      // skipped.
      Map<Long, Map> langMap = vm.getMap("languageMap");
      for (Map.Entry<Long, Map> entry : langMap.entrySet()) {
        LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
        String title = (String) entry.getValue().get("languageMapTitle");
        String summary = (String) entry.getValue().get("languageMapSummary");
        String refinement = (String) entry.getValue().get("languageMapRefinement");
        if (lang != null) {
          DescriptionTypeLanguageEntity l =
              new DescriptionTypeLanguageEntity();
          l.setDescriptionTypeEntity(type);
          l.setLanguageEntity(lang);
          l.setTitle(title);
          l.setSummary(summary);
          l.setRefinement(refinement);
          type.getLanguages().add(l);
        }
      }
      em.persist(type);
    } else {
      type = em.find(DescriptionTypeEntity.class, typeID);
      // This is a reference comparison, as in saveDescriptionImpl. A type from another repository
      // is rejected before anything is changed.
      if (type.getRepositoryEntity() != rep) {
        throw new AccessDeniedException(
            "User cannot save description types in this repository");
      }
      Date lastModified = vm.getDate("updatedLastModified");
      if (lastModified == null) {
        lastModified = new Date();
      }
      type.setLastModified(lastModified);
      type.setHistoryEdited(true);
      type.setInputType(
          inputType == null ? "rich-text-editor" : inputType);
      type.setDataType(
          dataType == null ? "se.pelrabex.rich.text" : dataType);
      type.setIconURL(iconPath);
      // Only languages the type already has are updated. languageMap keys for other languages are
      // ignored on update, and no new language rows are created.
      Map<Long, Map> langMap = vm.getMap("languageMap");
      for (DescriptionTypeLanguageEntity l : type.getLanguages()) {
        Map p = langMap.get(l.getLanguageEntity().getId());
        if (p != null) {
          l.setTitle((String) p.get("languageMapTitle"));
          l.setSummary((String) p.get("languageMapSummary"));
          l.setRefinement((String) p.get("languageMapRefinement"));
        }
      }
    }
    // removeFromSymbolTypes lists object types whose connection to this type is being dropped.
    // MODEL stands for the model connection and is handled by its own query.
    Set<String> removedTypes = vm.getSet("removeFromSymbolTypes");
    if (removedTypes != null && !removedTypes.isEmpty()) {
      List<String> ids = new ArrayList<String>();
      boolean hasModel = false;
      for (String removed : removedTypes) {
        ids.add(removed);
        if ("MODEL".equals(removed)) {
          hasModel = true;
        }
      }
      // The symbol query is skipped only when MODEL is the sole removed type. For example, {MODEL}
      // runs only the model query, while {MODEL, X} runs both, with MODEL still in the list.
      if (!hasModel || ids.size() > 1) {
        em.createNamedQuery("DescriptionService.removeForSymbolByDescriptionType")
          .setParameter("dTypeID", type.getId())
          .setParameter("objectTypes", ids)
          .executeUpdate();
      }
      if (hasModel) {
        em.createNamedQuery("DescriptionService.removeForModelByDescriptionType")
            .setParameter("dTypeID", type.getId()).executeUpdate();
      }
      // Remove connections to the type.
      em.flush();
      new NativeQuery.Strings(em, SQL_REMOVE_FROM_SYMBOL_TYPES).
          setParam(1, type.getId()).
          setListParam(2, ids).
          executeUpdate();
    }
    // connectedTo maps each object type to its position, where -1 means append after the highest
    // position found. Every added type must have a key here, because a missing one is unboxed in
    // the comparison below and throws.
    Map<String, Integer> connectedTo = vm.getMap("connectedTo");
    Set<String> addedTypes = vm.getSet("addToSymbolTypes");
    if (addedTypes != null && !addedTypes.isEmpty()) {
      // Adding new types
      List<String> ids = new ArrayList<String>();
      for (String objectType : addedTypes) {
        ids.add(objectType);
      }
      // This flush lets the native SELECT see entries persisted earlier in this call.
      em.flush();
      JPQLResultSet rs =
          new NativeQuery.Strings(em, SQL_EXISTING_ENTRIES_BY_OBJECT_TYPES).
            setParam(1, type.getId()).setListParam(2, ids).getResultSet();
      // Starts at 1 and rises to the highest position among added types that already have entries.
      // Those types are removed from addedTypes so they do not get a second entry. For example,
      // with A already at 4 and B requested at -1, only B is created, at position 5.
      int maxPos = 1;
      while (rs.nextRow()) {
        addedTypes.remove(rs.nextString());
        maxPos = Math.max(maxPos, rs.nextInteger());
      }
      for (String objectType : addedTypes) {
        DescriptionTypeEntryEntity entry =
            new DescriptionTypeEntryEntity(objectType, type);
        Integer pos = connectedTo.get(objectType);
        // Several -1 types are numbered in iteration order, each one above the previous.
        if (pos == -1) {
          maxPos++;
          pos = maxPos;
        }
        entry.setPosition(pos);
        em.persist(entry);
        type.getEntries().add(entry);
      }
    }
    // Reposition connections
    Set<String> repositionedSymbolTypes = vm.getSet("repositionedSymbolTypes");
    if (repositionedSymbolTypes != null && !repositionedSymbolTypes.isEmpty()) {
      // Every entry of the type whose object type matches gets the new position from connectedTo.
      for (String objectType : repositionedSymbolTypes) {
        Integer pos = connectedTo.get(objectType);
        for (DescriptionTypeEntryEntity entry : type.getEntries()) {
          if (entry.getObjectType().equals(objectType)) {
            entry.setPosition(pos);
          }
        }
      }
    }
    // Update hidden connections
    Map<String, Set<String>> hiddenMap = vm.getMap("hiddenMap");
    if (hiddenMap != null) {
      Map<String, DescriptionTypeEntryEntity> connectionMap = new HashMap<String, DescriptionTypeEntryEntity>();
      List<DescriptionTypeEntryEntity> typeEntries =
          em.createNamedQuery("DescriptionService.descriptionTypeEntries").
              setParameter("dTypeID", type.getId()).getResultList();
      // All entries are cleared first, so object types that appear in no set of hiddenMap end up
      // with no hidden keys.
      for (DescriptionTypeEntryEntity typeEntry : typeEntries) {
        connectionMap.put(typeEntry.getObjectType(), typeEntry);
        typeEntry.setHidden(""); // Clear initially
      }
      // For example, {M1:{A}, M2:{A,B}} gives A the string "M1;M2" (in HashMap iteration order)
      // and B the string "M2". Object types that have no entry are ignored.
      for (Map.Entry<String, Set<String>> hiddenEntry : hiddenMap.entrySet()) {
        for (String objectType : hiddenEntry.getValue()) {
          if (connectionMap.containsKey(objectType)) {
            String hiddens = connectionMap.get(objectType).getHidden();
            if (hiddens.isEmpty()) {
              hiddens = hiddenEntry.getKey();
            } else {
              hiddens += ";" + hiddenEntry.getKey();
            }
            connectionMap.get(objectType).setHidden(hiddens);
          }
        }
      }
    }
    rep.setLastModifiedDate(new Date());
    return type.getId();
  }

  @Override
  public Map<Long, List<Long>> getDescriptionIDsForSymbols(
                                   List<Long> symbolIDList) {
    // An empty input returns an empty map without querying.
    if (symbolIDList.isEmpty()) {
      return new HashMap<Long, List<Long>>();
    }
    Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
    // Works on a copy so the caller's list is not drained. Ids are queried in pages of 500, and
    // each row is a symbol id followed by a description id. Symbols without descriptions get no
    // key in the map rather than an empty list.
    symbolIDList = new ArrayList<Long>(symbolIDList);
    List<Long> subset;
    while ((subset = removeFirstNElements(symbolIDList, 500)).size() > 0) {
      JPQLResultSet rs =
          new JPQLResultSet(
              em.createNamedQuery("DescriptionService.descriptionIdsForSymbols").
                setParameter("idList", subset).getResultList());
      while (rs.nextRow()) {
        long symbolID = rs.nextLong();
        long descID = rs.nextLong();
        List<Long> list = result.get(symbolID);
        if (list == null) {
          list = new ArrayList<Long>();
          result.put(symbolID, list);
        }
        list.add(descID);
      }
    }
    return result;
  }

  @Override
    public Map<Long, List<Long>> getDescriptionIDsForSymbolsByType(List<Long> symbolIDList, List<Long> typeIdList) {
	if (symbolIDList.isEmpty()) {
	  return new HashMap<Long, List<Long>>();
	}
	Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
	symbolIDList = new ArrayList<Long>(symbolIDList);
	List<Long> subset;
	while ((subset = removeFirstNElements(symbolIDList, 500)).size() > 0) {
	  JPQLResultSet rs =
		  new JPQLResultSet(
			  em.createNamedQuery("DescriptionService.descriptionIdsForSymbolsByType").
				setParameter("idList", subset).setParameter("typeList", typeIdList).getResultList());
	  while (rs.nextRow()) {
		long symbolID = rs.nextLong();
		long descID = rs.nextLong();
		List<Long> list = result.get(symbolID);
		if (list == null) {
		  list = new ArrayList<Long>();
		  result.put(symbolID, list);
		}
		list.add(descID);
	  }
	}
	return result;
  }

  @Override
  public Map<Long, List<Long>> getDescriptionIDsForModels(List<Long> modelIdList) {
    if (modelIdList.isEmpty()) {
      return new HashMap<Long, List<Long>>();
    }
    Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
    modelIdList = new ArrayList<Long>(modelIdList);
    List<Long> subset;
    while ((subset = removeFirstNElements(modelIdList, 500)).size() > 0) {
      JPQLResultSet rs =
          new JPQLResultSet(
            em.createNamedQuery("DescriptionService.descriptionIdsForModels").
                setParameter("idList", subset).getResultList());
      while (rs.nextRow()) {
        long modelID = rs.nextLong();
        long descID = rs.nextLong();
        List<Long> list = result.get(modelID);
        if (list == null) {
          list = new ArrayList<Long>();
          result.put(modelID, list);
        }
        list.add(descID);
      }
    }
    return result;
  }

  /**
   * The model counterpart of getDescriptionIDsForSymbolsByType, sending the full type filter with
   * every page.
   */
  public Map<Long, List<Long>> getDescriptionIDsForModelsByType(List<Long> modelIdList, List<Long> typeIdList) {
    if (modelIdList.isEmpty()) {
      return new HashMap<Long, List<Long>>();
    }
    Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
    modelIdList = new ArrayList<Long>(modelIdList);
    List<Long> subset;
    while ((subset = removeFirstNElements(modelIdList, 500)).size() > 0) {
      JPQLResultSet rs =
          new JPQLResultSet(
			  em.createNamedQuery("DescriptionService.descriptionIdsForModelsByType").
				setParameter("idList", subset).setParameter("typeList", typeIdList).getResultList());
      while (rs.nextRow()) {
        long modelID = rs.nextLong();
        long descID = rs.nextLong();
        List<Long> list = result.get(modelID);
        if (list == null) {
          list = new ArrayList<Long>();
          result.put(modelID, list);
        }
        list.add(descID);
      }
    }
    return result;
  }

  @Override
  public List<ValueMap> getDescriptionTypesForSymbolType(
                            long repositoryID, String typeId) {
    // Finds the ids of the types connected to the given object type in the repository and returns
    // them fully loaded.
    return getDescriptionTypes(
        em.createNamedQuery("DescriptionService.descriptionTypeIdBySymbolType").
          setParameter("repo", repositoryID).setParameter("type", typeId).
          getResultList());
  }

  /*** para entityClass 'ChartModelEntity' o bien 'SymbolEntity' ***/
  List<ValueMap> getConnectedDescriptionHeaders(Class entityClass,
                                                long entityID) {
    // Picks the query by exact class identity. Any class other than the two handled here throws.
    if (entityClass == ChartModelEntity.class) {
      return getDescriptionHeaders(
          em.createNamedQuery("DescriptionService.modelDescriptions").
            setParameter("modelID", entityID).getResultList());
    } else if (entityClass == SymbolEntity.class) {
      return getDescriptionHeaders(
          em.createNamedQuery("DescriptionService.symbolDescriptions").
            setParameter("symbolID", entityID).getResultList());
    } else {
      throw new RuntimeException("Invalid entity class.");
    }
  }

  /*** para entityClass 'ChartModelEntity' o bien 'SymbolEntity' ***/
  List<ValueMap> getConnectedDescriptions(Class entityClass, long entityID) {
    // Same dispatch as getConnectedDescriptionHeaders, but the descriptions are returned as FULL
    // maps with their types nested.
    if (entityClass == ChartModelEntity.class) {
      return getDescriptions(
          em.createNamedQuery("DescriptionService.modelDescriptions").
          setParameter("modelID", entityID).getResultList());
    } else if (entityClass == SymbolEntity.class) {
      return getDescriptions(
          em.createNamedQuery("DescriptionService.symbolDescriptions").
          setParameter("symbolID", entityID).getResultList());
    } else {
      throw new RuntimeException("Invalid entity class.");
    }
  }

  /**
   * Reads seven columns in the fixed order of the listDescriptionHeaders projection. Any change to
   * that query's select list must be matched here, because values are read by position.
   */
  private ValueMap createDescriptionHeader(JPQLResultSet rs) {
    ValueMap map = new ValueMap(
        ValueMap.Type.HEADER, "DescriptionEntity");
    long descriptionID = rs.nextLong(); // 0
    map.putLong("id", descriptionID);
    map.putString("uuid", rs.nextString()); // 1
    map.putLong("descriptionType", rs.nextLong()); // 2
    map.putString("descriptionTypeUUID", rs.nextString()); // 3
    map.putLong("repositoryID", rs.nextLong()); // 4
    map.putLong("modelId", rs.nextLong()); // 5
    map.putLong("symbolId", rs.nextLong()); // 6
    return map;
  }

  /**
   * Reads nine columns by position from listTypeHeaders, so the select order and this sequence
   * must stay in step.
   */
  private ValueMap createTypeHeader(JPQLResultSet rs) {
    ValueMap map = new ValueMap(
        ValueMap.Type.HEADER, "DescriptionTypeEntity");
    long typeID = rs.nextLong(); // 0
    map.putLong("id", typeID);
    map.putString("uuid", rs.nextString()); // 1
    map.putDate("lastModified", rs.nextDate()); // 2
    map.putLong("repositoryID", rs.nextLong()); // 3
    map.putString("path", rs.nextString()); // 4
    map.putBoolean("edited", rs.nextBoolean()); // 5
    map.putString("inputType", rs.nextString()); // 6
    map.putString("dataType", rs.nextString()); // 7
    map.putString("iconURL", rs.nextString()); // 8
    return map;
  }

  /**
   * Each row is the description id, its text (never null), the language id and the translated
   * flag. The two per-language maps are created only when the first row arrives, so a description
   * with no texts has neither map. These are the same maps saveDescriptionImpl reads back.
   */
  private void collectDescriptionTexts(Map<Long, ValueMap> vmMap) {
    List<Long> idList = new ArrayList<Long>();
    for (ValueMap vm : vmMap.values()) {
      idList.add(vm.getLong("id"));
    }
    if (!idList.isEmpty()) {
      JPQLResultSet rs =
          new JPQLResultSet(
              em.createNamedQuery("DescriptionService.listDescriptionTexts").
                setParameter("idList", idList).getResultList());
      while (rs.nextRow()) {
        Long descID = rs.nextLong();
        String text = rs.nextStringNotNull();
        Long langID = rs.nextLong();
        Boolean translated = rs.nextBoolean();
        ValueMap vm = vmMap.get(descID);
        Map langMap = vm.getMap("languageMap");
        if (langMap == null) {
          langMap = new HashMap();
          vm.putMap("languageMap", langMap);
        }
        langMap.put(langID, text);
        Map translatedMap = vm.getMap("translatedMap");
        if (translatedMap == null) {
          translatedMap = new HashMap();
          vm.putMap("translatedMap", translatedMap);
        }
        translatedMap.put(langID, translated);
      }
    }
  }

  /**
   * Builds languageMap as language id mapped to a map of title, summary and refinement, the shape
   * saveDescriptionType expects. Title and refinement are read as never null, while summary may be
   * null.
   */
  private void collectTypeTitles(Map<Long, ValueMap> vmMap) {
    List<Long> idList = new ArrayList<Long>();
    for (ValueMap vm : vmMap.values()) {
      idList.add(vm.getLong("id"));
    }
    if (!idList.isEmpty()) {
      JPQLResultSet rs =
          new JPQLResultSet(
              em.createNamedQuery("DescriptionService.listTypeTitles").
                setParameter("idList", idList).getResultList());
      while (rs.nextRow()) {
        Long typeID = rs.nextLong();
        String title = rs.nextStringNotNull();
        String summary = rs.nextString();
        Long langID = rs.nextLong();
        String refinement = rs.nextStringNotNull();
        ValueMap vm = vmMap.get(typeID);
        Map langMap = vm.getMap("languageMap");
        if (langMap == null) {
          langMap = new HashMap();
          vm.putMap("languageMap", langMap);
        }
        Map<String, String> languageInfo = new HashMap<String, String>();
        languageInfo.put("languageMapTitle", title);
        languageInfo.put("languageMapSummary", summary);
        languageInfo.put("languageMapRefinement", refinement);
        langMap.put(langID, languageInfo);
      }
    }
  }

  /**
   * Every type gets an empty connectedTo and hiddenMap before any rows are read, so both maps
   * exist even for a type with no entries.
   */
  private void collectEntries(Map<Long, ValueMap> vmMap) {
    List<Long> idList = new ArrayList<Long>();
    for (ValueMap vm : vmMap.values()) {
      vm.putMap("connectedTo", new HashMap());
      vm.putMap("hiddenMap", new HashMap());
      idList.add(vm.getLong("id"));
    }
    if (!idList.isEmpty()) {
      JPQLResultSet rs =
          new JPQLResultSet(
              em.createNamedQuery("DescriptionService.existingEntries").
                setParameter("idList", idList).getResultList());
      while (rs.nextRow()) {
        Long typeID = rs.nextLong();
        String objectType = rs.nextString();
        Integer pos = rs.nextInteger();
        String hidden = rs.nextStringNotNull();
        ValueMap vm = vmMap.get(typeID);
        vm.getMap("connectedTo").put(objectType, pos);
        if (!hidden.isEmpty()) {
          // Inverts the ';'-joined hidden string into key to object types. For example, entry A
          // with "M1;M2" adds A to the sets stored under M1 and M2.
          for (String modelTypeID : hidden.split(";")) {
            Set<String> hiddens = (Set<String>) vm.getMap("hiddenMap").get(
                modelTypeID);
            if (hiddens == null) {
              hiddens = new HashSet<String>();
              vm.getMap("hiddenMap").put(modelTypeID, hiddens);
            }
            hiddens.add(objectType);
          }
        }
      }
    }
  }

  /**
   * Collects the distinct type ids in a set, so each type is fetched once however many
   * descriptions use it. Each description's numeric descriptionType is then replaced by that
   * type's header map.
   */
  private void collectDescriptionTypes(Map<Long, ValueMap> vmMap) {
    Set<Long> types = new HashSet<Long>();
    for (ValueMap vm : vmMap.values()) {
      types.add(vm.getLong("descriptionType"));
    }
    if (!types.isEmpty()) {
      Map<Long, ValueMap> typeMaps = new HashMap<Long, ValueMap>();
      for (ValueMap vm : getDescriptionTypeHeaders(
                             new ArrayList<Long>(types))) {
        typeMaps.put(vm.getLong("id"), vm);
      }
      for (ValueMap vm : vmMap.values()) {
        vm.putValueMap(
            "descriptionType", typeMaps.get(vm.getLong("descriptionType")));
      }
    }
  }

}
