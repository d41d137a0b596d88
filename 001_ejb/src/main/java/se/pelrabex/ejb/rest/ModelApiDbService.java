/*
 * Builds the JSON documents that the REST model API returns for chart models, and writes workflow
 * roles and workflow state for a model. getModel and getModels read the base model rows through
 * named queries and pass them to buildModels. buildModels merges rows that share a model id into
 * one JsonData, keeping the query order. For each requested expansion, it runs one batched native
 * query over all collected model ids (or vertex or edge ids) and attaches the rows it gets back.
 * Every builder shares the map from model id to JsonData: it first gives each model an empty
 * container and then fills it from the rows. A non-null context id narrows the swimlane and
 * breakdown lookups to models that are entries of that context.
 */
package se.pelrabex.ejb.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import org.json.simple.parser.ParseException;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.plugins.attributes.AttributeFormatter;
import se.pelrabex.ejb.store.DBModelService;
import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.ejb.store.NativeQuery;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ModelApiService;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.TransactionRequired;

public class ModelApiDbService
	extends AbstractApiDbService
	implements
		ModelApiService
{

	private static final Logger LOG = Logger.getLogger(ModelApiDbService.class.getName());

	/**
	 * Comma-separated list of expansion names, put under "expand" in every model and list response
	 * so clients can see what they may ask for.
	 */
	private static final String EXPANSIONS = String.join(",",
		"documents",
		"objects",
		"vertices",
		"edges",
		"attributes",
		"properties",
		"revisionLog",
		"revisionLogModelSvg",
		"workflowRoles",
		"pluginData");

	/**
	 * The LEFT JOIN keeps a settings row with null relation columns when a swimlane object type
	 * has no relations, so buildModels can still record that object type with an empty relation
	 * map.
	 */
	private static final String SQL_MODEL_SWIMLANE_SETTINGS =
		"SELECT "
	+ "ss.fk_model, ss.object_type, sr.object_type, sr.edge_type, sr.direction "
	+ "FROM "
	+ "swimlane_settings ss "
	+ "LEFT JOIN swimlane_relation sr ON sr.fk_settings = ss.id "
	+ "WHERE "
	+ "ss.fk_model in ? "
	;

	/**
	 * Same columns as the plain swimlane query, but only models that are entries of the given
	 * context (second parameter) are matched.
	 */
	private static final String SQL_MODEL_SWIMLANE_SETTINGS_CTX =
		"SELECT "
	+ "ss.fk_model, ss.object_type, sr.object_type, sr.edge_type, sr.direction "
	+ "FROM "
	+ "model_context_entry e, swimlane_settings ss "
	+ "LEFT JOIN swimlane_relation sr ON sr.fk_settings = ss.id "
	+ "WHERE "
	+ "ss.fk_model in ? "
	+ "AND e.fk_context = ? "
	+ "AND e.fk_model = ss.fk_model"
	;

	/**
	 * Ordered by link position, so each model's "documents" list keeps the links in their stored
	 * order.
	 */
	private static final String SQL_MODEL_DOCS =
		"SELECT  "
	+ "   ol.fk_model, ol.source_id, ol.doc_id "
	+ "FROM    "
	+ "   object_link ol "
	+ "WHERE   "
	+ "   ol.fk_model IN ? "
	+ "ORDER BY"
	+ "   ol.link_pos ASC"
	;

	/**
	 * DISTINCT collapses several vertices that place the same symbol in one model into a single
	 * object id for that model.
	 */
	private static final String SQL_MODEL_OBJECTS =
		"SELECT DISTINCT "
	+ "   v.fk_model, v.fk_symbol "
	+ "FROM "
	+ "   vertex v "
	+ "WHERE "
	+ "   v.fk_model IN ?"
	;

	/**
	 * Column order here is the order buildVertices reads with its positional next* calls, so
	 * adding, removing or moving a column means changing that loop as well.
	 */
	private static final String SQL_VERTICES =
		"SELECT "
	+ "   v.id, v.uuid, v.fk_model, v.fk_symbol, "
	+ "   v.bounds_x, v.bounds_y, v.bounds_width, v.bounds_height, "
	+ "   v.do_owner, v.z_order, v.txt_font, v.txt_size, v.txt_style, v.txt_color, "
	+ "   v.transform_rgb, v.transform_hue, v.transform_sat, v.transform_br, "
	+ "   v.image_name, v.show_label, v.locked, v.border, v.fk_layer, "
	+ "  v.center_label, v.manual_label_color "
	+ "FROM "
	+ "   vertex v "
	+ "WHERE "
	+ "   v.fk_model IN ?"
	;

	private static final String SQL_VERTEX_LABEL_BOUNDS =
		"SELECT "
	+ "   b.fk_vertex, l.ikon, b.x, b.y, b.width, b.height "
	+ "FROM  "
	+ " language_bounds b, user_language l "
	+ "WHERE  "
	+ " b.fk_language = l.id AND "
	+ "   b.fk_vertex IN ?"
	;

	private static final String SQL_VERTEX_PROPERTIES =
		"SELECT "
	+ "   p.fk_vertex, p.plugin_uuid, p.property_name, p.property_value "
	+ "FROM"
	+ "   vertex_property p "
	+ "WHERE"
	+ "   p.fk_vertex IN ?"
	;

	/**
	 * Column order must match the positional reads in buildEdges.
	 */
	private static final String SQL_EDGES =
		"SELECT "
	+ "   e.id, e.uuid, e.fk_model, e.from_vertex, e.to_vertex, e.edge_type, "
	+ "   e.txt_font, e.txt_size, e.txt_style, e.txt_color, "
	+ "   e.hide_arrows, e.stroke, e.points, e.router_id, e.rotate_label "
	+ "FROM "
	+ "   edge e "
	+ "WHERE "
	+ "   e.fk_model IN ?"
	;

	private static final String SQL_EDGE_LABEL_BOUNDS =
		"SELECT "
	+ "   b.fk_edge, l.ikon, b.x, b.y, b.width, b.height "
	+ "FROM  "
	+ " language_bounds b, user_language l "
	+ "WHERE  "
	+ " b.fk_language = l.id AND "
	+ "   b.fk_edge is not null AND "
	+ "   b.fk_edge IN ?"
	;

	private static final String SQL_EDGE_TITLES =
		"SELECT "
	+ "   el.fk_edge, l.ikon, el.title, el.raw_title "
	+ "FROM   "
	+ "language_edge el, user_language l "
	+ "WHERE"
	+ "   el.fk_language = l.id AND "
	+ "   el.fk_edge IN ?"
	;

	private static final String SQL_VERTEX_LAYERS =
		"SELECT "
	+ "   l.id, l.fk_layer_type "
	+ "FROM "
	+ "   layer l "
	+ "WHERE "
	+ "   l.id IN ?"
	;

	private static final String SQL_ATTRIBUTES =
		"SELECT "
	+ "   d.fk_model, d.fk_type, l.ikon, dl.description_text "
	+ "FROM "
	+ "   description d, language_description dl, user_language l "
	+ "WHERE "
	+ "   dl.fk_description = d.id AND "
	+ "   dl.fk_language = l.id AND "
	+ "   d.fk_model IN ?"
	;

	private static final String SQL_REVISION_LOG =
		"SELECT "
	+ "   i.fk_model, i.log_message, i.reason, i.rev_time, "
	+ "   u.user_id, u.first_name, u.last_name "
	+ "FROM "
	+ "   revision_log_item i, users u "
	+ "WHERE  "
	+ " i.fk_user = u.user_id AND "
	+ "   i.fk_model IN ?"
	;

	/**
	 * Same as the plain revision log query, with model_svg placed between rev_time and the user
	 * columns; buildRevisionLog reads that extra column only when this variant is used.
	 */
	private static final String SQL_REVISION_LOG_MODEL_SVG =
		"SELECT "
	+ "   i.fk_model, i.log_message, i.reason, i.rev_time, i.model_svg, "
	+ "  u.user_id, u.first_name, u.last_name "
	+ "FROM "
	+ "   revision_log_item i, users u "
	+ "WHERE  "
	+ " i.fk_user = u.user_id AND "
	+ "   i.fk_model IN ?"
	;

	private static final String SQL_WORKFLOW_ROLES =
		"SELECT "
	+ "   r.fk_model, r.workflow_role, "
	+ "   u.user_id, u.first_name, u.last_name "
	+ "FROM "
	+ "   maintainers r, users u "
	+ "WHERE  "
	+ " r.fk_user = u.user_id AND "
	+ "   r.fk_model IN ?"
	;

	private static final String SQL_EMAIL_SUBSCRIBERS =
		"SELECT "
	+ "   ms.fk_model, s.id, s.e_mail, s.first_name, s.last_name, last_name "
	+ "FROM "
	+ "   email_subscriber s"
	+ " INNER JOIN model_subscriber ms ON s.id = ms.fk_email_subscriber "
	+ "WHERE "
	+ "  ms.fk_model IN ?"
	;

	private static final String SQL_USER_SUBSCRIBERS =
		"SELECT "
	+ "   ms.fk_model, s.id, u.global_id, u.first_name, u.last_name, s.fk_user "
	+ "FROM "
	+ "   (user_subscriber s"
	+ " INNER JOIN model_subscriber ms ON s.id = ms.fk_user_subscriber) "
	+ "LEFT JOIN users u ON s.fk_user = u.user_id "
	+ "WHERE "
	+ "  ms.fk_model IN ?"
	;

	private static final String SQL_GROUP_SUBSCRIBERS =
		"SELECT "
	+ "   ms.fk_model, s.id, s.uuid, s.group_name "
	+ "FROM "
	+ "   group_subscriber s"
	+ " INNER JOIN model_subscriber ms ON s.id = ms.fk_group_subscriber "
	+ "WHERE "
	+ "  ms.fk_model IN ?"
	;

	/**
	 * Matches only root plugin data rows that are attached directly to a model and not to a
	 * repository, snapshot, symbol or document.
	 */
	private static final String SQL_PLUGIN_DATA =
		"SELECT "
	+ "   d.fk_model, d.id, d.uuid, d.plugin_uuid, d.data_key,  "
	+ " d.content, d.text_content "
	+ "FROM "
	+ "   plugin_data d "
	+ "WHERE "
	+ "  d.is_root = 1 AND  "
	+ "  d.fk_repository IS NULL AND  "
	+ "  d.fk_snapshot IS NULL AND  "
	+ "  d.fk_symbol IS NULL AND  "
	+ "  d.fk_document IS NULL AND  "
	+ "  d.fk_model IS NOT NULL AND  "
	+ "  d.fk_model IN ?"
	;

	/**
	 * fk_symbol is null limits the match to breakdowns that hang off an edge; DISTINCT lists each
	 * target model uuid once per edge.
	 */
	private static final String SQL_EDGE_BREAKDOWNS =
		"SELECT DISTINCT "
	+ "   bd.fk_edge, m.uuid "
	+ "FROM "
	+ "      model_breakdown bd, model m "
	+ "WHERE   "
	+ "   bd.fk_model = m.model_id AND "
	+ "   bd.fk_symbol is null AND "
	+ "   bd.fk_edge IN ?"
	;

	/**
	 * Context variant: only breakdown target models that are entries of the given context (second
	 * parameter) are returned.
	 */
	private static final String SQL_EDGE_BREAKDOWNS_CTX =
		"SELECT DISTINCT "
	+ "   bd.fk_edge, m.uuid "
	+ "FROM "
	+ "      model_breakdown bd, model m, model_context_entry e "
	+ "WHERE   "
	+ "   bd.fk_model = m.model_id AND "
	+ "   bd.fk_symbol is null AND "
	+ "   bd.fk_edge IN ? AND "
	+ "   e.fk_context = ? AND "
	+ "   e.fk_model = m.model_id"
	;

	private static final String SQL_USERS =
		"SELECT "
	+ "   user_id, first_name, last_name "
	+ "FROM "
	+ "   users "
	+ "WHERE "
	+ "   user_id = ?"
	;

	private static final String SQL_CUSTOMER_GROUP =
		"SELECT "
	+ "   id, uuid, title "
	+ "FROM "
	+ "   customer_group "
	+ "WHERE "
	+ "   id = ?"
	;

	/**
	 * Run before the inserts in setWorkflowRoles so the new role set replaces the stored one
	 * instead of being added to it.
	 */
	private static final String SQL_CLEAR_WORKFLOW_ROLES =
		"DELETE FROM "
	+ "   maintainers "
	+ "WHERE "
	+ "    fk_model = ?"
	;

	// bound as query parameters: model id, user, role
	private static final String SQL_ADD_WORKFLOW_ROLE =
		"INSERT INTO "
	+ "   maintainers "
	+ "VALUES "
	+ "    (?, ?, ?)"
	;

	private static final String SQL_PROPERTIES =
		"SELECT "
	+ "   p.fk_model, p.plugin_uuid, p.property_name, p.property_value "
	+ "FROM"
	+ "   model_property p "
	+ "WHERE"
	+ "   p.fk_model IN ?"
	;

	public ModelApiDbService(SessionContext ctx)
	{
		super(ctx);
	}

	/**
	 * Returns null when no model row has the id. It throws AccessDeniedException when the row
	 * exists but isReadable rejects the model for this repository.
	 */
	@Override
	public JsonData getModel(long repositoryId, long id, String expand, Long context)
	{
		List<Object[]> row = em.createNamedQuery("api.model.findSingle")
			.setParameter(1, id)
			.getResultList();

		if (!row.isEmpty()) {
			if (isReadable(ChartModelEntity.class, repositoryId, id)) {
				// The named query can yield one row per title language, but buildModels merges
				// them by id, so index 0 is the single model.
				JsonData model = buildModels(new JPQLResultSet(row), expansions(expand), context, repositoryId).get(0);
				model.put("expand", EXPANSIONS);
				return model;
			} else {
				throw new AccessDeniedException(String.format(
					"User does not have permission to read the model with id %d in the repository with id %d.",
						id,
						repositoryId));
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns a paged list: count is the total number of matches, and startAt and maxResults only
	 * limit which rows are built. Without a context the repository-scoped queries are used; with
	 * one, the context-scoped queries are used.
	 */
	@Override
	public JsonData getModels(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults)
	{
		Query q = null;

		long count;
		if (context == null) {
			count = ((Number)em
				.createNamedQuery("api.model.count")
				.setParameter(1, repositoryId)
				.getSingleResult()).longValue();
			// When count is 0, q stays null and the find query never runs, which leaves an empty
			// "models" list.
			if (count > 0) {
				q = em
					.createNamedQuery("api.model.find")
					.setParameter(1, repositoryId);
			}
		} else {
			count = ((Number)em
				.createNamedQuery("api.model.countCtx")
				.setParameter(1, context)
				.getSingleResult()).longValue();
			if (count > 0) {
				q = em
					.createNamedQuery("api.model.findCtx")
					.setParameter(1, context);
			}
		}

		// Paging is applied only when a find query exists; a null startAt or maxResults leaves
		// that bound unset.
		if (q != null && startAt != null) {
			q.setFirstResult(startAt);
		}
		if (q != null && maxResults != null) {
			q.setMaxResults(maxResults);
		}

		JsonData result = createListResult(count, startAt, maxResults);
		result.put("expand", EXPANSIONS);

		if (q != null) {
			// Only the repository-scoped branch passes the built models through filterReadable;
			// the context branch returns them as built.
			if (context == null) {
				result.put("models", filterReadable(
					repositoryId,
					buildModels(new JPQLResultSet(q.getResultList()), expansions(expand), context, repositoryId))
				);
			} else {
				result.put("models", buildModels(new JPQLResultSet(q.getResultList()), expansions(expand), context, repositoryId));
			}
		} else {
			result.put("models", new ArrayList<>());
		}

		return result;
	}

	/**
	 * Replaces all workflow roles of a model: the delete runs first, then one row is inserted for
	 * each user and role pair. For example, {"u1": ["r1","r2"]} inserts (modelId,"u1","r1") and
	 * (modelId,"u1","r2"). A user mapped to an empty collection ends up with no rows.
	 */
	@Override
	public void setWorkflowRoles(long modelId, Map<String, Collection<String>> userToRoles)
	{
		em.createNativeQuery(
			prepareNativeSQL(SQL_CLEAR_WORKFLOW_ROLES, ""+modelId))
			.executeUpdate();
		userToRoles.forEach((user, roles) -> {
			roles.forEach(role -> {
				em.createNativeQuery(SQL_ADD_WORKFLOW_ROLE)
					.setParameter(1, modelId)
					.setParameter(2, user)
					.setParameter(3, role)
					.executeUpdate();
			});
		});
	}

	/**
	 * Delegates the state change to DBModelService, then releases the lock on this one model. It
	 * gets to the release only after the update returns normally.
	 */
	@TransactionRequired
	@Override
	public void updateWorkflowState(long repositoryID, long modelID, String newState, String message, Date modelLastModified, Map<Long,Date> objectIDsToLastModified, boolean notify) throws LockException, OutOfDateException
	{
		DBModelService modelService = createService(DBModelService.class);
		modelService.updateWorkflowState(repositoryID, modelID, newState, message, modelLastModified, objectIDsToLastModified, notify);
		modelService.releaseLocksOnModels(new HashSet<>(Arrays.asList(modelID)));
	}

	/**
	 * Reads the base rows positionally, so each next* call must follow the query's column order.
	 * It then runs one batched query for each expansion named in expand. The LinkedHashMap keyed
	 * by model id keeps the row order in the returned list and merges repeated rows for the same
	 * model.
	 */
	private List<JsonData> buildModels(JPQLResultSet rs, Collection<String> expand, Long context, long repositoryId)
	{
		Map<Long, JsonData> result = new LinkedHashMap<>();
		List<Long> swimlaneModelIdList = new ArrayList<>();
		AttributeFormatter attributeFormatter = new AttributeFormatter(em, repositoryId);

		while (rs.nextRow()) {
			long id = rs.nextLong();

			// A model that appears in several rows, one per title language, reuses the same
			// JsonData; scalar fields are simply put again and only "title" gains a new entry.
			JsonData model = result.computeIfAbsent(id, key -> new JsonData());

			model.put("id", id);
			model.put("uuid", rs.nextString());
			model.put("modelType", rs.nextString());
			// The stored revision is offset by one for the API, so a stored 0 is reported as
			// revision 1.
			model.put("revision", rs.nextInteger() + 1);
			putIfAvailable(model, "parentRevision", rs.nextInteger());
			model.put("revisionLocked", rs.nextBoolean());
			String webId = rs.nextString();
			// A null, empty or whitespace-only web id falls back to the model uuid, so "  " yields
			// the uuid.
			model.put("webId", webId != null && !webId.trim().isEmpty() ? webId : model.getString("uuid"));
			putIfAvailable(model, "prefix", rs.nextString());
			model.put("workflowState", rs.nextString());
			model.put("lastModified", zonedDateTimeStringOf(rs.nextDate()));
			model.put("created", zonedDateTimeStringOf(rs.nextDate()));
			model.put("owner", getUser(rs.nextString()));
			model.put("group", getGroup(rs.nextLong()));
			model.put("lastModifiedBy", getUser(rs.nextString()));
			// Titles build up per language under "title", keyed by the locale name, across the
			// merged rows of one model.
			RestLocale lang = languageCode(rs.nextString());
			((JsonData)model.computeIfAbsent("title", key -> new JsonData()))
				.put(lang.name(), rs.nextString());

			model.put("permissions", rs.nextInteger());
			model.put("groupId", rs.nextString());
			model.put("ownerId", rs.nextString());
			// Swimlane models are collected so their settings can be fetched in one query after
			// all rows are read; the empty map is installed first so the settings loop can cast
			// and fill it.
			if ("SWIMLANE_MODEL".equals(model.getString("modelType"))) {
				swimlaneModelIdList.add(id);
				model.put("swimlaneSettings", new HashMap<String, Map<String, Map<String, String>>>());
			}
		}

		if (!swimlaneModelIdList.isEmpty()) {
			if (context == null) {
				// Without a context, settings for every swimlane model id are loaded; with one,
				// only models that are entries of that context match.
				rs = new NativeQuery.Longs(em, SQL_MODEL_SWIMLANE_SETTINGS)
					.setListParam(1, swimlaneModelIdList)
					.getResultSet();
			} else {
				rs = new NativeQuery.Longs(em, SQL_MODEL_SWIMLANE_SETTINGS_CTX)
					.setListParam(1, swimlaneModelIdList)
					.setParam(2, context)
					.getResultSet();
			}
			while (rs.nextRow()) {
				long modelId = rs.nextLong();
				String objectType = rs.nextString();
				String relationObjectType = rs.nextString();
				String relationType = rs.nextString();
				String direction = rs.nextString();
				// A non-null relation object type adds
				// swimlaneSettings[objectType][relationObjectType] = {relationType, direction}; a
				// null one comes from the LEFT JOIN having no relation, and the object type is
				// recorded with an empty map.
				if (relationObjectType != null) {
					((Map<String, Map<String, String>>)((Map<String, Map<String, Map<String, String>>>)result.get(modelId).get("swimlaneSettings"))
						.computeIfAbsent(objectType, key -> new HashMap<String, Map<String, String>>()))
						.computeIfAbsent(relationObjectType, key -> new HashMap<String, String>())
						.putAll(Map.of("relationType", relationType, "direction", direction));
				} else {
					((Map<String, Map<String, Map<String, String>>>)result.get(modelId).get("swimlaneSettings")).put(objectType, new HashMap<String, Map<String, String>>());
				}
			}
		}

		// Snapshot of all built model ids, used as the IN list for the documents and objects
		// queries.
		List<Long> idList = new ArrayList<>(result.keySet());

		// Every model gets an empty list first, so models with no links still carry "documents";
		// each row appends {source, id} to its model.
		if (expand.contains("documents")) {
			result.values().forEach(model -> model.put("documents", new ArrayList<>()));

			rs = new NativeQuery.Longs(em,
				SQL_MODEL_DOCS)
				.setListParam(1, idList)
				.getResultSet();

			while (rs.nextRow()) {
				long modelId = rs.nextLong();
				JsonData docId = new JsonData();
				docId.put("source", rs.nextString());
				docId.put("id", rs.nextString());
				((List<JsonData>)result.get(modelId).get("documents")).add(docId);
			}
		}

		// Each row adds a symbol id to its model's "objects" list; models without vertices keep
		// the empty list.
		if (expand.contains("objects")) {
			result.values().forEach(model -> model.put("objects", new ArrayList<>()));

			rs = new NativeQuery.Longs(em,
				SQL_MODEL_OBJECTS)
				.setListParam(1, idList)
				.getResultSet();

			while (rs.nextRow()) {
				long modelId = rs.nextLong();
				long objectId = rs.nextLong();
				((List<Long>)result.get(modelId).get("objects")).add(objectId);
			}
		}

		// The order of the expansion blocks only matters where one builder reads keys another
		// wrote; buildVertices reads expand itself to decide on vertex properties.
		if (expand.contains("vertices")) {
			buildVertices(result, expand);
		}

		if (expand.contains("edges")) {
			buildEdges(result, context);
		}

		if (expand.contains("attributes")) {
			buildAttributes(result, attributeFormatter);
		}

		if (expand.contains("revisionLog")) {
			buildRevisionLog(result, expand.contains("revisionLogModelSvg"));
		}

		if (expand.contains("workflowRoles")) {
			buildWorkflowRoles(result);
		}

		if (expand.contains("subscribers")) {
			buildSubscribers(result);
		}

		if (expand.contains("pluginData")) {
			buildPluginData(result);
		}

		if (expand.contains("properties")) {
			buildProperties(result);
		}

		return new ArrayList<>(result.values());
	}

	/**
	 * Looks up a user by user_id and maps it to username, firstName and lastName; returns null
	 * when no row matches.
	 */
	private JsonData getUser(String uuid)
	{
		JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(SQL_USERS)
			.setParameter(1, uuid)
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
	 * A null group id short-circuits to null without a query; otherwise the group is mapped to id,
	 * uuid and name, or null if no row matches.
	 */
	private JsonData getGroup(Long id)
	{
		if (id == null) {
			return null;
		}
		JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(
			prepareNativeSQL(SQL_CUSTOMER_GROUP, String.valueOf(id)))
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
	 * Fills each model's "vertices" object, keyed by the vertex id as a string. It keeps a flat
	 * vertex map so later label, layer and property rows can find their vertex by id.
	 */
	private void buildVertices(Map<Long, JsonData> models, Collection<String> expand)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("vertices", new JsonData()));

		Map<Long, JsonData> vertices = new HashMap<>();
		Set<Long> layerIds = new HashSet<>();
		JPQLResultSet rs = new NativeQuery.Longs(em,
			SQL_VERTICES)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long id = rs.nextLong();
			JsonData vertex = new JsonData();

			vertices.put(id, vertex);

			vertex.put("id", id);
			// The model id column comes next and is consumed by the following statement, which
			// files the vertex under its owning model.
			vertex.put("uuid", rs.nextString());

			((JsonData)models.get(rs.nextLong()).get("vertices"))
				.put(""+id, vertex);

			vertex.put("object", rs.nextLong());

			vertex.put("x", rs.nextInteger());
			vertex.put("y", rs.nextInteger());
			vertex.put("width", rs.nextInteger());
			vertex.put("height", rs.nextInteger());

			vertex.put("owner", rs.nextBoolean());
			vertex.put("zOrder", rs.nextInteger());

			putIfAvailable(vertex, "fontName", rs.nextString());
			putIfAvailable(vertex, "fontSize", rs.nextInteger());
			putIfAvailable(vertex, "fontStyle", rs.nextInteger());
			putIfAvailable(vertex, "fontColor", rs.nextInteger());

			// The four color transform columns go into a nested object, which is attached only if
			// at least one of them was non-null.
			JsonData colorTransformer = new JsonData();
			putIfAvailable(colorTransformer, "rgb", rs.nextInteger());
			putIfAvailable(colorTransformer, "hue", rs.nextFloat());
			putIfAvailable(colorTransformer, "saturation", rs.nextFloat());
			putIfAvailable(colorTransformer, "brightness", rs.nextFloat());
			if (!colorTransformer.isEmpty()) {
				vertex.put("colorTransformer", colorTransformer);
			}

			putIfAvailable(vertex, "image", rs.nextString());

			vertex.put("showLabel", rs.nextBoolean());
			vertex.put("frozen", rs.nextBoolean());

			putIfAvailable(vertex, "border", rs.nextString());

			// A vertex without a layer gets -1 as a marker; a vertex with a layer first gets the
			// layer id, and its id is kept for the type lookup below.
			Long layer = rs.nextLong();
			if (layer != null) {
				vertex.put("layer", layer);
				layerIds.add(layer);
			} else {
				vertex.put("layer", -1L);
			}

			vertex.put("centerLabel", rs.nextBoolean());
			vertex.put("manualLabelColor", rs.nextBoolean());
		}

		List<Long> vertexIds = new ArrayList<>(vertices.keySet());
		vertices.values().forEach(vertex -> vertex.put("label", new JsonData()));

		rs = new NativeQuery.Longs(em,
			SQL_VERTEX_LABEL_BOUNDS)
			.setListParam(1, vertexIds)
			.getResultSet();

		while (rs.nextRow()) {
			// Label bounds are stored per language, keyed by the locale name, for example
			// label[<locale>] = {x, y, width, height}.
			JsonData label = (JsonData)vertices.get(rs.nextLong()).get("label");
			RestLocale langCode = languageCode(rs.nextString());
			JsonData bounds = new JsonData();
			label.put(langCode.name(), bounds);
			bounds.put("x", rs.nextInteger());
			bounds.put("y", rs.nextInteger());
			bounds.put("width", rs.nextInteger());
			bounds.put("height", rs.nextInteger());
		}

		// The layer query is skipped when no vertex has a layer.
		if (!layerIds.isEmpty()) {
			Map<Long, Long> layerToType = new HashMap<>();
			rs = new NativeQuery.Longs(em,
				SQL_VERTEX_LAYERS)
				.setListParam(1, layerIds)
				.getResultSet();

			while (rs.nextRow()) {
				layerToType.put(rs.nextLong(), rs.nextLong());
			}

			vertices.values().forEach(vertex -> {
				Long layerId = vertex.getLong("layer");
				// Layer ids are replaced by their layer type id, for example layer 12 with
				// fk_layer_type 3 becomes "layer": 3. A -1 marker stays, and an id with no
				// matching layer row becomes null.
				if (layerId != -1L) {
					vertex.put("layer", layerToType.get(layerId));
				}
			});
		}

		// Vertex properties are grouped by plugin uuid, then by property name, e.g.
		// properties[pluginUuid][name] = value.
		if (expand.contains("properties")) {
			vertices.values().forEach(vertex -> vertex.put("properties", new JsonData()));

			rs = new NativeQuery.Longs(em,
				SQL_VERTEX_PROPERTIES)
				.setListParam(1, vertexIds)
				.getResultSet();

			while (rs.nextRow()) {
				JsonData allProps = (JsonData)vertices.get(rs.nextLong()).get("properties");
				String provider = rs.nextString();
				JsonData props = (JsonData)allProps.computeIfAbsent(provider, key -> new JsonData());
				props.put(rs.nextString(), rs.nextString());
			}
		}
	}

	/**
	 * Fills each model's "edges" object, keyed by the edge id as a string. Label bounds, titles
	 * and breakdowns are then added through the flat edge map.
	 */
	private void buildEdges(Map<Long, JsonData> models, Long context)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("edges", new JsonData()));

		Map<Long, JsonData> edges = new HashMap<>();
		JPQLResultSet rs = new NativeQuery.Longs(em,
			SQL_EDGES)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long id = rs.nextLong();
			JsonData edge = new JsonData();

			edges.put(id, edge);

			edge.put("id", id);
			edge.put("uuid", rs.nextString());

			((JsonData)models.get(rs.nextLong()).get("edges"))
				.put(""+id, edge);

			edge.put("from", rs.nextLong());
			edge.put("to", rs.nextLong());

			edge.put("edgeType", rs.nextString());

			putIfAvailable(edge, "fontName", rs.nextString());
			putIfAvailable(edge, "fontSize", rs.nextInteger());
			putIfAvailable(edge, "fontStyle", rs.nextInteger());
			putIfAvailable(edge, "fontColor", rs.nextInteger());

			edge.put("hideArrows", rs.nextBoolean());

			putIfAvailable(edge, "stroke", rs.nextString());
			putIfAvailable(edge, "points", rs.nextString());

			edge.put("router", rs.nextString());
			edge.put("rotateLabel", rs.nextBoolean());
		}

		List<Long> edgeIds = new ArrayList<>(edges.keySet());
		edges.values().forEach(edge -> edge.put("label", new JsonData()));

		rs = new NativeQuery.Longs(em,
			SQL_EDGE_LABEL_BOUNDS)
			.setListParam(1, edgeIds)
			.getResultSet();

		while (rs.nextRow()) {
			JsonData label = (JsonData)edges.get(rs.nextLong()).get("label");
			RestLocale langCode = languageCode(rs.nextString());
			JsonData bounds = new JsonData();
			label.put(langCode.name(), bounds);
			bounds.put("x", rs.nextInteger());
			bounds.put("y", rs.nextInteger());
			bounds.put("width", rs.nextInteger());
			bounds.put("height", rs.nextInteger());
		}

		// Every edge gets empty title and rawTitle objects, so edges without title rows still
		// carry both keys; each title row fills both for its locale.
		edges.values().forEach(edge -> {
			edge.put("title", new JsonData());
			edge.put("rawTitle", new JsonData());
		});
		rs = new NativeQuery.Longs(em,
			SQL_EDGE_TITLES)
			.setListParam(1, edgeIds)
			.getResultSet();

		while (rs.nextRow()) {
			long edgeId = rs.nextLong();
			JsonData title = (JsonData)edges.get(edgeId).get("title");
			JsonData rawTitle = (JsonData)edges.get(edgeId).get("rawTitle");
			RestLocale langCode = languageCode(rs.nextString());
			title.put(langCode.name(), rs.nextString());
			rawTitle.put(langCode.name(), rs.nextString());
		}

		// Runs last because it needs the complete edge map and passes the context on.
		buildBreakDowns(edges, context);
	}

	/**
	 * Groups attribute texts by attribute type id as a string. Each type holds "raw" with the
	 * stored text per locale and "str" with the text formatted by the formatter for that type and
	 * locale.
	 */
	private void buildAttributes(Map<Long, JsonData> models, AttributeFormatter attributeFormatter)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("attributes", new JsonData()));

		JPQLResultSet rs = new NativeQuery.Longs(em,
			SQL_ATTRIBUTES)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long modelId = rs.nextLong();
			long typeId = rs.nextLong();
			RestLocale langCode = languageCode(rs.nextString());
			String text = rs.nextString();
			
			JsonData attributeByIdData = (JsonData)models.get(modelId).object("attributes")
					.computeIfAbsent("" + typeId, key -> new JsonData());
			
			// For example, type 5 with text t in one locale gives attributes["5"] = {raw:
			// {<locale>: t}, str: {<locale>: formatted t}}.
			JsonData attributeByIdRawData = (JsonData)attributeByIdData
					.computeIfAbsent("raw", key -> new JsonData());
			attributeByIdRawData.put(langCode.name(), text);
			
			JsonData attributeByIdStrData = (JsonData)attributeByIdData
					.computeIfAbsent("str", key -> new JsonData());
			attributeByIdStrData.put(langCode.name(), attributeFormatter.getStringValue(typeId, langCode, text));
		}
	}

	/**
	 * Builds each model's revision history and includes the stored SVG only when includeModelSvg
	 * is set. Models without log rows keep the empty list installed first.
	 */
	private void buildRevisionLog(Map<Long, JsonData> models, boolean includeModelSvg)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("revisionLog", new ArrayList<>()));

		Map<Long, List<JsonData>> logItems = new HashMap<>();

		JPQLResultSet rs;
		// The two queries differ only in the extra model_svg column, and the loop below reads that
		// column under the same flag.
		if (includeModelSvg) {
			rs = new NativeQuery.Longs(em, SQL_REVISION_LOG_MODEL_SVG)
				.setListParam(1, modelIds)
				.getResultSet();
		} else {
			rs = new NativeQuery.Longs(em, SQL_REVISION_LOG)
				.setListParam(1, modelIds)
				.getResultSet();
		}

		while (rs.nextRow()) {
			long modelId = rs.nextLong();
			JsonData logItem = new JsonData();
			logItem.put("message", rs.nextString());
			logItem.put("type", convertRevisionReason(rs.nextString()));
			logItem.put("time", zonedDateTimeStringOf(rs.nextDate()));
			// The SVG column sits between time and the user columns, so it must be read here to
			// keep the following positional reads aligned.
			if (includeModelSvg) {
				String modelSvg = rs.nextString();
				// A null SVG is stored as an explicit null; otherwise the text is parsed as JSON,
				// and a parse failure becomes an IllegalStateException.
				if (modelSvg == null) {
					logItem.put("modelSvg", modelSvg);
				} else {
					try {
						logItem.put("modelSvg", new JsonData(modelSvg));
					} catch (ParseException e) {
						throw new IllegalStateException("Failed to deserialize model SVG.");
					}
				}
			}
			JsonData user = new JsonData();
			user.put("username", rs.nextString());
			user.put("firstName", rs.nextString());
			user.put("lastName", rs.nextString());
			logItem.put("user", user);

			logItems.computeIfAbsent(modelId, id -> new ArrayList<>())
				.add(logItem);
		}

		// sort each model's log items by time
		logItems.entrySet().forEach(e -> {
			// Sorting runs per model after all rows are read, oldest first, and the sorted list
			// replaces the empty one installed earlier.
			Collections.sort(e.getValue(),
				(a, b) -> a.getDate("time").compareTo(b.getDate("time")));
			models.get(e.getKey()).put("revisionLog", e.getValue());
		});
	}

	/**
	 * Maps a stored revision reason to the API type. "LOCKED_MODEL_BY_USER" becomes
	 * "approvedVersion", the three NEW_MODEL reasons become "newVersion", and any other value
	 * becomes "workflowStateChanged".
	 */
	private String convertRevisionReason(String reason) {
		switch (reason) {
			case "LOCKED_MODEL_BY_USER":
				return "approvedVersion";
			case "NEW_MODEL_BY_USER":
			case "NEW_MODEL_CONTAINS_SYMBOL":
			case "NEW_MODEL_SYMBOL_RENAMED":
				return "newVersion";
			default:
				return "workflowStateChanged";
		}
	}
	/**
	 * Lists each model's workflow roles as {role, user}. A user holding several roles on one model
	 * appears once per role.
	 */
	private void buildWorkflowRoles(Map<Long, JsonData> models)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("workflowRoles", new ArrayList<>()));

		Map<Long, List<JsonData>> roleItems = new HashMap<>();

		JPQLResultSet rs = new NativeQuery.Longs(em,
			SQL_WORKFLOW_ROLES)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long modelId = rs.nextLong();
			JsonData roleItem = new JsonData();
			roleItem.put("role", rs.nextString());
			JsonData user = new JsonData();
			user.put("username", rs.nextString());
			user.put("firstName", rs.nextString());
			user.put("lastName", rs.nextString());
			roleItem.put("user", user);

			roleItems.computeIfAbsent(modelId, id -> new ArrayList<>())
				.add(roleItem);
		}
		// Only models with role rows have their empty list replaced; the others keep the empty
		// list.
		roleItems.entrySet().forEach(e -> models.get(e.getKey()).put("workflowRoles", e.getValue()));
	}

	/**
	 * Merges three subscriber kinds into each model's single "subscribers" list: email
	 * subscribers, user subscribers and group subscribers, in that order. The group flag tells
	 * them apart.
	 */
	private void buildSubscribers(Map<Long, JsonData> models)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("subscribers", new ArrayList<>()));

		JPQLResultSet rs = new NativeQuery.Longs( em, SQL_EMAIL_SUBSCRIBERS)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long modelId = rs.nextLong();
			JsonData subscriber = new JsonData();
			subscriber.put("id", rs.nextLong());
			subscriber.put("email", rs.nextString());
			subscriber.put("firstName", rs.nextString());
			subscriber.put("lastName", rs.nextString());
			// Email subscribers have no user account, so userName is set explicitly to null.
			subscriber.put("userName", null);
			subscriber.put("group", false);

			List<JsonData> subscribers = (List<JsonData>)models.get(modelId)
				.computeIfAbsent("subscribers", key -> new ArrayList<>());
			subscribers.add(subscriber);
		}

		rs = new NativeQuery.Longs( em, SQL_USER_SUBSCRIBERS)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long modelId = rs.nextLong();
			JsonData subscriber = new JsonData();
			subscriber.put("id", rs.nextLong());
			subscriber.put("email", rs.nextString());
			subscriber.put("firstName", rs.nextString());
			subscriber.put("lastName", rs.nextString());
			// The values are filled from the user subscriber query's columns by position, so the
			// key a value lands in follows that query's column order.
			subscriber.put("userName", rs.nextString());
			subscriber.put("group", false);

			List<JsonData> subscribers = (List<JsonData>)models.get(modelId)
				.computeIfAbsent("subscribers", key -> new ArrayList<>());
			subscribers.add(subscriber);
		}

		rs = new NativeQuery.Longs( em, SQL_GROUP_SUBSCRIBERS)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			long modelId = rs.nextLong();
			JsonData subscriber = new JsonData();
			subscriber.put("id", rs.nextLong());
			subscriber.put("email", rs.nextString());
			subscriber.put("firstName", rs.nextString());
			subscriber.put("lastName", null);
			subscriber.put("userName", null);
			// For group subscribers, the uuid and group name columns fill the email and firstName
			// keys by position, and lastName and userName are null.
			subscriber.put("group", true);

			List<JsonData> subscribers = (List<JsonData>)models.get(modelId)
				.computeIfAbsent("subscribers", key -> new ArrayList<>());
			subscribers.add(subscriber);
		}
	}

	/**
	 * Collects root plugin data for each model. Binary content is Base64-encoded text, and models
	 * without rows keep the empty list.
	 */
	private void buildPluginData(Map<Long, JsonData> models)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("pluginData", new ArrayList<>()));

		Map<Long, List<JsonData>> dataItems = new HashMap<>();

		JPQLResultSet rs = new NativeQuery.Longs(em, SQL_PLUGIN_DATA)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			JsonData dataItem = new JsonData();
			long modelId = rs.nextLong();
			dataItem.put("modelId", modelId);
			dataItem.put("id", rs.nextLong());
			dataItem.put("uuid", rs.nextString());
			dataItem.put("provider", rs.nextString());
			dataItem.put("dataType", rs.nextString());

			byte[] binaryData = rs.nextByteArray();
			// The binaryContent key is omitted when the stored content is null, while textContent
			// is always put, possibly as null.
			if (binaryData != null) {
				dataItem.put("binaryContent", Base64.getEncoder().encodeToString(binaryData));
			}
			dataItem.put("textContent", rs.nextString());
			// Always true, because the query matches only rows with is_root = 1.
			dataItem.put("root", true);

			dataItems.computeIfAbsent(modelId, id -> new ArrayList<>())
				.add(dataItem);
		}
		dataItems.entrySet().forEach(e -> models.get(e.getKey()).put("pluginData", e.getValue()));
	}

	/**
	 * Gives each edge a "breakdowns" list of the uuids of models that the edge breaks down into;
	 * edges without breakdowns keep the empty list.
	 */
	private void buildBreakDowns(Map<Long, JsonData> edges, Long context)
	{
		List<Long> edgeIds = new ArrayList<>(edges.keySet());
		edges.values().forEach(object -> object.put("breakdowns", new ArrayList<>()));
		JPQLResultSet rs;
		// With a context, only breakdown target models that are entries of that context are
		// listed.
		if (context == null) {
			rs = new NativeQuery.Longs(em, SQL_EDGE_BREAKDOWNS)
				.setListParam(1, edgeIds)
				.getResultSet();
		} else {
			rs = new NativeQuery.Longs(em, SQL_EDGE_BREAKDOWNS_CTX)
				.setListParam(1, edgeIds)
				.setParam(2, context)
				.getResultSet();
		}

		while (rs.nextRow()) {
			long edgeId = rs.nextLong();
			String modelUUID = rs.nextString();
			((List<String>)edges.get(edgeId).get("breakdowns")).add(modelUUID);
		}
	}

	/**
	 * Model properties are grouped by plugin uuid, then by property name, e.g.
	 * properties[pluginUuid][name] = value; models without rows keep an empty object.
	 */
	private void buildProperties(Map<Long, JsonData> models)
	{
		List<Long> modelIds = new ArrayList<>(models.keySet());

		models.values().forEach(model -> model.put("properties", new JsonData()));

		JPQLResultSet rs = new NativeQuery.Longs(em, SQL_PROPERTIES)
			.setListParam(1, modelIds)
			.getResultSet();

		while (rs.nextRow()) {
			JsonData allProps = (JsonData)models.get(rs.nextLong()).get("properties");
			String provider = rs.nextString();
			JsonData props = (JsonData)allProps.computeIfAbsent(provider, key -> new JsonData());
			props.put(rs.nextString(), rs.nextString());
		}
	}
}
