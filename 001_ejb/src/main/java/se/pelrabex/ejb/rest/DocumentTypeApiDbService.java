/*
 * Lists the document types of one repository with a title per language. The native query returns
 * one row per type and language, and rows with the same id are merged into one JsonData, kept in
 * first-seen order by the LinkedHashMap.
 */
package se.pelrabex.ejb.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.mt.rest.DocumentTypeApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class DocumentTypeApiDbService extends AbstractApiDbService implements DocumentTypeApiService {

    public DocumentTypeApiDbService(SessionContext ctx) {
        super(ctx);
    }
    
    /**
     * One row per document type and language; columns are read in exactly this SELECT order.
     */
    private static final String SQL_DOCUMENT_TYPES = "SELECT dt.id, dt.uuid, l.ikon, ldt.title FROM doc_type dt, language_document_type ldt, user_language l WHERE dt.fk_repository = ? AND dt.id = ldt.fk_document_type AND ldt.fk_language = l.id";

    @Override
    public JsonData getDocumentTypes(long repositoryId) {

        // The repository id is passed to prepareNativeSQL as text to fill the placeholder.
        JPQLResultSet rs = new JPQLResultSet(
            em.createNativeQuery(prepareNativeSQL(SQL_DOCUMENT_TYPES, String.valueOf(repositoryId)))
                .getResultList());
        
        Map<Long, JsonData> documentTypes = new LinkedHashMap<>();

        while (rs.nextRow()) {
            long id = rs.nextLong();
            // Repeated ids return the same object, so id and uuid are rewritten and each row adds
            // one entry to the title map keyed by lang.name().
            JsonData documentType = documentTypes.computeIfAbsent(id, key -> new JsonData());
            documentType.put("id", id);
            documentType.put("uuid", rs.nextString());
            RestLocale lang = languageCode(rs.nextString());
            ((JsonData) documentType.computeIfAbsent("title", key -> new JsonData())).put(lang.name(), rs.nextString());
        }

        JsonData result = new JsonData();
        result.put("documentTypes", new ArrayList<>(documentTypes.values()));

        return result;
    }
}
