/*
 * Dispatches service calls by name: it resolves a service class from the name, builds it
 * reflectively with the session context, injects the entity manager, data source, groups, client
 * call, metrics, user id, event provider and one type-specific collaborator bean, then invokes the
 * single declared method matching the arguments, bracketed by metrics start and end. The typed
 * call and callTx overloads instead build the service through AbstractDBService.createService and
 * apply a caller-supplied function. callTx and callAsync delegate to call. The bean also observes
 * WorkflowEvent after a successful commit and hands it, in a new transaction, to a mail handler
 * reached by reflection.
 */
package se.pelrabex.ejb.store;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.enterprise.event.NotificationOptions;
import javax.enterprise.event.Observes;
import javax.enterprise.event.TransactionPhase;
import javax.enterprise.inject.Alternative;
import javax.enterprise.util.TypeLiteral;
import javax.inject.Inject;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.store.event.DBEvent;
import se.pelrabex.ejb.store.event.EventProvider;
import se.pelrabex.ejb.store.event.WorkflowEvent;
import se.pelrabex.ejb.store.monitor.StoreMetrics;
import se.pelrabex.ejb.store.monitor.StoreMetricsDisabled;

/**
 * Every business method admits only callers in the USER or ADMIN role.
 */
@Stateless
@DeclareRoles({"USER","ADMIN"})
@RolesAllowed({"USER","ADMIN"})
public class MTStorageBean implements MTStorageLocal {
    
    // Checked for null in call and handleEvent, so the bean can also run with no container
    // context.
    @Resource
    private SessionContext ctx;
    
    @Inject
    private Event<WorkflowEvent> wfEvent;
    
    // When injection leaves this null, call replaces it with a StoreMetricsDisabled instance
    // before the first use.
    @Inject
    private StoreMetrics metrics;
    
    @EJB
    MTRepositoryLocal repositoryBean;

    @EJB
    MTNotificationLocal notificationBean;

    @EJB
    CopyRepositoryBean copyBean;
    
    @EJB
    MTMailLocal mailBean;
    
    @PersistenceContext(unitName="modeling-tool-PU")
    private EntityManager em;

    @Resource(mappedName="jdbc/mt-server")
    private DataSource dataSource;

    // These setters let the entity manager, data source and user id be supplied without container
    // injection.
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    // Overwritten from the caller principal on each reflective call when a context exists;
    // handleEvent falls back to it only when the context is null.
    private String userId;
    
