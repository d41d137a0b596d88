/*
 * Reads a Java source file line by line, picks out each string constant whose declaration starts
 * with "private static final String JPQL", and prints each one to standard output as an indented
 * XML named-query element. run gathers the entries into a map sorted by query name, parseJPQL
 * builds the name from the constant's name and joins the quoted pieces of its value, and
 * formatJPQL splits that text into one aligned row per clause keyword. prettyPrint then writes the
 * map out in sorted order.
 */
package se.pelrabex.ejb.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConvertJPQL {

    private static final String svc = "Vertex";

    public static void main(String[] args) throws Exception {
        // Reads the JPQL constants of the given service class and prints them as named queries.
        File file = new File("/home/user/projects/mt/trunk/server/MTServer-EJB/src/main/java/se/pelrabex/ejb/store/DBVertexService.java");
        new ConvertJPQL().run(file, "VertexService.");
    }

    private void run(File file, String namePrefix) throws Exception {

        BufferedReader r = new BufferedReader(new FileReader(file));
        // Query names are sorted ignoring case, so names that differ only in case count as one key
        // and the later constant replaces the earlier one.
        Map<String, List<String>> queries = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }

        });

        String line;

        while ((line = r.readLine()) != null) {
            // A matching line starts a constant; parseJPQL then reads the following lines from the
            // same reader, so this loop carries on after that constant's closing semicolon.
            if (line.trim().startsWith("private static final String JPQL")) {
                Map.Entry<String, List<String>> entry = parseJPQL(line, namePrefix, r);
                queries.put(entry.getKey(), entry.getValue());
            }
        }
        prettyPrint(queries);
    }

    private void prettyPrint(Map<String, List<String>> queries) {

        for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
            String name = entry.getKey();
            StringBuilder sb = new StringBuilder();
            // The nesting is shown by indentation: 4 spaces for named-query, 8 for query and 12
            // for each formatted row.
            sb.append(spaces(4)).append("<named-query name=\"").append(name).append("\">\n");
            sb.append(spaces(8)).append("<query>").append("\n");
            for (String line : entry.getValue()) {
                sb.append(spaces(12)).append(line).append("\n");
            }
            sb.append(spaces(8)).append("</query>").append("\n");
            sb.append(spaces(4)).append("</named-query>").append("\n");
            System.out.println(sb.toString());
        }
    }

    /**
     * Returns exactly n spaces; zero or a negative n gives an empty string.
     */
    private String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    private Map.Entry<String, List<String>> parseJPQL(String line, String namePrefix, BufferedReader r) throws Exception {

        int idx1, idx2;

        idx1 = line.indexOf("JPQL_");
        idx2 = line.lastIndexOf("=");

        // The name sits between "JPQL_" and the last '='. For example "private static final String
        // JPQL_LIST_SNAPSHOT_IDS =" gives "LIST_SNAPSHOT_IDS", which the loop below turns into
        // prefix + "listSnapshotIds".
        String s = line.substring(idx1 + 5, idx2).trim();

        String[] arr = s.split("_");

        // JPQL_FOO_BAR becomes <prefix>fooBar
        StringBuilder nameBuilder = new StringBuilder(namePrefix);
        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                nameBuilder.append(arr[i].toLowerCase());
            } else {
                s = arr[i];
                nameBuilder
                        .append(Character.toUpperCase(s.charAt(0)))
                        .append(s.substring(1).toLowerCase());
            }
        }

        StringBuilder jpqlBuilder = new StringBuilder();

        // Any text on the declaration line itself is ignored. Each following line adds the text
        // between its first and last double quote, and reading stops after the first line whose
        // trimmed text ends with ';'. '&' is escaped first so the entities made for '<' and '>'
        // are not escaped again.
        do {

            line = r.readLine();
            idx1 = line.indexOf("\"");
            idx2 = line.lastIndexOf("\"");

            jpqlBuilder.append(
                    line
                            .substring(idx1 + 1, idx2)
                            .replace("&", "&amp;")
                            .replace("<", "&lt;")
                            .replace(">", "&gt;"));

        } while (!line.trim().endsWith(";"));

        return new AbstractMap.SimpleEntry<>(nameBuilder.toString(), formatJPQL(jpqlBuilder.toString()));
    }

    private List<String> formatJPQL(String jpql) {

        jpql = jpql.trim();

        // Each keyword found starts a new output row, and rows are cut at the keyword positions in
        // the order they appear in the text.
        List<String> newLineKeyWords = Arrays.asList("SELECT", "DELETE FROM", "FROM", "WHERE", "ORDER BY", "UPDATE");

        List<Integer> idxList = new ArrayList<>();

        for (String keyWord : newLineKeyWords) {
            // When "DELETE FROM" is present, "FROM" is skipped, because its first match would fall
            // inside "DELETE FROM" and split that keyword across two rows.
            if (("FROM".equals(keyWord) && jpql.contains("DELETE FROM"))) {
                continue;
            }
            // Only the first match of each keyword counts, and any text before the earliest
            // keyword found is dropped.
            int idx = jpql.indexOf(keyWord);
            if (idx >= 0)
                idxList.add(idx);
        }

        Collections.sort(idxList);

        List<String> list = new ArrayList<>();

        for (int i = 0; i < idxList.size(); i++) {
            int begin = idxList.get(i);
            // A row runs from its keyword up to the next keyword position, or to the end of the
            // text for the last row.
            int end = i < idxList.size() - 1 ? idxList.get(i + 1) : jpql.length();
            String row = jpql.substring(begin, end);
            StringBuilder sb = new StringBuilder();
            for (String key : newLineKeyWords) {
                if (row.startsWith(key)) {
                    sb.append(key);
                    // Pads the keyword to 12 columns so clause bodies line up: "WHERE" gets 7
                    // spaces and "DELETE FROM" gets 1. For example "SELECT v FROM Vertex v"
                    // becomes "SELECT      v" and "FROM        Vertex v".
                    sb.append(spaces(12 - key.length()));
                    // The body's runs of whitespace, including joins between concatenated source
                    // pieces, become single spaces.
                    sb.append(row.substring(key.length()).trim().replaceAll("\\s+", " "));
                    list.add(sb.toString());
                    sb = new StringBuilder();
                }
            }
        }
        return list;
    }
}
