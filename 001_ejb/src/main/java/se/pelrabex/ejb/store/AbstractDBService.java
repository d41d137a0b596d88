/*
 * Base class for database-backed store services that share an EntityManager, a DataSource, an
 * optional session context and the current user. It enforces per-entity read and write
 * permissions: it loads each entity's permission bits, group and owner with native SQL, then drops
 * ids the user may not access. It also merges user and group grants into repository privileges. It
 * implements edit locks on models and symbols, combining a lock window with a check of the
 * client's last-modified time truncated to whole seconds, and throws LockException or
 * OutOfDateException on conflict. A null session context means local mode: the user counts as
 * admin, and permission filtering and locking are skipped. Instances come from createService,
 * which builds through the SessionContext constructor and wires the collaborators through the
 * setters before use.
 */
package se.pelrabex.ejb.store;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.sql.DataSource;

import se.pelrabex.ejb.Permissions;
import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.ModelLanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.SymbolLanguageEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.store.event.EventProvider;
import se.pelrabex.ejb.store.monitor.StoreMetrics;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;

public abstract class AbstractDBService 
{	
	private static final Logger LOG = Logger.getLogger(AbstractDBService.class.getName());
	
      /**
       * Database families that getDatabase can report; UNKNOWN is returned only when detection
       * throws.
       */
      public static enum DB_PROVIDER
      {
            H2,
            MY_SQL,
            SQL_SERVER,
            ORACLE,
            UNKNOWN
      }
	  
      /**
       * Resolve which database that is used.
       *
       * @return DB_PROVIDER.
       */
      protected DB_PROVIDER getDatabase()
      {
            try
            {
                  // Unwrapping to a JDBC Connection depends on the persistence provider; a null
                  // result is handled the same as an unrecognised product.
                  Connection connection = em.unwrap(Connection.class);
                  if(null != connection)
                  {
                        // determine database type
                        DatabaseMetaData metaData = connection.getMetaData();
                        String name = metaData.getDatabaseProductName();
                        if(null != name)
                        {
                              // Tests run in order and the first substring match on the
                              // lower-cased product name wins.
                              if(name.toLowerCase().contains("oracle"))
                              {
                                    return DB_PROVIDER.ORACLE;
                              }
                              if(name.toLowerCase().contains("sql server"))
                              {
                                    return DB_PROVIDER.SQL_SERVER;
                              }
                              if(name.toLowerCase().contains("mysql"))
                              {
                                    return DB_PROVIDER.MY_SQL;
                              }
                        }
                  }
                  // Reached when there is no connection, no product name, or a name matching none
                  // of the tests, so any other database is reported as H2.
                  return DB_PROVIDER.H2;
            }
            catch (Exception ex)
            {
                  // Any failure while reading metadata is logged at WARNING and reported as
                  // UNKNOWN rather than propagated.
                  Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                  return DB_PROVIDER.UNKNOWN;
            }
      }
    
    /**
	 * Split the id list into sub lists of at most 500 elements, so that each
	 * can be used in an "IN" clause.
	 */
    protected List<List<Long>> partitionIdList(List<Long> idList) {
    	
		// Pages are half-open [start, end) ranges: 1200 ids give [0,500), [500,1000), [1000,1200);
		// an empty list leaves the loop unentered and returns an empty result.
		int pageSize = 500;
		int start = 0;
		int end = pageSize > idList.size() ? idList.size() : pageSize;
		List<List<Long>> result = new ArrayList<>();
		while (end <= idList.size() && start < idList.size()) {
			List<Long> page = idList.subList(start, end);
			// Copying each subList detaches the page from idList, so later changes to the source
			// list cannot affect the pages or throw on them.
			result.add(new ArrayList<>(page));
			start = end;
			end += pageSize;
			if (end > idList.size()) {
				end = idList.size();
			}
		}
		return result;
	}
    
