/*
 * Serves documents for a REST API from the database, where each document is identified by a source
 * and an id, and can attach basic document fields and model and object usages to them. getDocument
 * and getDocuments run a named query, wrap its rows in a JPQLResultSet and hand them to
 * buildDocuments. buildDocuments groups the rows by source and then by id, then fills those same
 * JsonData objects in place through basicDocumentsExpand and the usage queries. getDocumentUsages
 * builds a separate report for a whole repository or context, keyed by source and then document
 * id.
 */
package se.pelrabex.ejb.rest;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.ejb.store.NativeQuery;
import se.pelrabex.mt.rest.DocumentApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class DocumentApiDbService extends AbstractApiDbService implements DocumentApiService
{
	/**
	 * Written under the "expand" key of every getDocument and getDocuments response.
	 */
	private final static String EXPANSIONS = "usages";
	
	/**
	 * Parameters are the source id, then the list of document ids bound with setListParam; rows
	 * without a model link are dropped.
	 */
	private static final String SQL_DOC_MODELS = "SELECT " +
	        "    ol.doc_id, ol.fk_model " +
	        "FROM " +
	        "  	object_link ol " +
	        "WHERE  " +
	        "	ol.source_id = ? AND " +
	        "   ol.doc_id IN ? AND " +
	        "   ol.fk_model is not null";

	
	/**
	 * Yields one row per document and language, so a document with two languages arrives as two
	 * rows that basicDocumentsExpand merges.
	 */
	private static final String SQL_DOC_BASIC = "SELECT " +
				"   ed.uuid, ed.document_data_type, ed.icon_url, ed.show_in_panel, ed.short_id, led.title, led.xml_data ,ul.ikon " + 
				"FROM  " +                      
				"	external_doc ed " +
				"INNER JOIN   " +             
				"	language_external_doc led  " + 
				"ON ed.id = led.fk_external_doc " + 
				"INNER JOIN   " +             
				"	user_language ul " +
				"ON led.fk_language=ul.id " + 
				"WHERE   " +                
				"	ed.uuid IN ?";

	/**
	 * Parameter order is context, source, ids; a model link is kept only when its model is an
	 * entry of the context.
	 */
	private static final String SQL_DOC_MODELS_CTX = "SELECT " +
	        "    ol.doc_id, ol.fk_model " +
	        "FROM " +
	        "  	object_link ol, model_context_entry e " +
	        "WHERE " +
	        "	ol.fk_model = e.fk_model AND " +
	        "   e.fk_context = ? AND " +
	        "   ol.source_id = ? AND " +
	        "  	ol.doc_id IN ?";
	
	private static final String SQL_DOC_OBJECTS = "SELECT " +
	        "       ol.doc_id, ol.fk_symbol " +
	        "FROM " +
	        " 		object_link ol " +
	        "WHERE " +
	        "	ol.source_id = ? AND " +
	        "   ol.doc_id IN ? AND " +
	        "   ol.fk_symbol is not null";

	/**
	 * DISTINCT is needed because a symbol with vertices in several models of the context would
	 * otherwise repeat the same doc/symbol pair.
	 */
	private static final String SQL_DOC_OBJECTS_CTX = "SELECT DISTINCT " +
	        "       ol.doc_id, ol.fk_symbol " +
	        "FROM " +
	        "     	   	object_link ol, symbol s, vertex v, model_context_entry e " +
	        "WHERE " +
	        "   e.fk_context = ? AND " +
	        "	s.id = ol.fk_symbol AND " +
	        "   v.fk_symbol = s.id AND " +
	        "   v.fk_model = e.fk_model AND " +
	        "	ol.source_id = ? AND " +
	        "   ol.doc_id IN ?";
	
	public DocumentApiDbService(SessionContext ctx) {
		super(ctx);
	}

	@Override
	public JsonData getDocument(long repositoryId, String uuid, String expand, Long context) {
		// The named query's rows must start with source id and document id, the order
		// buildDocuments reads them in.
		List resultList = em.createNamedQuery("api.doc.findSingle").setParameter(1, uuid).getResultList();
		if ( !resultList.isEmpty() ) {
			// A non-empty result guarantees buildDocuments returns at least one document, so
			// get(0) cannot fail here.
			JsonData doc = buildDocuments(new JPQLResultSet(resultList), expansions(expand), context).get(0);
			doc.put("expand",EXPANSIONS);
			return doc;
		}
		return null;
	}

	@Override
	public JsonData getDocuments(long repositoryId,  String expand, Long context, Integer startAt, Integer maxResults) {
		// In the context variant the same context id is bound to both positional parameters.
		Query q = 
			context == null ?
				em.createNamedQuery("api.doc.find").setParameter(1,repositoryId) :
				em.createNamedQuery("api.doc.findCtx").setParameter(1,context).setParameter(2,context);
		if ( startAt != null ) q.setFirstResult(startAt); 
		if ( maxResults != null ) q.setMaxResults(maxResults);
		List resultList = q.getResultList();
		// The count passed is the number of rows on this page, after startAt and maxResults were
		// applied.
		JsonData result = createListResult(resultList.size(), startAt, maxResults);
		result.put("expand",EXPANSIONS);
		result.put("documents", buildDocuments(new JPQLResultSet(resultList), expansions(expand), context));
		return result;
	}

	
	@Override
	public JsonData getDocumentUsages(long repositoryId, Long context) {
		// Maps source to document id to a pair whose key collects model ids and whose value
		// collects object ids.
		Map<String, Map<String, Map.Entry<List<Long>, List<Long>>>> usages = new HashMap<>();
		
		List<Object[]> models;
		if ( context == null ) {
			models = em.createNamedQuery("api.doc.modelUsages").setParameter(1, repositoryId).getResultList();
		} else { 
			models = em.createNamedQuery("api.doc.modelUsagesCtx").setParameter(1, context).getResultList();
		}
		models.forEach(row -> {
			String source = (String) row[0];
			String id = (String) row[1];
			// Casting the Object to long unboxes a Long; a null or another numeric type would
			// throw here.
			long model = (long) row[2];
			usages.computeIfAbsent(source, key -> new HashMap<>()).computeIfAbsent(id, key -> new AbstractMap.SimpleEntry<List<Long>, List<Long>>(new ArrayList<>(), new ArrayList<>())).getKey().add(model);
		});
		
		List<Object[]> objects;
		if ( context == null ) {
			objects = em.createNamedQuery("api.doc.objectUsages").setParameter(1, repositoryId).getResultList();
		} else { 
			objects = em.createNamedQuery("api.doc.objectUsagesCtx").setParameter(1, context).getResultList();
		}
		objects.forEach(row -> {
			String source = (String) row[0];
			String id = (String) row[1];
			long object = (long) row[2];
			// Using the same pair factory means a document linked only to objects still gets an
			// empty models list.
			usages.computeIfAbsent(source, key -> new HashMap<>()).computeIfAbsent(id, key -> new AbstractMap.SimpleEntry<List<Long>, List<Long>>(new ArrayList<>(), new ArrayList<>())).getValue().add(object);
		});
		
		
		JsonData result = new JsonData();
		// For example, one model link 5 on document "abc" of source "mt.documents" gives
		// {"mt.documents":{"abc":{"models":[5],"objects":[]}}}.
		usages.forEach((source, sourceUsages) -> {
			JsonData sourceJson = new JsonData();
			result.put(source, sourceJson);
			sourceUsages.forEach((id, docUsages) -> {
				JsonData docJson = new JsonData();
				sourceJson.put(id, docJson);
				docJson.put("models", docUsages.getKey());
				docJson.put("objects", docUsages.getValue());
			});
		});
		
		return result;
	}



	private List<JsonData> buildDocuments(JPQLResultSet rs, Collection<String> expand, Long context) {
		
		// build intermediate structure for fast access
		Map<String, Map<String, JsonData>> docMap = new HashMap<>();
		while( rs.nextRow() ) {
			String sourceId = rs.nextString();
			String docId = rs.nextString();
			// Duplicate source/id rows collapse into one JsonData, so each document appears once
			// in the output.
			JsonData doc = docMap.computeIfAbsent(sourceId, key -> new HashMap<>()).computeIfAbsent(docId, key -> new JsonData());
			doc.put("source", sourceId);
			doc.put("id", docId);
		}
		
		if ( expand.contains("basicDocuments") ) {
			basicDocumentsExpand(docMap);
		}
		// Prefilling the lists lets documents without links report empty arrays, and keeps the
		// casts below from hitting null.
		if ( expand.contains("usages")) {
			// prefill:
			docMap.values().stream().flatMap(map -> map.values().stream()).forEach(doc -> {
				doc.put("models",new ArrayList<Long>());
				doc.put("objects", new ArrayList<Long>());
			});
			// get and fill the data:
			docMap.forEach((source, sourceDocs) -> {
				// Each source gets one models query and one objects query, covering all of its
				// document ids at once.
				Collection<String> idList = sourceDocs.keySet();
				JPQLResultSet usageResult;
				if ( context == null ) {
					usageResult = new NativeQuery.Strings(em, SQL_DOC_MODELS).setParam(1, source).setListParam(2, idList).getResultSet();
				} else {
					usageResult = new NativeQuery.Strings(em, SQL_DOC_MODELS_CTX).setParam(1,context).setParam(2, source).setListParam(3, idList).getResultSet();
				}
				while ( usageResult.nextRow() ) {
					String docId = usageResult.nextString();
					// sourceDocs.get(docId) relies on the query only returning ids from idList,
					// which the IN clause ensures.
					long modelId = usageResult.nextLong();
					((List<Long>) sourceDocs.get(docId).get("models")).add(modelId);
				}
				if ( context == null ) {
					usageResult = new NativeQuery.Strings(em, SQL_DOC_OBJECTS).setParam(1, source).setListParam(2, idList).getResultSet();
				} else {
					usageResult = new NativeQuery.Strings(em, SQL_DOC_OBJECTS_CTX).setParam(1,context).setParam(2, source).setListParam(3, idList).getResultSet();
				}
				while ( usageResult.nextRow() ) {
					String docId = usageResult.nextString();
					long objectId = usageResult.nextLong();
					((List<Long>) sourceDocs.get(docId).get("objects")).add(objectId);
				}
			});
		}
		
		// The output order follows HashMap iteration, not the order of the named query's rows.
		return docMap.values()
				.stream()
				.flatMap(sourceDocs -> sourceDocs.values().stream()).collect(Collectors.toList());
	}

	private void basicDocumentsExpand(Map<String, Map<String, JsonData>> docMap) {
		// Only documents of this source receive basic fields; other sources are left untouched.
		String source = "mt.documents";
		Map<String, JsonData> sourceDocs = docMap.get(source);
		if ( sourceDocs != null && sourceDocs.size() > 0 ) {
			
			JPQLResultSet basicDocumentsResult = new NativeQuery.Strings(em, SQL_DOC_BASIC).setListParam(1,sourceDocs.keySet()).getResultSet();
			
			Map<String, JsonData> basicDocuments = new HashMap<>();
			while( basicDocumentsResult.nextRow() ) {
				String docId = basicDocumentsResult.nextString();
				String type = basicDocumentsResult.nextString();
				String iconURL = basicDocumentsResult.nextString();
				Boolean showInPanel = basicDocumentsResult.nextBoolean();
				String prefix = basicDocumentsResult.nextString();
				String title = basicDocumentsResult.nextString();
				String xmlData = basicDocumentsResult.nextString();
				String languageIcon = basicDocumentsResult.nextString();
				// The combined ISO code becomes the key under which this row's title and content
				// are stored.
				String locale = RestLocale.fromMTLocale(languageIcon).getCombinedISOCode(); 
			
				// Later rows for the same document add another locale; a repeated locale
				// overwrites the earlier title and content.
				if ( basicDocuments.containsKey(docId) ) {
					JsonData entry = basicDocuments.get(docId);
					((Map<String,String>) entry.get("titles")).put(locale, title);
					((Map<String,String>) entry.get("contents")).put(locale, xmlData);
					continue;
				}
				
				JsonData basicDoc = new JsonData();
				basicDoc.put("type", type);
				basicDoc.put("icon", iconURL);
				basicDoc.put("showInPanel", showInPanel);
				basicDoc.put("prefix", prefix);
				// The anonymous HashMap subclasses capture this row's locale and title or content
				// as their first entry.
				basicDoc.put("titles", new HashMap<String,String>() {{put(locale, title);}});
				basicDoc.put("contents", new HashMap<String,String>() {{put(locale, xmlData);}});
				basicDocuments.put(docId, basicDoc);
			}
			
			for ( Map.Entry<String, JsonData> entry : basicDocuments.entrySet() ){
				String docId = entry.getKey();
				JsonData basicDocData = entry.getValue();
				// putAll writes type, icon, titles and the other fields onto the JsonData that
				// buildDocuments later returns.
				sourceDocs.get(docId).putAll(basicDocData);
			}
		}
	}

}
