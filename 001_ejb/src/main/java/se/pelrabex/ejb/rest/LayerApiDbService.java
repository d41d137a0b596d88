/*
 * Serves layers of a repository as JSON, either one by id or all of them. Both paths pass query
 * rows to buildLayers, which merges the per-language rows of each layer into one JsonData with a
 * title per language. Its object type list comes from a semicolon-separated column.
 */
package se.pelrabex.ejb.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.LayerApiService;
import se.pelrabex.mt.rest.RestLocale;

public class LayerApiDbService extends AbstractApiDbService implements LayerApiService
{
	private final static String EXPANSIONS = "";
	
	public LayerApiDbService(SessionContext ctx) {
		super(ctx);
	}
	
	
	@Override
	public JsonData getLayer(long repositoryId, long id) {
		// Parameter 1 is the layer id and parameter 2 the repository id.
		List resultList = em.createNamedQuery("api.layer.findSingle").setParameter(1, id).setParameter(2, repositoryId).getResultList();
		if ( !resultList.isEmpty() ) {
			JsonData layer = buildLayers(new JPQLResultSet(resultList)).get(0);
			layer.put("expand", EXPANSIONS);
			return layer;
		}
		return null;
	}

	@Override
	public JsonData getLayers(long repositoryId) {
		Query q = em.createNamedQuery("api.layer.find").setParameter(1,repositoryId);
		List<JsonData> layers = buildLayers(new JPQLResultSet(q.getResultList()));
		// No paging is applied, so the count is simply the number of built layers.
		JsonData result = createListResult(layers.size(), null, null);
		result.put("expand",EXPANSIONS);
		result.put("layers", layers);
		return result;
	}

	/**
	 * Rows arrive once per layer and language; the LinkedHashMap merges them by id and keeps
	 * first-seen order, and columns must be read in query order.
	 */
	private List<JsonData> buildLayers(JPQLResultSet rs) {
		Map<Long, JsonData> result = new LinkedHashMap<>();
		
		while( rs.nextRow() ) {
			long id = rs.nextLong();
			JsonData layer = result.computeIfAbsent(id, key -> new JsonData());
			layer.put("id", id);
			layer.put("uuid", rs.nextString());
			layer.put("zOrder", rs.nextInteger());
			layer.put("modelType", rs.nextString());
			layer.put("objectTypes", objectTypes(rs.nextString()));
			layer.put("icon", rs.nextString());
			RestLocale lang = languageCode(rs.nextString());
			((JsonData) layer.computeIfAbsent("title", key -> new JsonData())).put(lang.name(), rs.nextString());
		}
		return new ArrayList<>(result.values());
	}

	/**
	 * Splits on ";" and drops empty parts, e.g. ";a;;b" gives [a, b]; a null column yields an
	 * empty list.
	 */
	private List<String> objectTypes(String value) {
		if ( value == null ) {
			return new ArrayList<>();
		} else {
			return Arrays.asList(value.split(";")).stream().filter(s -> !s.isEmpty()).collect(Collectors.toList()); 
		}
	}
}
