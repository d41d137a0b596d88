/*
 * Creates languages for a repository and copies one language's data into another over a raw JDBC
 * connection, reporting progress to an optional client. copyLanguageData runs asynchronously and
 * calls copyLanguageDataImpl through the injected self proxy, so that method's own new transaction
 * applies. When self is null it calls the method directly instead. Status messages go out in this
 * order: started, any number of in-progress, then done or failed.
 */
package se.pelrabex.ejb.store;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.AccessTimeout;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.Table;
import se.pelrabex.db.TableGraph;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;

@Stateless
@RolesAllowed("USER")
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MTLanguageBean implements MTLanguageLocal {

	@Resource
	private SessionContext ctx;
	
	@PersistenceContext(unitName="modeling-tool-PU")
	private EntityManager em;

	@Resource(mappedName="jdbc/mt-server")
	private DataSource dataSource;
	
	@EJB
	private MTLanguageLocal self;
	
	/**
	 * These setters let code outside the container supply the entity manager and data source that
	 * injection otherwise sets.
	 */
	public void setEm(EntityManager em) {
		this.em = em;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Runs in its own transaction, so the new language is committed when the method returns,
	 * independent of the caller. The repository is looked up by id, and a language made here is
	 * never the default.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public LanguageEntity createLanguage(long repositoryID,String name,String locale) {
		LanguageEntity language = new LanguageEntity();
		
		language.setRepositoryEntity(em.find(RepositoryEntity.class,repositoryID));
		language.setName(name);
		language.setLocale(locale);
		language.setDefaultLanguage(false);
		
		em.persist(language);
		
		return language;
	}
	
	@Override
	@Asynchronous
	@Lock(LockType.WRITE)
	@AccessTimeout(-1)
	public void copyLanguageData(LanguageEntity sourceLanguage,LanguageEntity targetLanguage,ClientCall clientCall) {
		try {
			sendClientMessage(clientCall, "copy-language", targetLanguage.getId(), "started", null);
			if(self == null) {
				copyLanguageDataImpl(sourceLanguage,targetLanguage,clientCall);
			} else {
				self.copyLanguageDataImpl(sourceLanguage, targetLanguage, clientCall);
			}
			sendClientMessage(clientCall, "copy-language", targetLanguage.getId(), "done", null);
		} catch(Exception ex) {
			sendClientMessage(clientCall, "copy-language", targetLanguage.getId(), "failed", null);
			throw new RuntimeException(ex);
		}
		
	}
	
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyLanguageDataImpl(LanguageEntity sourceLanguage,LanguageEntity targetLanguage,ClientCall clientCall) throws Exception {
		// The connection closes when the block ends. The table graph is rooted at user_language
		// and handed to GraphOperations with the source and target ids, and copyTables reports
		// each table and count through the callback.
		try (Connection conn = dataSource.getConnection()) {
			DbSchema schema = new DbSchema(conn,conn.getCatalog());
			Table root = schema.getTable("user_language");
			TableGraph tableGraph = new TableGraph(schema, root);								
			GraphOperations copyOps = new GraphOperations(tableGraph,sourceLanguage.getId(),targetLanguage.getId());
			// Total row count, held as a double so the progress fraction is not truncated; e.g. a
			// callback count of 250 against 1000 sends 0.25.
			double totalCount = copyOps.getTotalCount();
			BiConsumer<String,Long> callback = (String table,Long count) -> {
				sendClientMessage(clientCall, "copy-language", targetLanguage.getId(), "in-progress", Double.toString(count/totalCount));
			};
			copyOps.copyTables(callback);
		}
	}
	
	/**
	 * Builds a map with type, the id as text, status and, only when given, progress. Send errors
	 * are logged and swallowed so reporting cannot interrupt a copy, and a null clientCall makes
	 * this a no-op.
	 */
	private void sendClientMessage(ClientCall clientCall,String type,long id,String status,String progress) {
		if (clientCall != null) {
			Map<String, Object> result = new HashMap<>();
			result.put("type", type);
			result.put("id", Long.toString(id));
			result.put("status", status);
			if (progress != null) {
				result.put("progress", progress);
			}
			try {
				clientCall.send(result);
			} catch (Exception ex) {
				Logger.getLogger(MTLanguageBean.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
}
