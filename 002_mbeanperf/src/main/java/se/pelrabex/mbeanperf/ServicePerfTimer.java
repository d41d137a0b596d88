/*
 * Collects per-service call timings and failure counts in memory and exposes them over JMX through
 * a Services MBean that the constructor registers on the platform MBean server. registerCall folds
 * each timing into a ServiceTime keyed by service name, failedCall increments a per-service
 * counter, and the getters hand out HashMap copies. Every read and write of both maps happens
 * under the one shared lock, so the get-then-put steps can't interleave even though the maps are
 * concurrent.
 */
package se.pelrabex.mbeanperf;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ServicePerfTimer {

    static final String KEY_COUNT = "count";
    static final String KEY_TOTAL = "total";
    static final String KEY_MAX = "max";
    static final String KEY_MIN = "min";
    static final String KEY_AVG = "avg";
    
    private final Map<String, ServiceTime> times = new ConcurrentHashMap<String, ServiceTime>();
    private final Map<String, Long> exceptions = new ConcurrentHashMap<String, Long>();
    private final Object lock = new Object();
    
    public ServicePerfTimer() {
        // Each new instance replaces the registered MBean, so only the most recently constructed
        // timer is reachable over JMX.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName("se.pelrabex.mbeanperf:type=Services");
            // replace any MBean left registered under the same name
            if (mbs.isRegistered(name)) {
                mbs.unregisterMBean(name);
            }
            Services mbean = new Services(this);
            mbs.registerMBean(mbean, name);            
        } 
        catch(Exception ex) {
            // A registration failure is only logged, and the timer keeps recording without JMX
            // access.
            Logger.getLogger(ServicePerfTimer.class.getName()).log(Level.SEVERE, "message", ex);
        }
    }
    
    public void registerCall(String service, long timeInMs) {
        synchronized(lock) {
            ServiceTime st = times.get(service);        
            // A service's first call creates its entry with count 1 and that time as total, min
            // and max.
            if (st == null) {
                st = new ServiceTime(timeInMs);
                times.put(service, st);
            } 
            else {
                st.update(timeInMs);
            }         
        }
    }

    public void failedCall(String service) {
        synchronized(lock) {
            // A missing key counts from zero, so the first failure stores 1.
            long value = exceptions.containsKey(service) ? exceptions.get(service) : 0;
            value++;
            exceptions.put(service, value);
        }
    }

    public Map<String, Long> getExceptions() {
        synchronized(lock) {
            return new HashMap<String, Long>(exceptions);            
        }
    }

    /**
     * Values are summed milliseconds, not call counts: calls of 10 ms and 30 ms to one service
     * give 40. A service literally named "_total" would be overwritten by the sum entry.
     */
    public Map<String, Long> getInvocations() {
        Map<String, Long> result = new HashMap<String, Long>();
        synchronized(lock) {        
            long total = 0;
            for (String name : times.keySet()) {
                long value = times.get(name).getTotal();
                total += value;
                result.put(name, value);
            }
            // sum of the totals of all services
            result.put("_total", total);
        }
        return result;
    }
    
    /**
     * Only timings are reset; failure counts stay.
     */
    public void clear() {
        synchronized(lock) {
            times.clear();        
        }
    }
    
    private static class ServiceTime {
        /**
         * Count starts at 1 because the constructor always records one call.
         */
        private long count = 1, total, max, min;

        public ServiceTime(long timeInMs) {
            total = timeInMs;
            max = timeInMs;
            min = timeInMs;
        }

        public void update(long timeInMs) {
            count++;
            total += timeInMs;
            max = Math.max(max, timeInMs);
            min = Math.min(min, timeInMs);
        }

        public long getTotal() {
            return total;
        }
        
    }
    
}
