package se.pelrabex.mbeanperf;

import javax.management.openmbean.CompositeData;

/**
 * Standard MBean interface matched to Services by name; exposes two read-only attributes and
 * clear.
 */
public interface ServicesMBean {

    CompositeData getInvocations();

    CompositeData getExceptions();

    void clear();
    
}
