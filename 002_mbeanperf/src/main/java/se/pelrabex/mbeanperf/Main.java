/*
 * Registers the MBean through the timer, records one call, then sleeps forever so the process
 * stays alive.
 */
package se.pelrabex.mbeanperf;

public class Main {
    
    public static void main(String[] args) throws Exception {

        ServicePerfTimer spt = new ServicePerfTimer();

        spt.registerCall("banana", 0);

        System.out.println("Waiting...");
        Thread.sleep(Long.MAX_VALUE);
        
    }
    
}
