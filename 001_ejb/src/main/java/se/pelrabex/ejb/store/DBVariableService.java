/*
 * Serves repository variables through JPA. Reads build one ValueMap per result row via
 * JPQLResultSet, key the maps by id, then attach per-language titles from a second query. Saves
 * and removals first check the caller's privileges on the repository and afterward set the
 * repository's last-modified date. Removal also writes the variable's value into the repository's
 * external documents in place of its placeholder.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.ExternalDocLanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.VariableEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;

public class DBVariableService extends AbstractDBService implements VariableService{

	public DBVariableService(SessionContext ctx) {
		super(ctx);
	}

	/**
	 * A null type lists every variable of the repository, otherwise only that type. Rows are keyed
	 * by id in a HashMap, so a repeated id keeps its last row and the result order is the map's,
	 * not the query's.
	 */
	@Override
	public List<ValueMap> getVariables(long repositoryID, String type) {
		List<ValueMap> valueMaps = new ArrayList<>();
		Map<Long,ValueMap> vmMap = new HashMap<>();
		Query query = null;
		if (type == null) {
			query = em
					.createNamedQuery("VariableService.listAll").setParameter("repositoryID",repositoryID);
		} else {
			query = em
					.createNamedQuery("VariableService.listByType").setParameter("repositoryID",repositoryID)
					.setParameter("type",type);
		}
		JPQLResultSet rs = new JPQLResultSet(query.getResultList());
		while (rs.nextRow()) {
			ValueMap vm = createVariable(rs);
			vmMap.put(vm.getLong("id"),vm);
		}
		// Titles are loaded after all rows are read, so one IN query covers every id.
		collectTitles(vmMap);
		valueMaps.addAll(vmMap.values());
		return valueMaps;
	}

	@Override
	public List<ValueMap> getVariablesByIDs(List<Long> idList) {
	   List<ValueMap> valueMaps = new ArrayList<>();
      // An empty id list returns an empty list without querying.
      if (!idList.isEmpty()) {
         Map<Long,ValueMap> vmMap = new HashMap<>();
         Query query = em
               .createNamedQuery("VariableService.listByIds").setParameter("idList",idList);
         JPQLResultSet rs = new JPQLResultSet(query.getResultList());
         while (rs.nextRow()) {
            ValueMap vm = createVariable(rs);
            vmMap.put(vm.getLong("id"),vm);
         }
         collectTitles(vmMap);
         valueMaps.addAll(vmMap.values());
      }
      return valueMaps;
	}
	
	@Override
	public String getVariableValue(long repositoryID, String key) {
		List<String> results = em.createNamedQuery("VariableService.findByKey")
				.setParameter("repositoryID", repositoryID).setParameter("key", key).getResultList();
		// First matching value, or null when the key has no variable in the repository.
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * Ids without an entity are skipped; a missing privilege throws and stops the loop at that id.
	 */
	@Override
	public void removeVariables(List<Long> idList) {
	   for (long id : idList){
	      VariableEntity variable = em.find(VariableEntity.class, id);
	         if (variable != null) {
	            if (getPrivileges(variable.getRepositoryID()) == null) {
	               throw new AccessDeniedException("User cannot remove variables in this repository");
	            }
               List<ExternalDocEntity> docs = em.createQuery("select d from ExternalDocEntity d where d.repositoryID = :repo")
                  .setParameter("repo", variable.getRepositoryID()).getResultList();
               // With key name and value 42, every ${name} in each language's XML of each external
               // document in the same repository becomes 42, so the text survives the variable's
               // removal.
               String key = "${"+variable.getKey()+"}";
               for (ExternalDocEntity doc : docs) {
               	for (ExternalDocLanguageEntity lang : doc.getLanguages()) {
                  	if (lang.getXmlData().contains(key)) {
                  		lang.setXmlData(lang.getXmlData().replace(key, variable.getValue()));
                  	}
               	}
              	}
               em.remove(variable);
               RepositoryEntity rep = em.find(RepositoryEntity.class,variable.getRepositoryID());
               rep.setLastModifiedDate(new Date());
         }
	   }
	}

	/**
	 * An existing variable needs privileges on both the repository named in the map and the one it
	 * currently belongs to, since its repository ID is overwritten below. A zero or unknown id
	 * creates a new entity.
	 */
	@Override
	public long saveVariable(ValueMap vm) {
		if (vm.getType() == ValueMap.Type.HEADER) {
			throw new IllegalArgumentException("Cannot save a header value map");
		}
		if (!VariableEntity.class.getSimpleName().equals(vm.getEntityTypeName())) {
			throw new IllegalArgumentException("Not a variable value map, type is: \"" + 
		   vm.getEntityTypeName() + "\"");
		}
		long repositoryID = vm.getLong("repositoryID");
		if (getPrivileges(repositoryID) == null) {
			throw new AccessDeniedException("User cannot create variables in this repository");
		}
		VariableEntity variable = null;
		long variableID = vm.getLong("id");
		if (variableID != 0) {
			variable = em.find(VariableEntity.class, variableID);
			if (variable != null && getPrivileges(variable.getRepositoryID()) == null) {
				throw new AccessDeniedException("User cannot modify variables in this repository");
			}
		}
		if (variable == null) {
			variable = new VariableEntity();
		}
		variable.setRepositoryID(vm.getLong("repositoryID"));
		variable.setKey(vm.getString("key"));
		variable.setValue(vm.getString("value"));
		variable.setType(vm.getString("type"));
		Date lastModified = vm.getDate("updatedLastModified");
		// A missing updatedLastModified falls back to the current time.
		if (lastModified == null) {
		   lastModified = new Date();
		}
		variable.setLastModified(lastModified);
		variable.setHistoryEdited(true); // always assume history to be edited
		Map<Long,String> titles =  (Map<Long,String>)vm.getMap("languageMap");
      if (titles != null) {
         for (Map.Entry<Long,String> entry : titles.entrySet()) {
             variable.setTitle(entry.getKey(), entry.getValue());
         }
      }
      // Only a new entity needs persist; one returned by find is already managed, and its changes
      // are written with the transaction.
      if (!em.contains(variable)) {
			em.persist(variable);
		}
		RepositoryEntity rep = em.find(RepositoryEntity.class,variable.getRepositoryID());
		rep.setLastModifiedDate(new Date());
		return variable.getId();
	}
	
	/**
	 * Reads columns positionally, so the named queries must select id, key, value, type, last
	 * modified, repository ID, path and edited flag in this order. Null key, value and type become
	 * empty strings.
	 */
	private ValueMap createVariable(JPQLResultSet rs) {
		ValueMap map = new ValueMap(ValueMap.Type.FULL, "VariableEntity");
		long variableID = rs.nextLong();
		map.putLong("id", variableID);
		map.putString("key", rs.nextStringNotNull());
		map.putString("value", rs.nextStringNotNull());
		map.putString("type", rs.nextStringNotNull());
		map.putDate("lastModified", rs.nextDate());
		map.putLong("repositoryID", rs.nextLong());
		map.putString("path", rs.nextString());
		map.putBoolean("edited", rs.nextBoolean());
		return map;
	}
	
	/**
	 * One query returns rows of variable ID, title and language ID; each title goes into that
	 * variable's languageMap, which is created on its first title. With no ids the query is
	 * skipped.
	 */
	private void collectTitles(Map<Long,ValueMap> vmMap) {
		List<Long> idList = new ArrayList<>();
		for (ValueMap vm : vmMap.values()) {
			idList.add(vm.getLong("id"));
		}
		if (!idList.isEmpty()) {
		   JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("VariableService.listTitles")
					.setParameter("idList", idList).getResultList());
			while (rs.nextRow()) {
				Long variableID = rs.nextLong();
				String title = rs.nextStringNotNull();
				Long langID = rs.nextLong();
				ValueMap vm = vmMap.get(variableID);
				Map<Long,String> values = (Map<Long,String>) vm.getMap("languageMap");
				if(values==null){
                    values = new HashMap<>();
                    vm.putMap("languageMap",values);
                }
				values.put(langID,title);
			}
		}
	}
	
}