    /**
     * Partition a list of ids into a list of "IN" clause 
     */    
	protected List<String> partitionIdListToInLists(List<Long> idList){
		List<String> result = new ArrayList<String>();
		List<List<Long>> partitions = partitionIdList(idList);
				
		// Each page becomes one parenthesised, comma-separated literal, e.g. ids 4, 7, 9 give
		// "(4,7,9)", so each string can follow IN directly in SQL text.
		List<String> inClause = partitions.stream().map(list -> {
			 String clause = list.stream().map(id -> id.toString())
					.collect(Collectors.joining(",", "(", ")"));
			 return clause;
			 
		}).collect(Collectors.toList());
		
		return inClause;
	}
    
	
    /**
     * Immutable carrier pairing a field name with its declared class and a value.
     */
    public static class FieldValue
    {
    	private String fieldName;
    	private Class fieldClass;
    	private Object value;
    	
    	public FieldValue(String fieldName, Class fieldClass, Object value)
    	{
    		this.fieldName = fieldName;
    		this.fieldClass = fieldClass;
    		this.value = value;
    	}

		public String getFieldName() {
			return fieldName;
		}

		public Class getFieldClass() {
			return fieldClass;
		}

		public Object getValue() {
			return value;
		}
    }
    
    /**
     * Each permission query returns id, permission bits, group uuid and owner key; the left join
     * yields a null uuid for rows without a group. The list after IN is bound by
     * loadAccessControlled.
     */
    private static final String SQL_DOC_PERMISSIONS_ID_LIST =
			"SELECT doc.id, doc.permissions, g.uuid, doc.fk_owner " + 
			"FROM external_doc doc left join customer_group g on doc.fk_group = g.id " + 
			"WHERE doc.id IN ?"; 
    
	private static final String SQL_MODEL_PERMISSIONS_ID_LIST =
			"SELECT m.model_id, m.permissions, g.uuid, m.fk_owner " + 
			"FROM model m left join customer_group g on m.fk_group = g.id " + 
			"WHERE m.model_id IN ?";
	
	private static final String SQL_SYMBOL_PERMISSIONS_ID_LIST =
			"SELECT s.id, s.permissions, g.uuid, s.fk_owner " + 
			"FROM symbol s left join customer_group g on s.fk_group = g.id " + 
			"WHERE s.id IN ?";

    private final Object cacheLock = new Object();
    
    /**
     * Length of the window during which a lock stamp counts as held; lockModel and tryLock add it
     * to the stored lock time to get the expiry.
     */
    public final int LOCK_TIME_MILLIS = 30 * 1000;  // 30s
    
    private SessionContext ctx;
    private String userId;
    private UserEntity user;
    protected EntityManager em;
    protected DataSource dataSource;
    /**
     * Starts as the shared immutable empty set; setGroups replaces it with a read-only view.
     */
    protected Set<String> currentUserGroups = Collections.EMPTY_SET;
    protected ClientCall clientCall;
    protected EventProvider eventProvider;
    protected StoreMetrics metrics;
    
    /**
     * A null context selects local mode throughout the class.
     */
    public AbstractDBService(SessionContext ctx)
    {
        this.ctx = ctx;
    }
    
    /**
     * @return true when there is no session context (local mode).
     */
    public boolean isLocalRepository()
    {
        return ctx == null;
    }
    
    public boolean hasServiceMethod(String methodName)
    {
        Method result = null;
        // getMethods includes inherited public methods, so any overloaded public name, such as
        // filterReadable here, makes this throw instead of returning.
        for(Method m: getClass().getMethods()){
                if(m.getName().equals(methodName)){
                        if(result != null){
                            throw new RuntimeException("Service interface " + getClass().getName() + " can only have one method called " + methodName);
                        }else{
                            result = m;
                        }
                }
        }
        return result != null;
    }
            
    public void setEntityManager(EntityManager em){
        this.em = em;
    }
    
    public void setDataSource(DataSource dataSource){
        this.dataSource = dataSource;
    }
    
    public void setGroups(Set<String> groups)
    {
        // The view is read-only but still reflects later changes made through the caller's own
        // reference to groups.
        this.currentUserGroups = Collections.unmodifiableSet(groups);
    }
    
    public void setClientCall(ClientCall clientCall)
    {
        this.clientCall = clientCall;
    }
    
    public void setMetrics(StoreMetrics metrics)
    {
        this.metrics = metrics;
    }
    
