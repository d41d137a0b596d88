/*
 * Converts ServicePerfTimer snapshots into Open MBean CompositeData so generic JMX tools can show
 * them without custom classes. Each getter takes a map copy and builds a CompositeType whose item
 * names are that map's keys, all typed LONG. It then fills a CompositeDataSupport with the values
 * in the same order. Because services can appear between calls, the type is rebuilt on every read.
 */
package se.pelrabex.mbeanperf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class Services implements ServicesMBean {

    private final ServicePerfTimer spt;

    public Services(ServicePerfTimer spt) {
        this.spt = spt;
    }

    @Override
    public void clear() {
        spt.clear();
    }

    @Override
    public CompositeData getInvocations() {
        Map<String, Long> data = spt.getInvocations();
        List<String> nameList = new ArrayList<String>();
        List<String> descriptionList = new ArrayList<String>();
        List<Long> dataList = new ArrayList<Long>();
        try {
            // One pass fills all three lists, so names, descriptions and values share the same
            // index.
            for (String serviceName : data.keySet()) {
                nameList.add(serviceName);
                descriptionList.add(serviceName + " description");
                dataList.add(data.get(serviceName));
            }
            OpenType[] typeList = new OpenType[nameList.size()];
            Arrays.fill(typeList, SimpleType.LONG);
            // getInvocations always has at least the "_total" item, so the item list is never
            // empty here.
            CompositeType compType = new CompositeType("compData", "compData", nameList.toArray(new String[nameList.size()]), descriptionList.toArray(new String[descriptionList.size()]), typeList);
            return new CompositeDataSupport(compType, nameList.toArray(new String[nameList.size()]), dataList.toArray(new Long[dataList.size()]));
        } catch(Exception ex) {
            // OpenDataException is checked, so it is wrapped to fit the interface signature.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public CompositeData getExceptions() {
        Map<String, Long> data = spt.getExceptions();
        // CompositeType rejects an empty item list, so no failures yields null instead.
        if (data.isEmpty()) {
            return null;
        }
        List<String> nameList = new ArrayList<String>();
        List<String> descriptionList = new ArrayList<String>();
        List<Long> dataList = new ArrayList<Long>();
        try {
            for (String serviceName : data.keySet()) {
                nameList.add(serviceName);
                descriptionList.add(serviceName + " description");
                dataList.add(data.get(serviceName));
            }
            OpenType[] typeList = new OpenType[nameList.size()];
            Arrays.fill(typeList, SimpleType.LONG);
            CompositeType compType = new CompositeType("compData", "compData", nameList.toArray(new String[nameList.size()]), descriptionList.toArray(new String[descriptionList.size()]), typeList);
            return new CompositeDataSupport(compType, nameList.toArray(new String[nameList.size()]), dataList.toArray(new Long[dataList.size()]));
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }

    }
    
}
