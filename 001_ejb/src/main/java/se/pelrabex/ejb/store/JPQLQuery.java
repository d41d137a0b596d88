/*
 * Runs a JPA query in batches when it has collection parameters. The constructor finds every
 * collection-typed parameter, and when they all hold the same list, execute feeds that list to the
 * query a batch at a time, gathering the results or running each update. Queries without such a
 * list run once, unchanged.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Parameter;
import javax.persistence.Query;

/**
 * Runs a query with its collection parameters split into batches, so that lists in IN-clauses
 * stay below the size the DBMS accepts.
 *
 */
public class JPQLQuery {

   private final Query query;
   private int batchSize = 500;
   private Collection fullList;
   private Map<Parameter,Object> collectionParams;

   public <T> JPQLQuery(Query query) {
      this.query = query;
      collectionParams = (Map) query.getParameters().stream().
            filter(p -> Collection.class.isAssignableFrom(p.getParameterType())).
            collect(Collectors.toMap(Function.identity(), p -> query.getParameterValue(p)));
      // Batching is enabled only when exactly one distinct list is bound, possibly to several
      // parameters; zero or several distinct lists leave fullList null.
      long uniqueListCount = collectionParams.values().stream().distinct().count();
      //If this fails, another approach is needed
      if (uniqueListCount == 1) {
         fullList = (Collection<?>)collectionParams.values().iterator().next();
      }
   }

   public JPQLQuery setBatchSize(int batchSize) {
      // Caps the batch at 1000 against the default of 500, and returns this so the call can be
      // chained.
      if (batchSize > 1000) {
         throw new IllegalArgumentException("Batch size > 1000 could fail in DBMS");
      }
      this.batchSize = batchSize;
      return this;
   }

   /**
    * Executes query and returns all results as a {@link JPQLResultSet}
    */
   public JPQLResultSet execute() {
      List allResults = new ArrayList<>();
      execute(query -> allResults.addAll(query.getResultList()));
      return new JPQLResultSet(allResults);
   }

   public void executeUpdate() {
      execute(Query::executeUpdate);
   }

   private void execute(Consumer<Query> queryHandler) {
      if (fullList == null) {
         //Just perform the normal query
         queryHandler.accept(query);
      } else {
         // Works on a copy so the bound list is not emptied. With 1200 ids and size 500 the query
         // runs three times, with 500, 500 and 200 ids, and every collection parameter gets the
         // same subset.
         Collection transient_ = new ArrayList(fullList);
         Collection subset;
         while ((subset = removeBatch(transient_)).size() > 0) {
            for (Parameter p : collectionParams.keySet()) {
               query.setParameter(p, subset);
            }
            queryHandler.accept(query);
         }
      }
   }

   private List removeBatch(Collection collection) {
      List result = new ArrayList<>();
      int count = 0;
      Iterator it = collection.iterator();
      while (count++ < batchSize && it.hasNext()) {
         result.add(it.next());
         it.remove();
      }
      return result;
   }
}
