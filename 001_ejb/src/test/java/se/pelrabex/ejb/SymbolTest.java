/*
 * Drives the symbol service by name against a new repository per test, whose ids the repository
 * helper stores in fields. The first test saves a symbol with plugin properties and a description,
 * then finds it by sorted search, name and id. It goes on to update it, load it complete, remove
 * it and restore it by uuid, and checks that a batch save keeps input order. The second shows that
 * a symbol saved by one user blocks another user's save until the first releases it.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.RepositoryUser;
import se.pelrabex.ejb.store.MTRepositoryLocal;
import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.SymbolService.OrderBy;
import se.pelrabex.mt.server.ValueMap;

class SymbolTest extends ContainerTest {

    /**
     * These three fields are set by repository from the new repository's id, first snapshot and
     * first language; symbol, save and title read them, so repository must run first.
     */
    private long repositoryId;
    private long snapshotId;
    private long languageId;

    @Test
    void savesListsLoadsAndRemovesSymbols() throws Exception {
        login("admin");
        repository("symbols");
        ValueMap symbol = symbol("Approve order");
        // Plugin properties are a nested map keyed by plugin id, and getSymbols must return them
        // unchanged.
        symbol.putMap("properties", Map.of("plugin-1", Map.of("colour", "red")));
        long id = save(symbol);
        ValueMap type = object("DescriptionTypeEntity", repositoryId);
        type.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Cost")));
        ValueMap description = object("DescriptionEntity", repositoryId);
        // The description type is saved first, and its returned map links the description to it;
        // the value 12 is stored under the repository language.
        description.putValueMap("descriptionType", saveDescriptionType(type));
        description.putLong("symbolId", id);
        description.putMap("languageMap", Map.of(languageId, "12"));
        call("DescriptionService", "saveDescription", description);

        // Both searches find the title "Approve order", one with the text approve and one with
        // ORDER, so neither depends on letter case.
        assertEquals(List.of(id), call("SymbolService", "getSortedSymbolIDs", repositoryId, snapshotId, languageId, "TASK", null, OrderBy.TITLE, "approve"));
        assertEquals(List.of(id), call("SymbolService", "getSymbolsByName", snapshotId, "ORDER", List.of(languageId), false, false));
        ValueMap header = ((List<ValueMap>) call("SymbolService", "getSymbolHeaders", List.of(id))).get(0);
        assertEquals("Approve order", title(header));
        ValueMap full = ((List<ValueMap>) call("SymbolService", "getSymbols", List.of(id))).get(0);
        assertEquals(Map.of("plugin-1", Map.of("colour", "red")), full.getMap("properties"));

        // update keeps the loaded symbol's id and last seen date, so this save changes the same
        // symbol's title.
        save(update(full, "Approve purchase order"));
        CompleteSymbolResult complete = ((List<CompleteSymbolResult>) call("SymbolService", "loadCompleteSymbols", List.of(id), snapshotId, List.of("plugin-1"))).get(0);
        assertEquals("Approve purchase order", title(complete.getSymbol()));
        assertEquals(Map.of(languageId, "12"), complete.getDescriptions().get(0).getMap("languageMap"));
        // plugin-1 was requested, so it appears in the plugin data with an empty list.
        assertEquals(Map.of("plugin-1", List.of()), complete.getPluginData());

        // removeSymbols returns the removed ids as a collection, which is copied to a list for the
        // comparison.
        assertEquals(List.of(id), List.copyOf((Collection<Long>) call("SymbolService", "removeSymbols", repositoryId, snapshotId, List.of(id))));
        assertEquals(List.of(), call("SymbolService", "getSnapshotSymbolIDs", snapshotId));
        // saved again under its uuid, a removed symbol comes back as its next revision
        ValueMap again = symbol("Approve order");
        again.putString("uuid", symbol.getString("uuid"));
        ValueMap restored = ((List<ValueMap>) call("SymbolService", "getSymbolHeaders", List.of(save(again)))).get(0);
        // The restored symbol reports revision 1 with parent revision 0.
        assertEquals(List.of(1, 0), List.of(restored.getInteger("revision"), restored.getInteger("parentRevision")));

        // the ids come back in the order the symbols were given
        List<String> titles = List.of("One", "Two", "Three", "Four", "Five");
        // Five symbols are saved in one call; mapping the returned ids back to their titles must
        // give One to Five in the given order.
        List<Long> ids = (List<Long>) call("SymbolService", "saveSymbols", snapshotId, titles.stream().map(this::symbol).toList());
        Map<Long, String> saved = ((List<ValueMap>) call("SymbolService", "getSymbolHeaders", ids)).stream()
            .collect(Collectors.toMap(h -> h.getLong("id"), this::title));
        assertEquals(titles, ids.stream().map(saved::get).toList());
    }

    @Test
    void aSymbolLockedByAnotherUserIsNotSavedUntilReleased() throws Exception {
        login("admin");
        repository("symbol locks");
        // the realm user "user" as a user of the repository (the refusal names the lock holder from its user entity)
        realmUser("user");
        RepositoryUser access = new RepositoryUser();
        access.setUserId("user");
        // The realm user "user" becomes a member of the repository so that it can save symbols
        // there.
        bean("MTRepositoryBean", MTRepositoryLocal.class).addUser(repositoryId, access);

        login("user");
        // The save as user leaves the symbol locked by user.
        long id = save(symbol("Ship goods"));
        login("admin");
        ValueMap symbol = update(((List<ValueMap>) call("SymbolService", "getSymbolHeaders", List.of(id))).get(0), "Ship all goods");
        // As admin, saving the locked symbol is refused with LockException.
        assertThrows(LockException.class, () -> save(symbol));

        login("user");
        // Only after user releases its lock does the same admin save go through.
        call("SymbolService", "releaseLocksOnSymbols", Set.of(id));
        login("admin");
        save(symbol);
        assertEquals("Ship all goods", title(((List<ValueMap>) call("SymbolService", "getSymbolHeaders", List.of(id))).get(0)));
    }

    private void repository(String name) throws Exception {
        Repository repository = createRepository(name);
        repositoryId = repository.getId();
        snapshotId = repository.getSnapshotIds().get(0);
        languageId = repository.getLanguages().get(0).getId();
    }

    private ValueMap symbol(String title) {
        ValueMap symbol = object("SymbolEntity", repositoryId);
        symbol.putString("objectType", "TASK");
        symbol.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title, "languageMapTranslated", true)));
        return symbol;
    }

    /** A save of a loaded symbol's new title, as seen when loaded. */
    private ValueMap update(ValueMap loaded, String title) {
        ValueMap symbol = symbol(title);
        symbol.putLong("id", loaded.getLong("id"));
        symbol.setLastSeenDate(loaded.getLastSeenDate());
        return symbol;
    }

    private long save(ValueMap symbol) throws Exception {
        // saveSymbols takes a list and returns ids in the same order, so the single id belongs to
        // this symbol.
        return ((List<Long>) call("SymbolService", "saveSymbols", snapshotId, List.of(symbol))).get(0);
    }

    private String title(ValueMap symbol) {
        // The title is read from languageMap under the repository's language id.
        return (String) ((Map<?, ?>) symbol.getMap("languageMap").get(languageId)).get("languageMapTitle");
    }
}