    public void setEventProvider(EventProvider provider)
    {
        // Replacing an existing provider is logged but still allowed.
        if(this.eventProvider != null)
        {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Someone is resetting the event provider.");
        }
        this.eventProvider = provider;
    }
    
    public void setUserId(String userId){
        this.userId = userId;
        // Clears the cached entity so the next getUser reloads it for the new id.
        this.user = null;
    }
    
    protected String getUserId(){
        // In local mode the id comes from setUserId; otherwise it is always the container's caller
        // principal name, and the stored id is ignored.
        if(ctx == null){
            return userId;
        }else{
            return ctx.getCallerPrincipal().getName();
        }
    }
    
    protected UserEntity getUser(){
    	// The entity is looked up once and cached until setUserId is called again.
    	if(user==null){
    		user=em.find(UserEntity.class, getUserId());
        }
    	return user;
    }
    
    protected Collection<Long> getGroupIDs(){
    	// The user's groups are stored as one comma-separated uuid string; it is split into a set
    	// and resolved to group primary keys in one JPQL query.
    	Collection<String> uuids = Arrays.stream(getUser().getGroups().split(",")).collect(Collectors.toSet());
    	Collection<Long> ids=em.createQuery("select g.id from GroupEntity g where g.uuid in :uuids")
    			.setParameter("uuids", uuids)
    			.getResultList();
    	if(ids.isEmpty()){
    		// With no matching groups a single -1 is returned, so callers always get a non-empty
    		// collection to bind into an IN parameter.
    		ids= Set.of(-1l);
    	}
    	return ids;
    }
    
    protected boolean isUserInGroup(String groupUUID){
    	// Tests whether the uuid appears anywhere within the user's comma-separated group string.
    	return getUser().getGroups().contains(groupUUID);
    }
    
    protected boolean isUserInRole(String role){
        // Needs a session context; callers reach it through isUserAdmin only after the local-mode
        // check.
        return ctx.isCallerInRole(role);
    }
   
    @SuppressWarnings("unchecked")
	protected <T extends AbstractDBService> T createService(Class<T> serviceClass){
    	// The new service shares this one's context, entity manager, data source, resolved user
    	// id, event provider and metrics; groups and clientCall are not carried over.
    	return (T)createService(serviceClass, this.ctx, this.em, this.dataSource, getUserId(), this.eventProvider, this.metrics);
    }
    
    protected static <T> void subLists(Collection<T> all, int maxElements, Consumer<List<T>> subListConsumer){
    	// Works on a copy, so the caller's collection is left intact; e.g. 7 elements with
    	// maxElements 3 reach the consumer as batches of 3, 3 and 1.
    	List<T> _all=new ArrayList<>(all);
    	List<T> subset;
		while((subset=removeFirstNElements(_all, maxElements)).size()>0){
    		subListConsumer.accept(subset);
    	}
    }
    
