/*
 * Serves repository objects as JSON by reading base rows through named JPA queries and enriching
 * them with native SQL lookups over the whole batch of object ids. getObject and getObjects both
 * pass their rows to buildObjects. buildObjects merges rows into one JsonData per id, resolves
 * owner and group, adds owning model references and then runs each expansion step the caller
 * requested. Each expansion step gives every object an empty container before filling it from one
 * IN-list query keyed by object id. Objects the caller may not read are swapped for a placeholder
 * that keeps identity and title languages but blanks everything else.
 */
package se.pelrabex.ejb.rest;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.plugins.attributes.AttributeFormatter;
import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.ejb.store.NativeQuery;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ObjectApiService;
import se.pelrabex.mt.rest.RestLocale;

public class ObjectApiDbService extends AbstractApiDbService implements ObjectApiService {
  /**
   * Advertised in every response's expand field; buildObjects also honours responsibleFor, which
   * this string does not list.
   */
  private static final String EXPANSIONS =
      "documents,attributes,properties,breakdowns,models,pluginData";

  /**
   * The IN placeholder receives the batch of object ids; ordering by link_pos makes each object's
   * documents list follow link order.
   */
  private static final String SQL_OBJECT_DOCS = ""
      + "SELECT "
      + "    ol.fk_symbol, ol.source_id, ol.doc_id "
      + "FROM "
      + "      object_link ol "
      + "WHERE "
      + "     ol.fk_symbol IN ? "
      + "ORDER BY "
      + "  ol.link_pos ASC";

  /**
   * Yields one row per description and language, in the column order buildAttributes reads:
   * object, type, language code, text.
   */
  private static final String SQL_ATTRIBUTES = ""
      + "SELECT "
      + "   d.fk_symbol, d.fk_type, l.ikon, dl.description_text "
      + "FROM "
      + "   description d, language_description dl, user_language l "
      + "WHERE "
      + "   dl.fk_description = d.id AND "
      + "   dl.fk_language = l.id AND "
      + "   d.fk_symbol IN ?";

  private static final String SQL_PROPERTIES = ""
      + "SELECT "
      + "   p.fk_symbol, p.plugin_uuid, p.property_name, p.property_value "
      + "FROM "
      + "  symbol_property p "
      + "WHERE "
      + "  p.fk_symbol IN ?";

  /**
   * DISTINCT lists a model once per object even when the object appears in several breakdowns of
   * that model.
   */
  private static final String SQL_OBJECT_BREAKDOWNS = ""
      + "SELECT DISTINCT "
      + "   bd.fk_symbol, m.uuid "
      + "FROM "
      + "      model_breakdown bd, model m "
      + "WHERE "
      + "     bd.fk_model = m.model_id AND "
      + "   bd.fk_symbol IS NOT NULL AND "
      + "   bd.fk_symbol IN ?";

  /**
   * Keeps only breakdown models whose uuid matches a model entered in the given context; the
   * second placeholder takes the context id.
   */
  private static final String SQL_OBJECT_BREAKDOWNS_CTX = ""
      + "SELECT DISTINCT "
      + "   bd.fk_symbol, m2.uuid "
      + "FROM "
      + "      model_breakdown bd, model m1, model_context_entry e, model m2 "
      + "WHERE "
      + "     bd.fk_model = m1.model_id AND "
      + "   bd.fk_symbol IS NOT NULL AND "
      + "   bd.fk_symbol IN ? AND "
      + "   e.fk_context = ? AND "
      + "   e.fk_model = m2.model_id AND "
      + "   m1.uuid = m2.uuid";

  /**
   * Returns numeric model ids rather than uuids, so the models list holds longs while breakdowns
   * holds uuid strings.
   */
  private static final String SQL_OBJECT_MODELS = ""
      + "SELECT DISTINCT "
      + "   v.fk_symbol, v.fk_model "
      + "FROM "
      + "      vertex v "
      + "WHERE "
      + "     v.fk_symbol IN ?";

