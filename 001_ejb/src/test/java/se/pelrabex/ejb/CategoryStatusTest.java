/*
 * Runs one script against both the category and the status service, one row of names per kind,
 * calling each service method by name through the container helper. Each pass saves two objects,
 * updates the first with fewer titles, checks list order and the kept titles, then removes the
 * first and counts its leftover title rows straight in the database. The two kinds share one
 * repository, so each kind's list holds only its own two objects.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.store.MTLanguageLocal;
import se.pelrabex.mt.server.ValueMap;

/**
 * Categories and statuses (CategoryService, StatusService): saved with a title per language, listed, renamed and
 * removed with their titles.
 */
class CategoryStatusTest extends ContainerTest {

    @Test
    void savesListsRenamesAndRemovesCategoriesAndStatusesWithTheirTitles() throws Exception {
        login("admin");
        Repository repository = createRepository("categories");
        long repositoryId = repository.getId();
        long english = repository.getLanguages().get(0).getId();
        // A second language, so the later update that sends only an English title can show that
        // the Swedish title is kept.
        long swedish = bean("MTLanguageBean", MTLanguageLocal.class).createLanguage(repositoryId, "Svenska", "FLAG_SWEDEN").getId();
        // service, entity, save, list, remove, language table, its key column
        String[][] kinds = {
            {"CategoryService", "DataObjectCategoryEntity", "saveCategory", "getCategoriesByRepository", "removeCategories", "language_data_object_category", "fk_data_object_category"},
            {"StatusService", "DataObjectStatusEntity", "saveStatus", "getStatuses", "removeStatuses", "language_data_object_status", "fk_data_object_status"}};
        // Columns 0 to 6 of the row are service, entity, save method, list method, remove method,
        // language table and its key column, in the order the comment above gives.
        for (String[] kind : kinds) {
            ValueMap vm = object(kind[1], repositoryId);
            vm.putInteger("position", 0);
            vm.putMap("languageMap", Map.of(english, title("Draft", true), swedish, title("Utkast", false)));
            // The map from object carries id 0, so this save creates the object and returns its
            // new id as a Long.
            long id = (Long) call(kind[0], kind[2], vm);
            ValueMap other = object(kind[1], repositoryId);
            other.putInteger("position", 1);
            other.putMap("languageMap", Map.of(english, title("Done", true)));
            long otherId = (Long) call(kind[0], kind[2], other);

            // Saving the same map again with its stored id updates the object in place, and the
            // assertion expects the same id back.
            vm.putLong("id", id);
            vm.putMap("languageMap", Map.of(english, title("Proposal", true)));
            assertEquals(id, call(kind[0], kind[2], vm));
            // Expected in the order of the positions, 0 before 1, so the first listed map is the
            // updated object.
            List<ValueMap> listed = list(kind, repositoryId);
            assertEquals(List.of(id, otherId), ids(listed));
            assertEquals(vm.getString("uuid"), listed.get(0).getString("uuid"));
            // The update sent only English, yet Swedish "Utkast" is still expected: languages
            // missing from the map keep their stored titles.
            assertEquals(Map.of(english, title("Proposal", true), swedish, title("Utkast", false)), listed.get(0).getMap("languageMap"));

            call(kind[0], kind[4], List.of(id));
            assertEquals(List.of(otherId), ids(list(kind, repositoryId)));
            // No language rows may remain for the removed id; the service name is the failure
            // message, so a failure shows which kind broke.
            assertEquals(0, titleRows(kind[5], kind[6], id), kind[0]);
        }
    }

    /**
     * The cast is unchecked because call returns Object.
     */
    @SuppressWarnings("unchecked")
    private List<ValueMap> list(String[] kind, long repositoryId) throws Exception {
        return (List<ValueMap>) call(kind[0], kind[3], repositoryId);
    }

    private static List<Long> ids(List<ValueMap> listed) {
        return listed.stream().map(vm -> vm.getLong("id")).collect(Collectors.toList());
    }

    private static Map<String, Object> title(String title, boolean translated) {
        return Map.of("languageMapTitle", title, "languageMapTranslated", translated);
    }

    /**
     * Builds the count query from the fixed table and column names and a numeric id, and reads it
     * through the same data source the container uses.
     */
    private static int titleRows(String table, String column, long id) throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table + " where " + column + " = " + id)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
