/*
 * Chooses the implementation once, when the class loads: a JNDI entry storeMetrics equal to
 * Boolean true selects the recording one, while false, null or a NamingException such as a missing
 * entry selects the no-op one, which CDI then injects.
 */
package se.pelrabex.ejb.store.monitor;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.naming.InitialContext;
import javax.naming.NamingException;

@ApplicationScoped
public class StoreMetricsProducer {
   private static StoreMetrics metrics;

   static {
      try {
         Boolean enabled = (Boolean)new InitialContext().lookup("storeMetrics");
         metrics = Boolean.TRUE.equals(enabled) ? new StoreMetricsEnabled() : new StoreMetricsDisabled();
      }
      catch (NamingException ex) {
         metrics = new StoreMetricsDisabled();
      }
   }

   @Produces
   public StoreMetrics getMetrics() {
      return metrics;
   }
}
