/*
 * Caches per username the admin status, group memberships and privileges for each repository. Per
 * repository, it caches the permission bits, group and owner of documents, chart models and
 * symbols. Every method synchronizes on the one instance, so all maps share a single lock.
 * getReadable and getWritable combine these maps into lists of visible ids. They return null when
 * anything needed is missing, leaving the caller to load the data and fill the cache through the
 * set and update methods.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.ejb.Permissions;
import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.SymbolEntity;

public class PermissionsCache {
	
	private Map<String,Boolean> userAdminMap = new HashMap<>();
	/**
	 * Maps username to repository id to group ids; removeGroup and the user-group methods change
	 * the inner lists in place.
	 */
	private Map<String,Map<Long,List<Long>>> userGroupMap = new HashMap<>();
	private Map<String,Map<Long,Privileges>> userPrivilegeMap = new HashMap<>();
	private Map<Long,RepositoryCache> repositoryMap = new HashMap<>();
	
	public PermissionsCache() {
	
	}
	
	public synchronized void clear() {						
		userAdminMap.clear();
		userGroupMap.clear();
		userPrivilegeMap.clear();
		repositoryMap.clear();
	}
	
	synchronized void clearRepoCache() {
		repositoryMap.clear();
	}
	
	/**
	 * Returns null, not false, when the user's admin status has not been cached.
	 */
	public synchronized Boolean isUserAdmin(String currentUser) {
		return userAdminMap.get(currentUser);
	}
	
	public synchronized void setUserAdmin(String currentUser,boolean admin) {
		userAdminMap.put(currentUser, admin);
	}
	
	/**
	 * Returns the stored list itself, not a copy, or null when nothing is cached for that user or
	 * repository.
	 */
	public synchronized List<Long> getUserGroups(String currentUser,long repositoryID) {
		Map<Long,List<Long>> map = userGroupMap.get(currentUser);
		if(map != null) {
			return map.get(repositoryID);
		}
		return null;
	}
	
	public synchronized void setUserGroups(String currentUser,long repositoryID,List<Long> groups) {
		Map<Long,List<Long>> map = userGroupMap.get(currentUser);
		if(map == null) {
			map = new HashMap<>();
			userGroupMap.put(currentUser, map);
		}
		map.put(repositoryID, groups);
	}		

	/**
	 * Drops the group from every cached user's list for that repository; List.remove with a boxed
	 * Long removes the first matching value, not an index.
	 */
	public synchronized void removeGroup(long repoID,long groupID) {
		for(Map<Long,List<Long>> map : userGroupMap.values()) {
			List<Long> groups = map.get(repoID);
			if(groups != null) {
				groups.remove(groupID);
			}
		}
	}
	
	/**
	 * Only changes a list that is already cached, and does nothing otherwise; calling it twice
	 * adds the id twice.
	 */
	public synchronized void addUserToGroup(String username,long repoID,long groupID) {
		Map<Long,List<Long>> map = userGroupMap.get(username);
		if(map != null) {
			List<Long> groups = map.get(repoID);
			if(groups != null) {
				groups.add(groupID);
			}
		}
	}
	
	public synchronized void removeUserFromGroup(String username,long repoID,long groupID) {
		Map<Long,List<Long>> map = userGroupMap.get(username);
		if(map != null) {
			List<Long> groups = map.get(repoID);
			if(groups != null) {
				groups.remove(groupID);
			}			
		}
	}
	
	/**
	 * The three overloads drop privileges for one user in one repository, for every user in a
	 * repository, or for one user in all repositories.
	 */
	synchronized void invalidatePrivileges(String username,long repositoryID) {
		Map<Long,Privileges> map = userPrivilegeMap.get(username);
		if(map != null) {
			map.remove(repositoryID);
		}
	}
	
	synchronized void invalidatePrivileges(long repositoryID) {
		for(Map<Long,Privileges> map : userPrivilegeMap.values()) {
			map.remove(repositoryID);
		}
	}
	
	synchronized void invalidatePrivileges(String username) {
		userPrivilegeMap.remove(username);
	}
	
	synchronized Privileges getUserPrivileges(String currentUser,long repositoryID) {
		Map<Long,Privileges> map = userPrivilegeMap.get(currentUser);
		if(map != null) {
			return map.get(repositoryID);
		}
		return null;
	}
	
	public synchronized void setUserPrivileges(String currentUser,long repositoryID,Privileges priv) {
		Map<Long,Privileges> map = userPrivilegeMap.get(currentUser);
		if(map == null) {
			map = new HashMap<>();
			userPrivilegeMap.put(currentUser,map);
		}
		map.put(repositoryID,priv);
	}
	
	public synchronized List<Long> getReadable(String currentUser,long repositoryID,Class entityClass) {
		return filter(currentUser,repositoryID,entityClass,false);
	}
	
	public synchronized List<Long> getWritable(String currentUser,long repositoryID,Class entityClass) {
		return filter(currentUser,repositoryID,entityClass,true);
	}
	
	/**
	 * Only refreshes a map that is already cached, so an object in an unloaded repository or class
	 * is skipped and other classes are ignored.
	 */
	public synchronized void updateAccessControlledObject(long repositoryID,Class entityClass,long entityID,int permissions,long fk_group,String fk_owner) {
		RepositoryCache cache = repositoryMap.get(repositoryID);
		if(cache == null) {
			return;
		}				
		AccessControlled ac = new AccessControlled(entityID,permissions,fk_group,fk_owner);
		if(entityClass == ExternalDocEntity.class) {
			if(cache.docMap != null) {
				cache.docMap.put(entityID, ac);
			}
		} else if(entityClass == ChartModelEntity.class) {
			if(cache.modelMap != null) {
				cache.modelMap.put(entityID, ac);
			}
		} else if(entityClass == SymbolEntity.class) {
			if(cache.symbolMap != null) {
				cache.symbolMap.put(entityID, ac);
			}
		}
	}
	
	/**
	 * Returns the ids in idList that are missing from the cached map for the class; when the
	 * repository or class map is not cached, it returns an empty list.
	 */
	synchronized List<Long> findNewObjects(long repositoryID,Class entityClass,List<Long> idList) {
		List<Long> result = new ArrayList<>();
		RepositoryCache cache = repositoryMap.get(repositoryID);
		if(cache != null) {
			Map<Long,AccessControlled> cacheMap = null;
			if(entityClass == ExternalDocEntity.class) {
				cacheMap = cache.docMap;
			} else if(entityClass == ChartModelEntity.class) {
				cacheMap = cache.modelMap;
			} else if(entityClass == SymbolEntity.class) {
				cacheMap = cache.symbolMap;
			}
			if(cacheMap != null) {
				for(Long id : idList) {
					if(!cacheMap.containsKey(id)) {
						result.add(id);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates the repository cache and class map on demand. Each row must be {Long id, Integer
	 * permissions, Long group id, String owner}. With clearCacheFirst the map is replaced in full;
	 * otherwise rows are merged by id.
	 */
	synchronized void updateCacheObjects(long repositoryID,Class entityClass,List<Object[]> list,boolean clearCacheFirst) {
		RepositoryCache cache = repositoryMap.get(repositoryID);
		if(cache == null) {
			cache = new RepositoryCache();
			repositoryMap.put(repositoryID,cache);
		}
		Map<Long,AccessControlled> cacheMap = null;
		if(entityClass == ExternalDocEntity.class) {
			if(cache.docMap == null) {
				cache.docMap = new HashMap<>();
			}
			cacheMap = cache.docMap;
		} else if(entityClass == ChartModelEntity.class) {
			if(cache.modelMap == null) {
				cache.modelMap = new HashMap<>();
			}
			cacheMap = cache.modelMap;
		} else if(entityClass == SymbolEntity.class) {
			if(cache.symbolMap == null) {
				cache.symbolMap = new HashMap<>();
			}
			cacheMap = cache.symbolMap;
		}
		if(clearCacheFirst) {
			cacheMap.clear();
		}
		for(Object[] data : list) {
			long entityID = (Long)data[0];
			int permissions = (Integer)data[1];
			long groupID = (Long)data[2];
			String ownerID = (String)data[3];
			AccessControlled ac = new AccessControlled(entityID, permissions, groupID, ownerID);
			cacheMap.put(entityID, ac);
		}
	}
	
	/**
	 * Reads use the read bits and writes the write bits. An entry passes if the user is admin, if
	 * the all bit is set, if the user belongs to the entry's group and the group bit is set, or if
	 * the user owns it and the owner bit is set. Null, not an empty list, is returned when the
	 * user's groups, the repository cache or the class map is missing, even for an admin.
	 */
	private synchronized List<Long> filter(String currentUser,long repositoryID,Class entityClass,boolean isWrite) {
		boolean isAdmin = isAdmin(currentUser);
		Map<Long,List<Long>> repGroupMap = userGroupMap.get(currentUser);				
		RepositoryCache cache = repositoryMap.get(repositoryID);
		if(repGroupMap != null && cache != null) {
			List<Long> groups = repGroupMap.get(repositoryID);
			if(groups != null) {
				Map<Long,AccessControlled> cacheMap = null;
				if(entityClass == ExternalDocEntity.class) {
					cacheMap = cache.docMap;
				} else if(entityClass == ChartModelEntity.class) {
					cacheMap = cache.modelMap;
				} else if(entityClass == SymbolEntity.class) {
					cacheMap = cache.symbolMap;
				}
				if(cacheMap != null) {
					List<Long> result = new ArrayList<>();					
					for(AccessControlled ac : cacheMap.values()) {
						if(isWrite) {
							if(isAdmin || ac.permissions.isAllWrite() ||
								(ac.permissions.isGroupWrite() && groups.contains(ac.groupID)) ||
								(ac.permissions.isOwnerWrite() && currentUser.equals(ac.ownerID))) {
								result.add(ac.entityID);
							}
						} else {
							if(isAdmin || ac.permissions.isAllRead() ||
								(ac.permissions.isGroupRead() && groups.contains(ac.groupID)) ||
								(ac.permissions.isOwnerRead() && currentUser.equals(ac.ownerID))) {
								result.add(ac.entityID);
							}							
						}
					}
					return result;
				}
			}			
		}
		return null;
	}	
	
	/**
	 * Treats a missing entry as not admin.
	 */
	private synchronized boolean isAdmin(String currentUser) {
		Boolean value = userAdminMap.get(currentUser);
		return value != null && value.equals(true);
	}
	
	/**
	 * One cached object: its id, its permission bits wrapped in Permissions, its group id and its
	 * owner's username.
	 */
	private class AccessControlled {
		long entityID;
		Permissions permissions;
		long groupID;
		String ownerID;
			
		public AccessControlled(long entityID,int permissions,long groupID,String ownerID) {
			this.entityID = entityID;
			this.permissions = new Permissions(permissions);
			this.groupID = groupID;
			this.ownerID = ownerID;
		}
		
	}
	
	/**
	 * Each map stays null until updateCacheObjects loads that class, and filter and findNewObjects
	 * treat null as not cached.
	 */
	private class RepositoryCache {
		
		private Map<Long,AccessControlled> docMap;
		private Map<Long,AccessControlled> modelMap;
		private Map<Long,AccessControlled> symbolMap;
		
	}
}
