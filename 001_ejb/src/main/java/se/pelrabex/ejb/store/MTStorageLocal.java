/*
 * Declares the local view of the storage bean: two typed entry points that apply a function to a
 * built service, three name-based entry points differing in transaction use and asynchrony, and
 * the workflow event observer.
 */
package se.pelrabex.ejb.store;

import java.util.Set;
import java.util.function.Function;

import javax.ejb.Local;

import se.pelrabex.ejb.store.event.WorkflowEvent;

@Local
public interface MTStorageLocal {
    <T extends AbstractDBService,U> U call(Class<T> service,Function<T,U> consumer);
    <T extends AbstractDBService,U> U callTx(Class<T> service,Function<T,U> consumer);
    Object call(Set<String> groups,ClientCall cc,String serviceName,String methodName,Object[] args) throws Exception;
    Object callTx(Set<String> groups,ClientCall cc,String serviceName,String methodName,Object[] args) throws Exception;
    void callAsync(Set<String> groups,ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception;
    void handleEvent(WorkflowEvent event);
}