    // Holds the client call of the most recent reflective call and is passed on to the service it
    // builds.
    private ClientCall clientCall;
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public <T extends AbstractDBService,U> U call(Class<T> service,Function<T,U> consumer) {
        return consumer.apply(createService(service));
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public <T extends AbstractDBService,U> U callTx(Class<T> service,Function<T,U> consumer) {
        return consumer.apply(createService(service));
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Object call(Set<String> groups,ClientCall cc,String serviceName,String methodName,Object[] args) throws Exception {
        this.clientCall = cc;
        String methodNameWithSignature = String.format("%s.%s()",serviceName,methodName);
        try {
            Class serviceClass = findServiceClass(serviceName);
            // Each service class needs a public constructor taking a SessionContext, which may be
            // null here.
            Constructor ctor = serviceClass.getConstructor(SessionContext.class);
            Object service = ctor.newInstance(ctx);
            
            // getMethod finds only public methods, inherited ones included, so a service lacking
            // any of these setters fails with NoSuchMethodException.
            Method setEMMethod = serviceClass.getMethod("setEntityManager",EntityManager.class);
            setEMMethod.invoke(service, em);
            
            Method setDSMethod = serviceClass.getMethod("setDataSource",DataSource.class);
            setDSMethod.invoke(service, dataSource);
            
            Method setGroupsMethod = serviceClass.getMethod("setGroups",Set.class);
            setGroupsMethod.invoke(service, groups);
            
            Method setCCMethod = serviceClass.getMethod("setClientCall",ClientCall.class);
            setCCMethod.invoke(service,clientCall);
            
            if (metrics == null) {
                metrics = new StoreMetricsDisabled();
            }
            
            Method setMetricsMethod = serviceClass.getMethod("setMetrics",StoreMetrics.class);
            setMetricsMethod.invoke(service,metrics);
            
            // The user id must be refreshed before setUserId below, otherwise the service would
            // receive a stale value.
            if (ctx!=null) {
                userId = ctx.getCallerPrincipal().getName();
            }
            
            // Branches are tested in order and at most one collaborator is set; a service matching
            // none of these types gets no extra bean.
            if (service instanceof DBTemplateService) {
                ((DBTemplateService)service).setRepositoryBean(repositoryBean);
            } else if (service instanceof DBNotificationService) {
                ((DBNotificationService)service).setNotificationBean(notificationBean);
            } else if (service instanceof DBStoreService) {
                ((DBStoreService)service).setMailBean(mailBean);    
            } else if (service instanceof DBRepositoryService) {
                ((DBRepositoryService) service).setCopyBean(copyBean);    
            }
            
            Method setUserIdMethod = serviceClass.getMethod("setUserId", String.class);
            setUserIdMethod.invoke(service, userId);
            
            Method setEventProviderMethod = serviceClass.getMethod("setEventProvider",EventProvider.class);
            // Each call gets a fresh provider wrapping the injected workflow event.
            setEventProviderMethod.invoke(service,new EventProv(wfEvent));
            
            Method method = findServiceMethod(serviceClass, methodName, args);
            // For example "se.pelrabex.ejb.store.DBStoreService#runSQL", which is the one id given
            // SQL-level metrics.
            String methodId = serviceClass.getName()+"#"+method.getName();
            
            if ("se.pelrabex.ejb.store.DBStoreService#runSQL".equals(methodId)) {
                // For runSQL the first argument is taken as the SQL text.
                metrics.startSql(methodId,(String)args[0]);
            } else {
                metrics.startMethod(methodId);
            }
            
            // The finally block pairs endMethod with the start call even when the service method
            // throws.
            try {
                Object result = method.invoke(service,args);
                return result;
            } finally {
                metrics.endMethod();
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | ClassNotFoundException | NoSuchMethodException ex) {
            throw new UnsupportedOperationException(ex);
        } catch (InvocationTargetException ex) {
            // Checked and unchecked exceptions are rethrown as is; an Error or other Throwable is
            // wrapped in RuntimeException.
            if (ex.getTargetException()==null) throw ex;
            Throwable t = ex.getTargetException();
            if (t instanceof Exception) {
                throw (Exception)t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Object callTx(Set<String> groups,ClientCall cc,String serviceName,String methodName,Object[] args) throws Exception {
        // Both entry points run the same reflective dispatch.
        return this.call(groups,cc,serviceName,methodName,args);
    }
    
    @Asynchronous
    @Override
    public void callAsync(Set<String> groups,ClientCall cc,String serviceName,String methodName,Object[] args) throws Exception {
        // Runs on a container thread; callTx's return value is discarded.
        this.callTx(groups, cc, serviceName, methodName, args);
    }
    
    private Class findServiceClass(String serviceName) throws ClassNotFoundException {
        if (serviceName.endsWith("ApiService")) {
            // External service classes: "XyzApiService" => "se.pelrabex.ejb.rest.XyzApiDbService"
            int idx = serviceName.indexOf("ApiService");
            String className = "se.pelrabex.ejb.rest."+serviceName.substring(0,idx)+"ApiDbService";
            return Class.forName(className);
        } else {
            // For example "StoreService" resolves to "se.pelrabex.ejb.store.DBStoreService".
            String className = "se.pelrabex.ejb.store.DB"+serviceName;
            return Class.forName(className);
        }
    }
    
    private <T extends AbstractDBService> T createService(Class<T> serviceClass) {
        // Unlike the reflective path, this reads the caller name from ctx directly, so it needs a
        // container context.
        return AbstractDBService.createService(serviceClass,ctx,em,dataSource,ctx.getCallerPrincipal().getName(),new EventProv(wfEvent),metrics);
    }
    
    private Method findServiceMethod(Class serviceClass, String methodName, Object[] args) {
        Method result = null;
        
        // Special method, go directly to it
        if (methodName.equals("hasServiceMethod")) {
            try {
                return serviceClass.getMethod("hasServiceMethod", String.class);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "No hasServiceMethod in service implementation "+serviceClass.getSimpleName(), ex);
            }
        }
        
        // Exactly one declared method with this name may match the arguments
        for (Method m : serviceClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                // Check that all arguments are assignable for this method
                boolean argumentsMatched = args == null ? m.getParameterCount() == 0 : args.length == m.getParameterCount();
                if (argumentsMatched && args != null) {
                    for (int i = 0; i < args.length; i++) {
                        if (!isArgAssignable(m.getParameterTypes()[i],args[i])) {
                            argumentsMatched = false;
                            break;
                        }
                    }
                }

                if (argumentsMatched) {
                    if (result != null) {
                        // For example, overloads foo(Integer) and foo(Object) both accept a single
                        // Integer argument and trigger this error.
                        throw new RuntimeException("Service interface " + serviceClass.getName() + " can only have one method called " + methodName);
                    }
                    result = m;
                }
            }
        }
        if (result == null) {
            throw new RuntimeException("Service interface " + serviceClass.getName() + " has no method called " + methodName);
        }
        return result;
    }
    
    private boolean isArgAssignable(Class<?> clazz, Object arg) {
        // A null argument fits any reference parameter but no primitive one.
        if (arg==null) return !clazz.isPrimitive();
        // Boxing both sides lets an int parameter accept an Integer argument, but there is no
        // widening: a long parameter with an Integer argument gives
        // Long.isAssignableFrom(Integer), which is false.
        return toWrapper(clazz).isAssignableFrom(toWrapper(arg.getClass()));
    }
    
    // Maps each primitive type, void included, to its boxed class for the assignability check.
    private final Map<Class<?>, Class<?>> wrapperTypes = Map.of(
        int.class,      Integer.class,
        long.class,     Long.class,
        boolean.class,  Boolean.class,
        byte.class,     Byte.class,
        char.class,     Character.class,
        float.class,    Float.class,
        double.class,   Double.class,
        short.class,    Short.class,
        void.class,     Void.class
    );
    
    private Class<?> toWrapper(Class<?> clazz) {
        if (!clazz.isPrimitive()) return clazz;
        // Non-primitive classes are returned unchanged.
        return wrapperTypes.get(clazz) == null ? clazz : wrapperTypes.get(clazz);
    }

    // Portable events
    private static class EventProv implements EventProvider {
        private final Event<WorkflowEvent> workflow;
        
        public EventProv(Event<WorkflowEvent> wf) {
            this.workflow = wf;
        }

        @Override
        public <T extends DBEvent> Event<T> getEvent(Class<T> c) {
            // Only WorkflowEvent and its subtypes are served; any other payload class is rejected.
            if (WorkflowEvent.class.isAssignableFrom(c)) {
                // With no injected event, services get a no-op event, so firing is silently
                // dropped.
                if (workflow==null) return (Event<T>)new LocalEvent<T>();
                return (Event<T>)(Event)workflow;
            } else {
                throw new IllegalArgumentException("Not a recognized event payload class "+(c==null?"":c.getName()));
            }
        }
        
        @Alternative
        private static class LocalEvent<T extends DBEvent> implements Event<T> {

            @Override
            public void fire(T t) {
            }

            @Override
            public <U extends T> CompletionStage<U> fireAsync(U u) {
                return null;
            }

            @Override
            public <U extends T> CompletionStage<U> fireAsync(U u, NotificationOptions nos) {
                return null;
            }

            @Override
            public Event<T> select(Annotation... antns) {
                return this;
            }

            @Override
            public <U extends T> Event<U> select(Class<U> type, Annotation... antns) {
                return new LocalEvent<>();
            }

            @Override
            public <U extends T> Event<U> select(TypeLiteral<U> tl, Annotation... antns) {
                return new LocalEvent<>();
            }
            
        }
        
    }
    
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void handleEvent(@Observes(during = TransactionPhase.AFTER_SUCCESS) WorkflowEvent event) {
        try {
            InitialContext ictx = new InitialContext();
            // A missing mail session lands in the NamingException branch, which only logs a
            // warning and sends no mail.
            Object mailService = ictx.lookup("mail/workflow");
            // The initiator is the current caller, or the stored user id when there is no context.
            String userName = ctx==null ? userId : ctx.getCallerPrincipal().getName();
            UserEntity userEntity = em.find(UserEntity.class, userName);
            // Builds the display name as first name, a space, then last name.
            String eventInitiatorFullName = userEntity.getFirstName() + " " + userEntity.getLastName();
            Method m = Class.forName("se.pelrabex.ejb.store.event.MailEventHandler")
                .getMethod("handleMails", WorkflowEvent.class, Object.class, EntityManager.class, ClientCall.class, String.class);
            // handleMails is invoked as a static method, hence the null target, and receives the
            // event's own client call.
            m.invoke(null, event, mailService, em, event.clientCall, eventInitiatorFullName);
        } catch(NamingException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,"Could not find the JavaMail mail session, assuming customer does not want mail notifications");
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            // Reflection failures, including exceptions thrown inside handleMails, are logged and
            // not rethrown.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,"Could not dispatch event to MailEventHandler",ex);
        }
    }
}