  private static final String SQL_OBJECT_MODELS_CTX = ""
      + "SELECT DISTINCT "
      + "   v.fk_symbol, v.fk_model "
      + "FROM "
      + "      vertex v, model_context_entry e "
      + "WHERE "
      + "     v.fk_symbol IN ? AND "
      + "   e.fk_context = ? AND "
      + "   e.fk_model = v.fk_model";

  /**
   * Selects only root plugin data attached to the object alone, so items owned by a repository,
   * snapshot, model or document are excluded.
   */
  private static final String SQL_PLUGIN_DATA = ""
      + "SELECT "
      + "   d.fk_symbol, d.id, d.uuid, d.plugin_uuid, d.data_key, "
      + "  d.content, d.text_content "
      + "FROM "
      + "   plugin_data d "
      + "WHERE "
      + "  d.is_root = 1 AND "
      + "   d.fk_repository IS NULL AND "
      + "   d.fk_snapshot IS NULL AND "
      + "   d.fk_model IS NULL AND "
      + "   d.fk_document IS NULL AND "
      + "   d.fk_symbol IS NOT NULL AND "
      + "   d.fk_symbol IN ?";
  /**
   * getUser substitutes the placeholder with an already quoted string literal.
   */
  private static final String SQL_USERS = ""
      + "SELECT "
      + "   user_id, first_name, last_name "
      + "FROM "
      + "   users "
      + "WHERE "
      + "   user_id = ?";

  private static final String SQL_CUSTOMER_GROUP = ""
      + "SELECT "
      + "   id, uuid, title "
      + "FROM "
      + "   customer_group "
      + "WHERE "
      + "   id = ?";

  /**
   * do_owner = 1 picks the owning vertex; both uuid and alt_id are returned so the caller can
   * prefer alt_id.
   */
  private static final String SQL_OWNING_MODEL_REFERENCE = ""
      + "SELECT "
      + "   v.fk_symbol, m.uuid, m.alt_id "
      + "FROM "
      + "   model m, vertex v "
      + "WHERE "
      + "   v.fk_symbol IN ? AND "
      + "   v.do_owner = 1 AND "
      + "   m.model_id = v.fk_model";

  /**
   * Matches external documents whose responsible column holds one of the object ids, returning
   * each document's uuid.
   */
  private static final String SQL_RESPONSIBLE_FOR = ""
      + "SELECT "
      + "   fk_responsible, uuid "
      + "FROM "
      + "   external_doc "
      + "WHERE "
      + "   fk_responsible IN ?";

  public ObjectApiDbService(SessionContext ctx) {
    super(ctx);
  }

  @Override
  public JsonData getObject(
      long repositoryId,
      long id,
      String expand,
      Long context) {
    // Only the id is bound here; repositoryId is used afterwards for the formatter and the
    // readability check.
    List<Object[]> row = em.createNamedQuery("api.object.findSingle")
        .setParameter(1, id)
        .getResultList();
    if (!row.isEmpty()) {
      // Taking element 0 is valid because the row list is non-empty and buildObjects returns one
      // entry per distinct id.
      JsonData object =
          buildObjects(
              new JPQLResultSet(row),
              expansions(expand),
              context,
              repositoryId).get(0);
      // Only the full object carries expand; createUnreadableObject builds a fresh map without it.
      object.put("expand", EXPANSIONS);
      if (isReadable(SymbolEntity.class, repositoryId, id)) {
        return object;
      } else {
        return createUnreadableObject(object);
      }
    } else {
      return null;
    }
  }

