/*
 * Checks that copyLanguageData carries the texts of a model, a symbol, a description type and a
 * description into a new language under new entry ids. It also checks that createEntries builds
 * the same texts for a third language from the first language's entry ids. The copy reports its
 * progress through a ClientCall: StatusCall puts each status into a queue, which the test polls
 * until the status is neither started nor in-progress. Texts are read from the language tables by
 * SQL, so languages are compared as sorted lists of object id and text.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.store.ClientCall;
import se.pelrabex.ejb.store.MTLanguageLocal;
import se.pelrabex.mt.server.LanguageService.EntryType;
import se.pelrabex.mt.server.ValueMap;

class LanguageTest extends ContainerTest {

    /**
     * entryIds follows this order, so index i of any two results refers to the same entry type.
     */
    private static final List<EntryType> TYPES = List.of(EntryType.MODEL, EntryType.SYMBOL, EntryType.DESCRIPTION_TYPE, EntryType.DESCRIPTION);

    @Test
    void copiesTheTextsOfALanguageToANewOne() throws Exception {
        // not "user": OpenEJB also takes a user's own name as a role, which would hide a wrong role on a bean
        login("admin");
        Repository created = createRepository("languages");
        long repositoryId = created.getId();
        long snapshotId = created.getSnapshotIds().get(0);
        long first = created.getLanguages().get(0).getId();

        // One object of each type gets a text in the first language, so four texts exist.
        long modelId = saveModel(snapshotId, repositoryId, first, "Model title");
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(first, Map.of("languageMapTitle", "Symbol title", "languageMapRawTitle", "Symbol title", "languageMapTranslated", true)));
        call("SymbolService", "saveSymbols", snapshotId, List.of(symbol));
        ValueMap type = object("DescriptionTypeEntity", repositoryId);
        type.putMap("languageMap", Map.of(first, Map.of("languageMapTitle", "Type title")));
        saveDescription(repositoryId, saveDescriptionType(type), modelId, first, "Description text");
        // Taken before the copy, to show afterwards that the first language is left unchanged.
        List<String> texts = texts(first);
        List<Set<Long>> ids = entryIds(first);

        MTLanguageLocal languages = bean("MTLanguageBean", MTLanguageLocal.class);
        LanguageEntity second = languages.createLanguage(repositoryId, "Svenska", "FLAG_SWEDEN");
        // The source is a bare entity carrying only the first language's id.
        LanguageEntity source = new LanguageEntity();
        source.setId(first);
        BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
        languages.copyLanguageData(source, second, new StatusCall(statuses));
        Object status;
        // Each poll waits at most 30 seconds; on timeout it returns null, which ends the loop and
        // fails the done check.
        do {
            status = statuses.poll(30, TimeUnit.SECONDS);
        } while ("started".equals(status) || "in-progress".equals(status));
        assertEquals("done", status);

        assertEquals(4, texts.size());
        assertEquals(texts, texts(first));
        assertEquals(texts, texts(second.getId()));
        assertEquals(ids, entryIds(first));
        List<Set<Long>> copies = entryIds(second.getId());
        // Each type gets exactly one new entry in the copy, sharing no id with the source's
        // entries.
        for (int i = 0; i < TYPES.size(); i++) {
            assertEquals(1, copies.get(i).size());
            assertTrue(Collections.disjoint(ids.get(i), copies.get(i)));
        }

        LanguageEntity third = languages.createLanguage(repositoryId, "Deutsch", "FLAG_GERMANY");
        for (int i = 0; i < TYPES.size(); i++) {
            // The third language gets its entries from the first language's ids, type by type.
            call("LanguageService", "createEntries", TYPES.get(i), third.getId(), ids.get(i));
        }
        assertEquals(texts, texts(third.getId()));
    }

    private List<Set<Long>> entryIds(long languageId) throws Exception {
        // One set of entry ids per type, in TYPES order.
        List<Set<Long>> ids = new ArrayList<>();
        for (EntryType type : TYPES) {
            ids.add((Set<Long>) call("LanguageService", "getEntryIDs", type, languageId));
        }
        return ids;
    }

    /** The language's texts, each with the id of the object it belongs to. */
    private static List<String> texts(long languageId) throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        List<String> texts = new ArrayList<>();
        // The four selects are joined with union all and share the numbered parameter ?1, which
        // setLong(1, ...) sets. Sorting by the whole string, for example 12:Model title, gives
        // equal lists for two languages with the same texts, since the ids are those of the
        // objects, not of the entries.
        try (Connection c = ds.getConnection();
             PreparedStatement s = c.prepareStatement(
                 "select fk_model || ':' || title from language_model where fk_language = ?1"
                 + " union all select fk_symbol || ':' || title from language_symbol where fk_language = ?1"
                 + " union all select fk_description_type || ':' || title from language_description_type where fk_language = ?1"
                 + " union all select fk_description || ':' || description_text from language_description where fk_language = ?1 order by 1")) {
            s.setLong(1, languageId);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    texts.add(rs.getString(1));
                }
            }
        }
        return texts;
    }

    /**
     * Collects the status of each message the copy sends; informUser calls are ignored.
     */
    private static class StatusCall implements ClientCall {

        private final BlockingQueue<Object> statuses;

        StatusCall(BlockingQueue<Object> statuses) {
            this.statuses = statuses;
        }

        @Override
        public void informUser(String type, Category category, Map<String, Object> params) {
        }

        @Override
        public void send(Map<String, Object> params) {
            statuses.add(params.get("status"));
        }
    }
}
