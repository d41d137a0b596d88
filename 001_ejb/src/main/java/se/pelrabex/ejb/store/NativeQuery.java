/*
 * Builds and runs native SQL through a JPA EntityManager from a text whose ? marks are filled by
 * position. Numbers are written into the SQL text, strings become numbered bound parameters, and
 * one collection can stand at one or more marks as an IN list. At run time the marks are replaced,
 * and the list is cut into batches. The query is then built and run once per batch with the same
 * bound strings, and the results of all batches are joined. Parameters and the list must be set
 * before getResultSet or executeUpdate is called; the two subclasses decide how list values are
 * written.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public abstract class NativeQuery<ListType> {

    private final EntityManager em;
    private final String sql;
    /**
     * Holds the text for each ? mark in order, 0-based; entries never set stay null.
     */
    private final String[] params;
    private Collection<ListType> values;
    /**
     * Holds the 0-based indices of marks that take the list; setting a plain value at the same
     * index removes it here.
     */
    private Set<Integer> listIndices = new HashSet<>();
    /**
     * Keyed by 1-based position, matching the ?n text written into params.
     */
    private final Map<Integer, String> boundParams = new HashMap<>();
    /**
     * Sets the most list values per generated query; a value of zero or below makes removeBatch
     * return nothing, so a list query then runs no statement.
     */
    private int batchSize = 1000;

    private NativeQuery(final EntityManager em, String sql) {
        this.em = em;
        this.params = new String[countParams(sql)];
        this.sql = sql;
        this.values = values;
    }

    /**
     * Turns one batch of list values into a parenthesised IN list text.
     */
    abstract String toInList(Collection<ListType> values);

    public NativeQuery<ListType> setBatchSize(int batchSize) {
        if (batchSize > 1000) throw new IllegalArgumentException(
                "Batch size > 1000 could fail in DBMS");
        this.batchSize = batchSize;
        return this;
    }

    /**
     * The index is 1-based and the value goes straight into the SQL, so 42 at index 1 makes the
     * first mark read 42; null leaves the entry null.
     */
    public NativeQuery<ListType> setParam(int index, Number value) {
        if (index > params.length) throw new IllegalArgumentException(
                "Index " + index + " is not within bounds for param count " + params.length);
        index--;
        params[index] = value == null ? null : "" + value;
        listIndices.remove(index);
        return this;
    }

    public NativeQuery<ListType> setParam(int index, String value) {
        if (index > params.length) throw new IllegalArgumentException(
                "Index " + index + " is not within bounds for param count " + params.length);
        index--;
        // The value is bound to the query, not written into the SQL text
        params[index] = "?" + (index + 1);
        boundParams.put(index + 1, value);
        listIndices.remove(index);
        return this;
    }

    /**
     * The same collection object may be set at several indices, which all receive the same batch;
     * a different collection is refused.
     */
    public NativeQuery<ListType> setListParam(int index, Collection<ListType> values) {
        if (index > params.length) throw new IllegalArgumentException(
                "Index " + index + " is not within bounds for param count " + params.length);
        if (this.values != null && this.values != values) throw new IllegalArgumentException(
                "Only one list parameter is supported.");
        index--;
        this.values = values;
        listIndices.add(index);
        return this;
    }

    /**
     * For a list split into three batches, the result lists of the three queries are appended in
     * batch order.
     */
    public JPQLResultSet getResultSet() {
        List allResults = new ArrayList<>();
        execute(query -> allResults.addAll(query.getResultList()));
        return new JPQLResultSet(allResults);
    }

    public void executeUpdate() {
        execute(query -> query.executeUpdate());
    }

    /**
     * The SQL is rebuilt from the current state on each call, so parameters set between runs take
     * effect.
     */
    private void execute(final Consumer<Query> queryHandler) {
        if (!listIndices.isEmpty() && values == null) throw new IllegalStateException(
                "List parameter has not been set.");
        final String preparedSql = prepareStatic();
        if (preparedSql.contains(":list")) {
            // The list values are split into batches, each run as its own query
            Collection<ListType> fullList = new ArrayList<>(values);
            Collection<ListType> subset;
            // With 2500 values and batch size 1000, queries run with 1000, 1000 and 500 values; an
            // empty list runs no query, so the result is empty.
            while ((subset = removeBatch(fullList)).size() > 0) {
                // Every :list marker in the text is replaced by the same batch.
                final String batchSql = preparedSql.replace(":list", toInList(subset));
                final Query query = em.createNativeQuery(batchSql);
                boundParams.forEach(query::setParameter);
                queryHandler.accept(query);
            }
        } else {
            final Query query = em.createNativeQuery(preparedSql);
            boundParams.forEach(query::setParameter);
            queryHandler.accept(query);
        }
    }

    /**
     * Splits the SQL at each ? and, while marks remain, appends the value for that mark after each
     * text part. For "a = ? and b in ?" with the number 5 at 1 and a list at 2, this gives "a = 5
     * and b in :list". An unset mark is written as the text null by StringBuilder.
     */
    private String prepareStatic() {
        final String[] parts = sql.split("\\?");
        StringBuilder builder = new StringBuilder();
        int paramIndex = 0;
        if (sql.startsWith("?")) {
            builder.append(getStaticParamValue(0));
            paramIndex++;
        }
        for (int i = 0; i < parts.length; i++) {
            builder.append(parts[i]);
            if (paramIndex < params.length) {
                builder.append(getStaticParamValue(i));
            }
            paramIndex++;
        }
        return builder.toString();
    }

    private String getStaticParamValue(int index) {
        if (listIndices.contains(index)) return ":list";
        return params[index];
    }

    private int countParams(final String sql) {
        Pattern pattern = Pattern.compile("\\?");
        Matcher matcher = pattern.matcher(sql);

        int count = 0;
        while (matcher.find()) count++;

        return count;
    }

    /**
     * Takes up to batchSize values in the collection's iteration order and removes them from it,
     * so repeated calls walk through it until an empty list comes back.
     */
    private List<ListType> removeBatch(final Collection<ListType> collection) {
        final List<ListType> result = new ArrayList<>();
        int count = 0;
        final Iterator<ListType> it = collection.iterator();
        while (count++ < batchSize && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }

    public static class Strings extends NativeQuery<String> {
        public Strings(final EntityManager em, String sql) {
            super(em, sql);
        }

        @Override
        String toInList(Collection<String> values) {
            // An empty IN list is invalid SQL, so a value that matches nothing is used
            if (values.isEmpty()) {
                return "('" + UUID.randomUUID().toString() + "')";
            } else {
                // Duplicates are dropped within a batch only, and the set's order is used, so b,
                // a, b gives ('a','b') in either order.
                values = new HashSet<>(values);
                StringBuilder sb = new StringBuilder();
                final Iterator<String> it = values.iterator();
                sb.append("('").append(escape(it.next())).append("'");
                while (it.hasNext()) {
                    sb.append(",'").append(escape(it.next())).append("'");
                }
                sb.append(")");
                return sb.toString();
            }
        }

        private static String escape(final String value) {
            // Doubles each single quote, so it's is written as 'it''s'.
            return value == null ? null : value.replace("'", "''");
        }
    }


    public static class Longs extends NativeQuery<Long> {
        public Longs(final EntityManager em, String sql) {
            super(em, sql);
        }

        @Override
        String toInList(Collection<Long> values) {
            // An empty IN list is invalid SQL, so a value that matches nothing is used
            if (values.isEmpty()) {
                return "(" + Long.MIN_VALUE + ")";
            } else {
                // Duplicates are dropped per batch, so 3, 3, 5 becomes (3,5) or (5,3), as the set
                // orders it.
                values = new HashSet<>(values);
                StringBuilder sb = new StringBuilder();
                final Iterator<Long> it = values.iterator();
                sb.append("(").append(it.next());
                while (it.hasNext()) {
                    sb.append(",").append(it.next());
                }
                sb.append(")");
                return sb.toString();
            }
        }
    }
}
