/*
 * Contract for timing store work per thread: start a method or SQL, time nested operations by the
 * returned id, end it, then export JSON.
 */
package se.pelrabex.ejb.store.monitor;

import java.time.Instant;

import javax.json.JsonObject;

public interface StoreMetrics {
   public boolean isEnabled();
   public Instant getStartTime();
   public void clear();
   public void startMethod(String method);
   public void startSql(String method, String sql);
   public void endMethod();
   public long startOp(String op);
   public void endOp(long op);
   public JsonObject toJSON();
}
