/*
 * Records call timings in memory, one method per thread at a time. startSql or startMethod
 * registers a MethodMetrics for the current thread and opens its parent operation, startOp and
 * endOp time nested operations by a global call id, and endMethod closes the parent. Aggregates
 * are keyed by method name plus a hash of the normalized SQL, and each holds OpMetrics whose
 * null-keyed entry times the whole method. toJSON sums the parent timings and lists methods and
 * operations by descending total time, in milliseconds.
 */
package se.pelrabex.ejb.store.monitor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class StoreMetricsEnabled implements StoreMetrics {

   private static final Logger LOG = Logger.getLogger(StoreMetricsEnabled.class.getName());

   private Instant startTime;
   /**
    * Aggregates by method id; entries stay until clear.
    */
   private Map<String, MethodMetrics> metrics = new HashMap<>();
   /**
    * Thread id to the method that thread is timing, at most one per thread.
    */
   private Map<Long, MethodMetrics> methodsInProgress = new HashMap<>();
   /**
    * Thread id to the call id of that method's parent operation, which endMethod needs to stop it.
    */
   private Map<Long, Long> threadMethodOps = new HashMap<>();
   /**
    * Call id to its operation, so endOp can find it from the id alone.
    */
   private Map<Long, OpMetrics> opsInProgress = new HashMap<>();

   public StoreMetricsEnabled() {
      startTime = Instant.now();
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public Instant getStartTime() {
      return startTime;
   }

   @Override
   public void clear() {
      // Emptying the in-progress maps means endMethod or endOp for calls started before clearing
      // find nothing and record nothing.
      synchronized(this) {
         metrics.clear();
         methodsInProgress.clear();
         threadMethodOps.clear();
         opsInProgress.clear();
         startTime = Instant.now();
      }
   }

   @Override
   public synchronized void startMethod(String method) {
      // The lock is reentrant, so this can delegate; a null SQL makes the plain method name the
      // id.
      startSql(method, null);
   }

   @Override
   public synchronized void startSql(String method, String sql) {
      long thread = Thread.currentThread().getId();
      // A second start on the same thread is refused and logged, and the first method stays in
      // progress.
      if (methodsInProgress.containsKey(thread)) {
         LOG.log(Level.SEVERE, "Cannot start metrics for " + method + ". Metrics are already running for " + methodsInProgress.get(thread).method + "!");
         return; // Do not allow stacked methods
      }
      String uniqueSql = sql == null ? null : fixSql(sql);
      // Example: method find with SQL ending IN (1,2) and with IN (7) both normalize to IN
      // <id-list>, share one hash and so one id, find-<hash>.
      String methodId = sql == null ? method : method+ "-" + uniqueSql.hashCode();

      MethodMetrics mm = metrics.computeIfAbsent(methodId, key -> new MethodMetrics(methodId, uniqueSql));
      methodsInProgress.put(thread, mm);

      // startOp sees the method just stored and, with a null operation, creates or reuses the
      // parent op that invocations and totalTime read.
      threadMethodOps.put(thread, startOp(null));  // Start the parent method op
   }

   /**
    * Each parenthesized group without an inner closing parenthesis becomes <id-list>, e.g. IN
    * (1,2,3) turns into IN <id-list> and COUNT(*) into COUNT<id-list>.
    */
   private String fixSql(String sql) { // Parameters should not be part of metrics
      return sql.replaceAll("\\([^\\)]*\\)", "<id-list>");
   }

   @Override
   public synchronized void endMethod() {
      long thread = Thread.currentThread().getId();
      MethodMetrics mm = methodsInProgress.remove(thread);
      // Only a thread with a method in progress stops its parent op; a repeated endMethod does
      // nothing.
      if (mm != null) {
         endOp(threadMethodOps.remove(thread));
      }
   }

   @Override
   public long startOp(String operation) {
      MethodMetrics mm;
      synchronized(this) {
         mm = methodsInProgress.get(Thread.currentThread().getId());
      }
      if (mm == null) {
         // Call ids start at 1, so -1 is never issued and endOp(-1) is ignored.
         return -1; // No method started
      }
      if (operation != null) {
         // Add the calling method to the operation to get a better insight into misbehaving SQLs
         StackTraceElement[] stack = Thread.currentThread().getStackTrace();
         StackTraceElement st = null;
         String callingMethod = "unknown method";

         // Index 0 is normally getStackTrace and 1 is startOp, so 2 is the caller.
         if (stack != null && stack.length >= 3) {
            st = stack[2];
            callingMethod = st.getClassName() + "#" + st.getMethodName();
         }
         operation = operation + " at " + callingMethod;
      }
      // Names include the caller, so the same operation reached from two callers is counted as two
      // operations.
      OpMetrics op = mm.op(operation);
      long callId = op.start();
      synchronized(this) { opsInProgress.put(callId, op); }
      return callId;
   }

   @Override
   public synchronized void endOp(long operation) {
      OpMetrics op = opsInProgress.remove(operation);
      if (op != null) {
         op.stop(operation);
      }
   }
   private static final DateTimeFormatter DF = DateTimeFormatter.ISO_DATE_TIME;

   @Override
   public JsonObject toJSON() {
      long invocations = metrics.values().stream().
                                 mapToLong(MethodMetrics::invocations).sum();
      long totalTime = metrics.values().stream().
                               mapToLong(MethodMetrics::totalTime).sum();
      // Integer division in milliseconds: 7 invocations totaling 100 ms average 14.
      long avgTime = invocations == 0 ? 0 : totalTime / invocations;

      JsonObjectBuilder json = Json.createObjectBuilder().
                                    add("startTime", DF.format(LocalDateTime.ofInstant(startTime, ZoneId.systemDefault()))).
                                    add("invocations", invocations).
                                    add("totalTime", totalTime).
                                    add("averageTime", avgTime);

      JsonArrayBuilder metricsList = Json.createArrayBuilder();
      // Methods are ordered by their parent-op total time, largest first.
      List<MethodMetrics> sortedMetrics = metrics.values().stream().sorted(Comparator.comparingLong((MethodMetrics a) -> a.totalTime()).reversed()).collect(Collectors.toList());
      for (MethodMetrics m : sortedMetrics) {
         metricsList.add(m.toJSON());
      }
      json.add("methodMetrics",metricsList);

      return json.build();
   }

   /**
    * One aggregate per method id; ops maps operation names to timings, with the null key kept for
    * the method itself.
    */
   private static class MethodMetrics {

      private final String method;
      private final String sql;
      private final Map<String, OpMetrics> ops = new HashMap<>();

      MethodMetrics(String method, String sql) {
         this.method = method;
         this.sql = sql;
      }

      public OpMetrics op(String operation) {
         synchronized(ops) {
            return ops.computeIfAbsent(operation, key -> new OpMetrics(operation));
         }
      }

      public long invocations() {
         // Figures come only from the parent op, so a method started but never ended counts zero
         // invocations.
         OpMetrics om = ops.get(null);
         return om == null ? 0 : om.invocations;
      }

      public long totalTime() {
         OpMetrics om = ops.get(null);
         return om == null ? 0 : om.totalTime;
      }

      public JsonObject toJSON() {
         long invocations = invocations();
         long totalTime = totalTime();
         long avgTime = invocations == 0 ? 0 : totalTime / invocations;
         JsonObjectBuilder json = Json.createObjectBuilder().
                                       add("methodName", method).
                                       add("invocations", invocations).
                                       add("totalTime", totalTime).
                                       add("averageTime", avgTime).
                                       add("sql", sql == null ? "" : sql);

         JsonArrayBuilder opsList = Json.createArrayBuilder();
         // The null-keyed parent op is left out because its figures are already the method's own
         // totals.
         List<OpMetrics> sortedMetrics = ops.entrySet().stream().
                                             filter(e -> e.getKey() != null).
                                             map(Map.Entry::getValue).
                                             sorted(Comparator.comparingLong((OpMetrics a) -> a.totalTime).reversed()).
                                             collect(Collectors.toList());
         for(OpMetrics o:sortedMetrics) {
            opsList.add(o.toJSON());
         }
         json.add("operations", opsList);

         return json.build();
      }
   }

   private static class OpMetrics {
      /**
       * Shared by all OpMetrics under the class lock, so call ids are unique across every
       * operation and method.
       */
      private static long nextCallId = 1L;  // to start from 1

      private final String operation;
      private long invocations = 0;
      private long totalTime;
      private Map<Long,Long> inProgress = new HashMap<>();

      public OpMetrics(String operation) {
         this.operation = operation;
      }

      public long start() {
         synchronized(OpMetrics.class) {
            long callId = nextCallId++;
            // Start time in wall-clock milliseconds keyed by call id, so overlapping calls of one
            // operation are timed separately.
            synchronized(this) { inProgress.put(callId, System.currentTimeMillis()); }
            return callId;
         }
      }

      public void stop(long callId) {
         synchronized(this) {
            Long startTime = inProgress.remove(callId);
            // Unknown or already stopped ids are ignored, so each call is counted once and only
            // when it ends.
            if (startTime != null) {
               invocations++;
               totalTime += System.currentTimeMillis() - startTime;
            }
         }
      }

      public JsonObject toJSON() {
         return Json.createObjectBuilder().
                 add("opName", operation).
                 add("invocations", invocations).
                 add("totalTime", totalTime).
                 add("averageTime", invocations == 0 ? 0 : totalTime / invocations).
                 build();
      }
   }
}
