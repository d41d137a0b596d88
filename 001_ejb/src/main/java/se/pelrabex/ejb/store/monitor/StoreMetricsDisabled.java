/*
 * A no-op implementation: every call does nothing, startOp returns -1 so endOp has nothing to
 * match, getStartTime reports the current instant, and toJSON returns null instead of an object.
 */
package se.pelrabex.ejb.store.monitor;

import java.time.Instant;

import javax.json.JsonObject;

public class StoreMetricsDisabled implements StoreMetrics {

   @Override
   public boolean isEnabled() {
      return false;
   }

   @Override
   public Instant getStartTime() {
      return Instant.now();
   }

   @Override
   public void clear() {
   }

   @Override
   public void startMethod(String method) {
   }

   @Override
   public void startSql(String method, String sql) {
   }

   @Override
   public void endMethod() {
   }

   @Override
   public long startOp(String op) {
      return -1;
   }

   @Override
   public void endOp(long op) {
   }

   @Override
   public JsonObject toJSON() {
      return null;
   }
}