  @Override
  public JsonData getObjects(
      long repositoryId,
      String expand,
      Long context,
      Integer startAt,
      Integer maxResults) {
    Query q;
    long count;
    // A non-null context switches both the count and the page query to their context-scoped
    // variants, bound to the context id instead of the repository id.
    if (context == null) {
      count = ((Number) em.createNamedQuery("api.object.count")
          .setParameter(1, repositoryId)
          .getSingleResult())
          .longValue();
      q = count > 0L ? em.createNamedQuery("api.object.find")
          .setParameter(1, repositoryId) : null;
    } else {
      count = ((Number) em.createNamedQuery("api.object.countCtx")
          .setParameter(1, context)
          .getSingleResult())
          .longValue();
      q = count > 0L ? em.createNamedQuery("api.object.findCtx")
          .setParameter(1, context) : null;
    }
    // Paging is applied only when a page query exists; createListResult gets the same startAt and
    // maxResults so the envelope describes this page.
    if (q != null && startAt != null) {
      q.setFirstResult(startAt);
    }
    if (q != null && maxResults != null) {
      q.setMaxResults(maxResults);
    }

    JsonData result = createListResult(count, startAt, maxResults);

    result.put("expand", EXPANSIONS);
    if (q != null) {
      List<JsonData> objects =
          buildObjects(
              new JPQLResultSet(q.getResultList()),
              expansions(expand),
              context,
              repositoryId);
      // filterReadable yields the readable subset; removing it leaves the unreadable ones, which
      // are appended as placeholders, e.g. [A,B,C] with B unreadable becomes [A,C,B'].
      List<JsonData> filtered = filterReadable(repositoryId, objects);
      objects.removeAll(filtered);
      objects.forEach(o -> filtered.add(createUnreadableObject(o)));
      result.put("objects", filtered);
    } else {
      // A zero count skips the page query entirely and returns an empty objects list.
      result.put("objects", new ArrayList<JsonData>());
    }
    return result;
  }