    protected static <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
        List<T> result = new ArrayList<>();
        int count = 0;
        // count++ < n is checked before hasNext, so at most n elements are taken and each is
        // removed through the iterator, which the collection must support.
        for (Iterator<T> it = collection.iterator(); count++ < n && it.hasNext();) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }
    
    protected String prepareNativeSQL(String sql, String... params){
    	// Splits on each '?' and appends params between the pieces, e.g. SQL_GROUP_PRIVILEGES ends
    	// with '?', so split yields one piece and "r.fk_repository = ?" with "42" becomes
    	// "r.fk_repository = 42".
    	String[] parts=sql.split("\\?");
    	StringBuilder builder=new StringBuilder();
    	int paramIndex=0;
    	if(sql.startsWith("?")){
    		builder.append(params[0]);
    		paramIndex++;
    	}
    	for(int i=0;i<parts.length;i++){
    		builder.append(parts[i]);
    		// Placeholders beyond the supplied params are dropped, and surplus params are ignored.
    		if (paramIndex<params.length){
    		  builder.append(params[paramIndex]);
    		}
    		paramIndex++;
    	}
    	return builder.toString();
    }
    /**
     * Removes entries that the client does not have read access to from idList.
     */
    public void filterReadable(Class entityClass, long repositoryID, List<Long> idList)
    {
        filter(entityClass, repositoryID, idList, false);
    }
    
    public List<JsonData> filterReadable(long repositoryID,
                    Collection<JsonData> data){
            RepositoryEntity repo=em.find(RepositoryEntity.class, repositoryID);
            // In local mode, with no data, a missing repository, permissions disabled or an admin
            // caller, all rows come back unchanged as a new list; otherwise each row must pass the
            // read check.
            if(ctx==null || data.isEmpty() || repo==null || !repo.isEnablePermissions() || isUserAdmin()){
                    return data.stream().collect(Collectors.toList());
            }else{
                    return data.stream()
                                    .filter(this::isReadable)
                                    .collect(Collectors.toList());
            }
    
    }
    
    
    public boolean isReadable(Class entityClass, long repositoryID, long entityID)
    {
        // Runs the list filter on a one-element list; an empty list afterwards means access was
        // denied.
        List<Long> idList = new ArrayList<>();
        idList.add(entityID);
        filterReadable(entityClass, repositoryID, idList);
        return !idList.isEmpty();
    }
    
    private boolean isReadable(JsonData data){
            // Builds the same access check as the SQL path from the row's id, permissions, nested
            // group uuid and nested owner username, with null when the nested object is absent.
            AccessControlled ac=new AccessControlled(data.getLong("id"), 
                            data.getInteger("permissions"), 
                            data.get("group")!=null ? (((JsonData)data.get("group")).getString("uuid")): null, 
                            data.get("owner")!=null ? (((JsonData)data.get("owner")).getString("username")): null);
            return ac.isReadAccess();
    }
    
    /**
     * Removes entries that the client does not have write access to from idList.
     */
    public void filterWritable(Class entityClass, long repositoryID, List<Long> idList)
    {
        filter(entityClass, repositoryID, idList, true);
    }
    
    public boolean isWritable(Class entityClass, long repositoryID, long entityID)
    {
        List<Long> idList = new ArrayList<>();
        idList.add(entityID);
        filterWritable(entityClass, repositoryID, idList);
        return !idList.isEmpty();
    }
    
    private static final String SQL_GROUP_PRIVILEGES =
            "SELECT " +
            "   g.uuid, r.privilege " +
            "FROM " +
            "   repository_access r, customer_group g " +
            "WHERE " +
            "   r.fk_group = g.id and " +
            "   r.fk_repository = ?";
    
    /**
     * Returns all group and user privileges for the current user and repository.
     * 
     * @return Privileges
     */
    public Privileges getPrivileges(long repositoryID)
    {
            // Admins get every privilege without any query.
            if(isUserAdmin()){
                return new Privileges(Privileges.Privilege.all());
            }

            Long privBits = null;

            // collect privileges for user
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("AbstractService.userPrivileges").
                setParameter("userID", getUserId()).
                setParameter("repositoryID", repositoryID).
                getResultList());

            // Only the first row of the user's own grant is read; its columns are the user id,
            // which is skipped, and then the privilege bits.
            if (rs.nextRow())
            {
                rs.nextString();  // user id
                privBits = rs.nextLong();
            }

            // collect groups privileges for user
            final String sql = prepareNativeSQL(SQL_GROUP_PRIVILEGES, repositoryID+"");
            // The repository id is inlined as text into the group query, which lists every group's
            // grant for this repository.
            rs = new JPQLResultSet(
                            em
                            .createNativeQuery(sql)
                            .getResultList());

            while (rs.nextRow())
            {
                String groupId = rs.nextString();
                long groupPriv = rs.nextLong();

                // Grants of groups the user is not in are skipped.
                if(isUserInGroup(groupId)){
                    if (privBits == null)
                    {
                        privBits = groupPriv;
                    }
                    else
                    {
                        // XOR with the mask, OR, then XOR back combines bits inside the mask with
                        // AND and all other bits with OR. A masked bit survives only if every
                        // contributing grant has it, while any other bit set by any grant is kept.
                        long invertedBits = 2944;
                        privBits = privBits ^ invertedBits;
                        privBits = privBits | (groupPriv ^ invertedBits);
                        privBits = privBits ^ invertedBits;
                    }
                } 
            }
            // Null means neither the user nor any of the user's groups has a grant on this
            // repository.
            return privBits == null ? null : new Privileges(privBits);      
    }
    
    /**
     * Sort module data rows according to the given list of ids.
     */
    protected void sortValueMaps(List<ValueMap> maps, final String idKey, final List idList)
    {
        // Rows are ordered by where their id sits in idList; Collections.sort is stable, so rows
        // with equal positions keep their relative order.
        Collections.sort(maps, new Comparator<ValueMap>()
        {
            @Override
            public int compare(ValueMap o1, ValueMap o2)
            {
                Object id1 = o1.getObject(idKey);
                Object id2 = o2.getObject(idKey);
                // Ids missing from idList get index -1 and therefore sort before all listed ids.
                return idList.indexOf(id1) - idList.indexOf(id2);
            }
        });
    }
    
    protected boolean isUserAdmin()
    {
            if (ctx == null)
        {
            // Local mode has a single user, so every permission check passes.
            return true;  // always admin in "local" mode
        }
        else
        {
            return isUserInRole("ADMIN");
        }
    }
    
    protected void lockSymbol(long symbolID, Date clientDate) throws LockException, OutOfDateException
    {
        lockSymbol(em.find(SymbolEntity.class, symbolID), clientDate);
    }
    
    protected void lockSymbol(SymbolEntity symbol, Date clientDate)
                    throws LockException, OutOfDateException
    {
        if(ctx == null){
            // All locking is for multiuser support. In local mode, there is only one user.
            // do nothing!
            return;
        }
        
        // tryLock throws on a foreign lock or a stale client, so the stamp below is written only
        // after both checks pass.
        tryLock(symbol, clientDate);
        
        // If there is no error. Lock the symbol and update
        Date now = new Date();
        // The lock window starts now and lasts LOCK_TIME_MILLIS.
        symbol.setLocked(now);
        symbol.setLockedBy(getUserId());
        
    }
    
    protected void lockModel(long modelID, Date clientDate) throws LockException, OutOfDateException{
        // Default duration equals the lock window, so no extra time is added to the lock.
        lockModel(modelID, clientDate, LOCK_TIME_MILLIS);
    }
    
    protected void lockModel(long modelID, Date clientDate, long duration) throws LockException, OutOfDateException{
        lockModel(em.find(ChartModelEntity.class, modelID), clientDate, duration);
    }
    
    protected void lockModel(ChartModelEntity model, Date clientDate) throws LockException, OutOfDateException{
    	lockModel(model, clientDate, LOCK_TIME_MILLIS);
    }
    
    protected void lockModel(ChartModelEntity model, Date clientDate, long duration)
                    throws LockException, OutOfDateException{
    	if (ctx == null) {
            // All locking is for multiuser support.
            // In local mode, there is only one user.
            return;
        }
    	
    	Date serverDate, lockedDate;
        String lockedBy;
        Date now = new Date();
        lockedDate = model.getLocked();
        
        if(lockedDate != null)
        {
        	// A lock counts as held while now is before the stamp plus LOCK_TIME_MILLIS, whatever
        	// duration was used when it was set.
        	Date lockExpireTime = new Date(lockedDate.getTime() + LOCK_TIME_MILLIS);
            if(lockExpireTime.after(new Date()))
            {
            	lockedBy = model.getLockedBy() == null ? null : model.getLockedBy().trim();
                // Names are compared trimmed and case-insensitively; an active lock with no
                // recorded holder does not block.
                if (lockedBy != null  &&  !getUserId().trim().equalsIgnoreCase(lockedBy))
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(lockedDate);
                    // Remaining lock time in milliseconds, e.g. a lock stamped 10 s ago leaves
                    // 30000 - 10000 = 20000.
                    long timeUntilExpire = lockExpireTime.getTime() - now.getTime();
                    
                    // Collect model name for any languages registered in the model
                    Map<Long, String> titleMap = new HashMap<Long, String>();
                    for (ModelLanguageEntity lang : model.getLanguages())
                    {
                          long langId = lang.getLanguageEntity().getId();
                          titleMap.put(langId, model.getTitle(lang.getLanguageEntity()));
                    }
                    
                    // The holder's full name is looked up for the exception, together with the
                    // model title in each registered language.
                    UserEntity u = em.find(UserEntity.class, model.getLockedBy());
                    String fullName = u.getFirstName() + " " + u.getLastName();
                    throw new LockException(cal, timeUntilExpire, model.getLockedBy(), fullName, model.getId(), true, titleMap);
                }
            }
        }
        
        // Now, check version
        
        // Kill all milliseconds to get a solid base for the check
        serverDate = model.getLastModified();
        // Truncating to whole seconds, e.g. 1234567 ms becomes 1234000, lets a client time that
        // lost its milliseconds still compare equal to the server time.
        serverDate = new Date((serverDate.getTime() / 1000) * 1000);

        if (clientDate != null)
        {
            clientDate = new Date((clientDate.getTime() / 1000) * 1000);
        }

        // Collect model name (diagram title) for any languages registered in the model
        Map<Long, String> titleMap = new HashMap<Long, String>();
        
        for (ModelLanguageEntity lang : model.getLanguages())
        {
              long langId = lang.getLanguageEntity().getId();
              titleMap.put(langId, model.getTitle(lang.getLanguageEntity()));
        }

        // A missing client time is always treated as out of date.
        if (clientDate != null)
        {
            // Check date
            if (clientDate.before(serverDate))
            {
                // An older client version is accepted if the current user holds the lock,
                // or otherwise was the last one to modify the model.
                boolean   ok = false;
                
                // When the client copy is older, it is still accepted if the caller holds the
                // lock, or, when no lock is set, was the last one to modify the model.
                if (model.isLocked()  &&  (model.getLockedBy() != null))
                {
                    ok = (model.getLockedBy().trim()).equalsIgnoreCase(getUserId().trim());
                }
                else
                {
                    ok = (model.getLastModifiedBy().getUserId().trim()).equalsIgnoreCase(getUserId().trim());
                }

                if (!ok)
                {
                    Calendar client = Calendar.getInstance();
                    client.setTime(clientDate);
                    Calendar server = Calendar.getInstance();
                    server.setTime(serverDate);
                    
                    UserEntity u = model.getLastModifiedBy();
                    String fullName = u.getFirstName() + " " + u.getLastName();
                    throw new OutOfDateException(client, server, u.getUserId(), fullName, model.getId(), true, titleMap);
                }
            }
            
            // Only duration beyond the standard window moves the stamp forward, e.g. duration
            // 90000 gives 60000, so the lock appears stamped 60 s ahead and stays held for 90 s.
            long forwardTime = Math.max(0, (duration - LOCK_TIME_MILLIS));
            long lockTime = now.getTime() + forwardTime;
            // The stamp only moves later, so an existing longer lock is not shortened.
            if(model.getLocked() == null || lockTime > model.getLocked().getTime()) {
            	model.setLocked(new Date(lockTime));
            }
            
            // The holder is set even when the existing stamp was kept.
            model.setLockedBy(getUserId());
        }
        else
        {
            Calendar server = Calendar.getInstance();
            server.setTime(serverDate);
            Calendar client = Calendar.getInstance();
            // The epoch stands in for the absent client time in the exception.
            client.setTime(new Date(0));

            UserEntity u = model.getLastModifiedBy();
            String fullName = u.getFirstName() + " " + u.getLastName();
            throw new OutOfDateException(client, server, u.getUserId(), fullName, model.getId(), false, titleMap);
        }
    }
    
    protected void tryLock(SymbolEntity symbol, Date clientDate) throws LockException, OutOfDateException
    {
        // Runs the same checks as lockModel for a symbol but writes nothing; lockSymbol sets the
        // stamp afterwards.
        if (ctx == null) {
            return;
        }
           
        Date serverDate, lockedDate;
        String lockedBy;
        Date now = new Date();
        lockedDate = symbol.getLocked();
        
        if(lockedDate != null)
        {
            Date lockExpireTime = new Date(lockedDate.getTime() + LOCK_TIME_MILLIS);
            // Any unexpired lock whose holder differs from the caller, compared trimmed and
            // case-insensitively, raises LockException.
            if(lockExpireTime.after(now))
            {
                lockedBy = symbol.getLockedBy() == null ? null : symbol.getLockedBy().trim();
                if (!getUserId().trim().equalsIgnoreCase(lockedBy))
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(lockedDate);
                    long timeUntilExpire = lockExpireTime.getTime() - now.getTime();
                    
                      // Collect symbol name for any languages registered in the symbol
                      Map<Long, String> titleMap = new HashMap<Long, String>();
                      for (SymbolLanguageEntity lang : symbol.getLanguages())
                      {
                            long langId = lang.getLanguageEntity().getId();
                            titleMap.put(langId, symbol.getTitle(lang.getLanguageEntity()));
                      }
                    
                    UserEntity u = em.find(UserEntity.class, symbol.getLockedBy());
                    String fullName = u.getFirstName() + " " + u.getLastName();
                    throw new LockException(cal, timeUntilExpire, symbol.getLockedBy(), fullName, symbol.getId(), false, titleMap);
                }
            }
        }
        
        // Now, check version
        
        // Kill all milliseconds to get a solid base for the check
        serverDate = symbol.getLastModified();
        // Same whole-second truncation as for models, so millisecond differences do not count as a
        // version change.
        serverDate = new Date((serverDate.getTime() / 1000) * 1000);

        if (clientDate != null)
        {
            clientDate = new Date((clientDate.getTime() / 1000) * 1000);
        }

        // Collect symbol name for any languages registered in the symbol
        Map<Long, String> titleMap = new HashMap<Long, String>();
        
        for (SymbolLanguageEntity lang : symbol.getLanguages())
        {
              long langId = lang.getLanguageEntity().getId();
              titleMap.put(langId, symbol.getTitle(lang.getLanguageEntity()));
        }

        if (clientDate != null)
        {
            // Check date
            if (clientDate.before(serverDate))
            {
                // An older client version is accepted if the current user holds the lock,
                // or otherwise was the last one to modify the symbol.
                boolean   ok = false;
                
                if (symbol.isLocked()  &&  (symbol.getLockedBy() != null))
                {
                    // Reads the principal directly instead of getUserId, which is only valid
                    // because local mode returned at the top.
                    ok = (symbol.getLockedBy().trim()).equalsIgnoreCase((ctx.getCallerPrincipal().getName()).trim());
                }
                else
                {
                    ok = (symbol.getLastModifiedBy().getUserId().trim()).equalsIgnoreCase((ctx.getCallerPrincipal().getName()).trim());
                }

                if (!ok)
                {
                    Calendar client = Calendar.getInstance();
                    client.setTime(clientDate);
                    Calendar server = Calendar.getInstance();
                    server.setTime(serverDate);
                    
                    UserEntity u = symbol.getLastModifiedBy();
                    String fullName = u.getFirstName() + " " + u.getLastName();
                    throw new OutOfDateException(client, server, u.getUserId(), fullName, symbol.getId(), false, titleMap);
                }
            }
        }
        else
        {
            // A missing client time always fails, with the epoch as the client value.
            Calendar server = Calendar.getInstance();
            server.setTime(serverDate);
            Calendar client = Calendar.getInstance();
            client.setTime(new Date(0));

            UserEntity u = symbol.getLastModifiedBy();
            String fullName = u.getFirstName() + " " + u.getLastName();
            throw new OutOfDateException(client, server, u.getUserId(), fullName, symbol.getId(), false, titleMap);
        }
    }
    
    private void filter(Class entityClass, long repositoryID, List<Long> idList, boolean isWrite)
    {
        RepositoryEntity repo=em.find(RepositoryEntity.class, repositoryID);
        // Nothing is removed in local mode, for an empty list, a missing repository or a
        // repository with permissions disabled.
        if(ctx == null || idList.isEmpty() || repo==null || !repo.isEnablePermissions()){
                return;  // nothing to do
        }else{
    
            // Admins keep every id.
            if(isUserAdmin()){
                return;  // admin is always allowed
            }

            // Duplicate ids are queried once. The idList.retainAll below keeps list order and
            // duplicates of accepted ids, and drops ids that have no database row as well as
            // denied ones.
            Collection<AccessControlled> acs = loadAccessControlled(entityClass, new HashSet<>(idList));
            Set<Long> accepted;
            if(isWrite){
                accepted = acs.stream()
                                .filter(AccessControlled::isWriteAccess)
                                .map(AccessControlled::getEntityID)
                                .collect(Collectors.toSet());
       
            }else{
                accepted = acs.stream()
                                .filter(AccessControlled::isReadAccess)
                                .map(AccessControlled::getEntityID)
                                .collect(Collectors.toSet());
       
            }
            // Remove any Id where the user doesn't have access
            idList.retainAll(accepted);
        }
    }
    
    private Collection<AccessControlled> loadAccessControlled(Class entityClass, Set<Long> idList)
    {
        HashSet<AccessControlled> result = new HashSet<>();
        
        if (!idList.isEmpty())
        {
            String sql = null;
            // ExternalDocEntity and ChartModelEntity get their own query; any other class is
            // checked against the symbol table.
            if(entityClass == ExternalDocEntity.class){
                sql = SQL_DOC_PERMISSIONS_ID_LIST;
            } else if (entityClass == ChartModelEntity.class)
            {
            	sql = SQL_MODEL_PERMISSIONS_ID_LIST;
            }
            else
            {
            	sql = SQL_SYMBOL_PERMISSIONS_ID_LIST;
            }
            // The id set is bound as a list parameter at position 1, the IN placeholder.
            JPQLResultSet rs = new NativeQuery.Longs(em,sql)
                            .setListParam(1, idList)
                            .getResultSet();
        
            while (rs.nextRow())
            {
                // Columns are read in the query's order: id, permissions, group uuid, owner.
                long id = rs.nextLong();
                int permissions = rs.nextInteger();
                String groupUUID = rs.nextString();
                String ownerID = rs.nextString();
                result.add(new AccessControlled(id, permissions, groupUUID, ownerID));
            }
        }
        return result;
    }
    
    public static <T extends AbstractDBService> T createService(Class<T> serviceClass,
                    SessionContext ctx, EntityManager em, DataSource dataSource,
                    String userId, EventProvider eventProvider, StoreMetrics metrics)
    {
        try
        {
            // Requires a public constructor taking exactly a SessionContext.
            Constructor<T> ctor = serviceClass.getConstructor(SessionContext.class);
            T service = ctor.newInstance(ctx);
            service.setDataSource(dataSource);
            service.setEntityManager(em);
            service.setEventProvider(eventProvider);
            service.setUserId(userId);
            service.setMetrics(metrics);
            return service;
        }catch(Throwable t)
        {
            Logger.getLogger(AbstractDBService.class.getName()).log(Level.SEVERE, "Failed to create service", t);
            // Any failure, including a missing constructor, is logged at SEVERE and turned into
            // null, so callers must check the result.
            return null;
        }
    }
    
    /**
     * Inner class, so its checks use the enclosing service's current user and groups.
     */
    private class AccessControlled
    {
        long entityID;
        Permissions permissions;
        String groupUUID;
        String ownerID;
        
        public AccessControlled(long entityID, int permissions, String groupUUID, String ownerID)
        {
            this.entityID = entityID;
            this.permissions = new Permissions(permissions);
            this.groupUUID = groupUUID;
            this.ownerID = ownerID;
        }
        
        public long getEntityID()
        {
            return entityID;
        }
        
        public boolean isReadAccess()
        {
            // Read is granted by the all-read bit, by group read when the entity has no group or
            // the user belongs to it, or by owner read when the user id equals the owner key
            // exactly.
            return permissions.isAllRead() || 
                            (permissions.isGroupRead() && (groupUUID==null || AbstractDBService.this.isUserInGroup(groupUUID))) ||
                            (permissions.isOwnerRead()&& AbstractDBService.this.getUserId().equals(ownerID));
        }
        
        public boolean isWriteAccess()
        {
            // Same structure as read access, using the write bits.
            return permissions.isAllWrite() || 
                            (permissions.isGroupWrite() && (groupUUID==null || AbstractDBService.this.isUserInGroup(groupUUID))) || 
                            (permissions.isOwnerWrite() && AbstractDBService.this.getUserId().equals(ownerID));
        }
    }
}
