/*
 * Checks that ServicePerfTimer figures can be read and cleared through the platform MBean server
 * under one object name: summed call times per service with a "_total" entry, and failure counts
 * per service. Right after construction, the test reads the attributes with no registration call
 * of its own.
 */
package se.pelrabex.mbeanperf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

class ServicePerfTimerTest {

    @Test
    void timingsAreReadAndClearedOverJmx() throws Exception {
        ServicePerfTimer spt = new ServicePerfTimer();
        spt.registerCall("banana", 3);
        spt.registerCall("banana", 4);
        spt.registerCall("apple", 5);
        spt.failedCall("apple");

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("se.pelrabex.mbeanperf:type=Services");
        CompositeData invocations = (CompositeData) mbs.getAttribute(name, "Invocations");
        // Worked numbers: banana is 3 + 4 = 7, and _total is 7 + 5 = 12.
        assertEquals(7L, invocations.get("banana"));
        assertEquals(12L, invocations.get("_total"));
        CompositeData exceptions = (CompositeData) mbs.getAttribute(name, "Exceptions");
        assertEquals(1L, exceptions.get("apple"));

        // After clear, the per-service entries are gone and _total is 0.
        mbs.invoke(name, "clear", null, null);
        invocations = (CompositeData) mbs.getAttribute(name, "Invocations");
        assertFalse(invocations.containsKey("banana"));
        assertEquals(0L, invocations.get("_total"));
        // a new timer, before any call has failed
        new ServicePerfTimer();
        assertNull(mbs.getAttribute(name, "Exceptions"));
    }
}