  /**
   * Expects an object from buildObjects, since it casts title and rawTitle to JsonData; each
   * language key is kept with an empty string so clients still see which languages exist.
   */
  private JsonData createUnreadableObject(JsonData object) {
    JsonData unreadableObject = new JsonData();
    unreadableObject.put("id", object.getLong("id"));
    unreadableObject.put("uuid", object.getString("uuid"));
    unreadableObject.put("objectType",
        "UNREADABLE");
    unreadableObject.put("revision", 0);
    unreadableObject.put("revisionLocked", false);
    unreadableObject.put("variant",
        "UNREADABLE");
    unreadableObject.put("webId", object.getString("uuid"));
    unreadableObject.put("owner", null);
    unreadableObject.put("group", null);
    // Epoch zero formatted in the server's default zone, e.g. 1970-01-01T00:00:00Z when that zone
    // is UTC.
    unreadableObject.put("created",
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            ZonedDateTime.ofInstant(
                new Date(0).toInstant(),
                ZoneId.systemDefault())));
    unreadableObject.put("lastModified",
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            ZonedDateTime.ofInstant(
                new Date(0).toInstant(),
                ZoneId.systemDefault())));
    unreadableObject.put("lastModifiedBy",
        null);
    ((JsonData) object.get("title")).forEach(
        (lang, title) ->
        ((JsonData) unreadableObject.computeIfAbsent("title",
            k -> new JsonData())).put(lang, ""));
    ((JsonData) object.get("rawTitle")).forEach(
        (lang, title) ->
        ((JsonData) unreadableObject.computeIfAbsent("rawTitle",
            k -> new JsonData())).put(lang, ""));
    // Zero permissions and an empty owning reference mark the object as opaque regardless of its
    // real values.
    unreadableObject.put("permissions", 0);
    unreadableObject.put("owningModelRef",
        "");
    // List-valued expansions become empty lists and map-valued ones null, whatever expand the
    // caller asked for.
    unreadableObject.put("documents", new ArrayList<JsonData>());
    unreadableObject.put("attributes", null);
    unreadableObject.put("properties", null);
    unreadableObject.put("breakdowns", new ArrayList<JsonData>());
    unreadableObject.put("models", new ArrayList<JsonData>());
    unreadableObject.put("pluginData", new ArrayList<JsonData>());
    unreadableObject.put("responsibleFor", new ArrayList<JsonData>());
    return unreadableObject;
  }

  /**
   * Rows sharing an id merge into one entry of the LinkedHashMap, which keeps first-seen order;
   * each row adds one language to title and rawTitle while later rows overwrite the scalar fields.
   * Columns are consumed strictly in order, so the named queries must return them in exactly this
   * sequence.
   */
  private List<JsonData> buildObjects(
      JPQLResultSet rs,
      Collection<String> expand,
      Long context,
      long repositoryId) {
    Map<Long, JsonData> result = new LinkedHashMap<>();
    // One formatter serves both attribute paths within this call.
    AttributeFormatter attributeFormatter =
        new AttributeFormatter(em, repositoryId);

    while (rs.nextRow()) {
      long id = rs.nextLong();
      JsonData object = result.computeIfAbsent(id, k -> new JsonData());
      object.put("id", id);
      object.put("uuid", rs.nextString());
      object.put("objectType", rs.nextString());
      // The stored revision is zero-based; e.g. a stored 0 is returned as revision 1.
      object.put("revision", rs.nextInteger() + 1);

      putIfAvailable(object, "parentRevision", rs.nextInteger());
      object.put("revisionLocked", rs.nextBoolean());

      putIfAvailable(object, "variant", rs.nextString());
      // A null or whitespace-only webId, e.g. "  ", falls back to the object's uuid.
      String webId = rs.nextString();
      putIfAvailable(object, "webId", webId != null && !webId.trim().isEmpty()
          ? webId
          : object.getString("uuid"));

      putIfAvailable(object, "prefix", rs.nextString());
      // Owner, group and lastModifiedBy each run a separate lookup query for every row.
      object.put("owner", getUser(rs.nextString()));
      object.put("group", getGroup(rs.nextLong()));
      object.put("created", zonedDateTimeStringOf(rs.nextDate()));
      object.put("lastModified", zonedDateTimeStringOf(rs.nextDate()));
      object.put("lastModifiedBy", getUser(rs.nextString()));
      // Titles are keyed by the RestLocale name, so rows in different languages fill separate keys
      // of the same map.
      RestLocale lang = languageCode(rs.nextString());
      ((JsonData) object.computeIfAbsent("title",
          k -> new JsonData())).put(lang.name(), rs.nextString());
      ((JsonData) object.computeIfAbsent("rawTitle",
          k -> new JsonData())).put(lang.name(), rs.nextString());
      object.put("permissions", rs.nextInteger());
    }

    // Owning references are added whatever the expand list; objects without an owning vertex get
    // no owningModelRef key.
    addOwningModelRefs(result);

    if (expand.contains("documents")) {
      buildDocuments(result);
    }

    // Without the attributes expansion, TEXT objects still receive their attributes and other
    // objects get none.
    if (expand.contains("attributes")) {
      buildAttributes(result, attributeFormatter);
    } else {
        buildAttributesForTextObjects(result, attributeFormatter);
    }

    if (expand.contains("properties")) {
      buildProperties(result);
    }

    if (expand.contains("breakdowns")) {
      buildBreakdowns(result, context);
    }

    if (expand.contains("models")) {
      buildModels(result, context);
    }

    if (expand.contains("pluginData")) {
      buildPluginData(result);
    }

    if (expand.contains("responsibleFor")) {
        buildResponsibleFor(result);
    }

    // Copies the values so the result follows the first-seen order of the rows.
    return new ArrayList<>(result.values());
  }

  /**
   * String.valueOf turns a null uuid into the text null, so the query still runs; null is returned
   * when no user row matches.
   */
  private JsonData getUser(String uuid) {
    JPQLResultSet rs = new JPQLResultSet(
        // Quotes are doubled so the value stays a single string literal
        em.createNativeQuery(prepareNativeSQL(SQL_USERS,
                "'" + String.valueOf(uuid).replace("'", "''") + "'"))
            .getResultList());
    JsonData user = null;
    if (rs.nextRow()) {
      user = new JsonData();
      user.put("username", rs.nextString());
      user.put("firstName", rs.nextString());
      user.put("lastName", rs.nextString());
    }
    return user;
  }

  /**
   * A null id returns null without querying; otherwise the id is inserted as plain digits.
   */
  private JsonData getGroup(Long id) {
    if (id == null) {
      return null;
    }

    JPQLResultSet rs = new JPQLResultSet(
        em.createNativeQuery(prepareNativeSQL(SQL_CUSTOMER_GROUP, String.valueOf(id)))
            .getResultList());
    JsonData group = null;
    if (rs.nextRow()) {
      group = new JsonData();
      group.put("id", rs.nextLong());
      group.put("uuid", rs.nextString());
      group.put("name", rs.nextString());
    }
    return group;
  }

  /**
   * alt_id is preferred over the model uuid; if an object has several owning vertices, the last
   * row read wins.
   */
  private void addOwningModelRefs(
      Map<Long, JsonData> objects) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_OWNING_MODEL_REFERENCE)
        .setListParam(1, objectIds)
        .getResultSet();

    while (rs.nextRow()) {
      long objectId = rs.nextLong();
      String owningModelUUID = rs.nextString();
      String owningModelRef = rs.nextString();
      // Every returned id is in the map because the query is restricted to the map's keys.
      objects
          .get(objectId)
          .put("owningModelRef", owningModelRef != null ? owningModelRef : owningModelUUID);
    }

  }

  /**
   * Each entry's source is fixed to mt.documents and its id is the external document's uuid.
   */
  private void buildResponsibleFor(Map<Long, JsonData> objects) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("responsibleFor", new ArrayList<JsonData>()));
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_RESPONSIBLE_FOR)
        .setListParam(1, objectIds)
        .getResultSet();

    while (rs.nextRow()) {
      long objectId = rs.nextLong();
      JsonData docId = new JsonData();
      docId.put("source", "mt.documents");
      docId.put("id", rs.nextString());

      ((List<JsonData>) objects
          .get(objectId)
          .get("responsibleFor")).add(docId);
    }
  }

  /**
   * Each document reference carries the link's source and document id, in link_pos order.
   */
  private void buildDocuments(
      Map<Long, JsonData> objects) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("documents", new ArrayList<JsonData>()));
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_OBJECT_DOCS)
        .setListParam(1, objectIds)
        .getResultSet();

    while (rs.nextRow()) {
      long objectId = rs.nextLong();
      JsonData docId = new JsonData();
      docId.put("source", rs.nextString());
      docId.put("id", rs.nextString());

      ((List<JsonData>) objects
          .get(objectId)
          .get("documents")).add(docId);
    }
  }

  /**
   * Prepares an attributes map on every object, then fills them through the shared loader.
   */
  private void buildAttributes(
      Map<Long, JsonData> objects,
      AttributeFormatter attributeFormatter) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("attributes", new JsonData()));
    buildAttributes(objectIds, objects, attributeFormatter);
  }

  /**
   * peek runs during collect, so exactly the TEXT objects get an attributes map before their ids
   * are loaded; other objects keep no attributes key.
   */
  private void buildAttributesForTextObjects(
      Map<Long, JsonData> objects,
      AttributeFormatter attributeFormatter) {
    List<Long> objectIds = objects
        .values()
        .stream()
        .filter(o -> "TEXT".equals(o.get("objectType")))
        .peek(o -> o.put("attributes", new JsonData()))
        .map(o -> (Long) o.get("id"))
        .collect(Collectors.toList());
    buildAttributes(objectIds, objects, attributeFormatter);
  }

  /**
   * Requires every id passed to already have an attributes map. The result nests as type id, then
   * raw or str, then language; e.g. type 12 in EN with text x gives attributes["12"].raw.EN = x
   * and attributes["12"].str.EN = the formatter's output.
   */
  private void buildAttributes(
      List<Long> objectIds,
      Map<Long, JsonData> objects,
      AttributeFormatter attributeFormatter) {
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_ATTRIBUTES)
        .setListParam(1, objectIds)
        .getResultSet();

    while (rs.nextRow()) {
      long objectId = rs.nextLong();
      long typeId = rs.nextLong();
      RestLocale langCode = languageCode(rs.nextString());
      String text = rs.nextString();

      JsonData attributeByIdData = (JsonData) objects
          .get(objectId)
          .object("attributes")
          .computeIfAbsent("" + typeId,
              k -> new JsonData());
      JsonData attributeByIdRawData = (JsonData) attributeByIdData.computeIfAbsent("raw",
          k -> new JsonData());
      attributeByIdRawData.put(langCode.name(), text);
      JsonData attributeByIdStrData = (JsonData) attributeByIdData.computeIfAbsent("str",
          k -> new JsonData());
      attributeByIdStrData.put(
          langCode.name(),
          attributeFormatter
              .getStringValue(typeId, langCode, text));
    }
  }

  /**
   * Properties are grouped by plugin uuid, then by property name; a repeated name under one plugin
   * keeps the last value read.
   */
  private void buildProperties(
      Map<Long, JsonData> objects) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("properties", new JsonData()));
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_PROPERTIES)
        .setListParam(1, objectIds)
        .getResultSet();

    while (rs.nextRow()) {
      JsonData allProps = (JsonData) objects
          .get(rs.nextLong())
          .get("properties");
      String provider = rs.nextString();
      JsonData props = (JsonData) allProps.computeIfAbsent(
          provider,
          k -> new JsonData());
      // Java evaluates arguments left to right, so the name column is read before the value
      // column.
      props.put(rs.nextString(), rs.nextString());
    }
  }

  /**
   * The context query keeps only breakdown models present in that context; entries are model uuid
   * strings.
   */
  private void buildBreakdowns(
      Map<Long, JsonData> objects,
      Long context) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("breakdowns", new ArrayList<JsonData>()));
    JPQLResultSet rs;
    if (context == null) {
      rs = new NativeQuery.Longs(em, SQL_OBJECT_BREAKDOWNS)
          .setListParam(1, objectIds)
          .getResultSet();
    } else {
      rs = new NativeQuery.Longs(em, SQL_OBJECT_BREAKDOWNS_CTX)
          .setListParam(1, objectIds)
          .setParam(2, context)
          .getResultSet();
    }

    while (rs.nextRow()) {
      long objectId = rs.nextLong();
      String modelUUID = rs.nextString();

      ((List<String>) objects
          .get(objectId)
          .get("breakdowns")).add(modelUUID);
    }
  }

  /**
   * Entries are numeric model ids; with a context, only models entered in that context are listed.
   */
  private void buildModels(
      Map<Long, JsonData> objects,
      Long context) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("models", new ArrayList<JsonData>()));
    JPQLResultSet rs;
    if (context == null) {
      rs = new NativeQuery.Longs(em, SQL_OBJECT_MODELS)
          .setListParam(1, objectIds)
          .getResultSet();
    } else {
      rs = new NativeQuery.Longs(em, SQL_OBJECT_MODELS_CTX)
          .setListParam(1, objectIds)
          .setParam(2, context)
          .getResultSet();
    }

    while (rs.nextRow()) {
      long objectId = rs.nextLong();
      long modelId = rs.nextLong();

      ((List<Long>) objects
          .get(objectId)
          .get("models")).add(modelId);
    }
  }

  /**
   * Items are collected per object first and then replace the empty lists, so objects without rows
   * keep an empty pluginData list.
   */
  private void buildPluginData(
      Map<Long, JsonData> objects) {
    List<Long> objectIds = new ArrayList<>(objects.keySet());
    objects
        .values()
        .forEach(
            o -> o.put("pluginData", new ArrayList<JsonData>()));
    Map<Long, List<JsonData>> dataItems = new HashMap<>();
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_PLUGIN_DATA)
        .setListParam(1, objectIds)
        .getResultSet();

    while (rs.nextRow()) {
      JsonData dataItem = new JsonData();
      long objectId = rs.nextLong();
      dataItem.put("objectId", objectId);
      dataItem.put("id", rs.nextLong());
      dataItem.put("uuid", rs.nextString());
      dataItem.put("provider", rs.nextString());
      dataItem.put("dataType", rs.nextString());
      // Read before textContent to keep column order; binaryContent is added only when content is
      // non-null, as Base64 text.
      byte[] binaryData = rs.nextByteArray();
      if (binaryData != null) {
        dataItem.put("binaryContent", Base64.getEncoder().encodeToString(binaryData));
      }
      dataItem.put("textContent", rs.nextString());
      // Always true because the query selects only rows with is_root = 1.
      dataItem.put("root", true);
      dataItems.computeIfAbsent(objectId, k -> new ArrayList<>()).add(dataItem);
    }
    dataItems.entrySet().forEach(e -> objects.get(e.getKey()).put("pluginData", e.getValue()));
  }
}
