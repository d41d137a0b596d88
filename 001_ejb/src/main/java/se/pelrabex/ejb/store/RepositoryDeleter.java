/*
 * Deletes a repository and every row that depends on it by running a fixed sequence of native SQL
 * statements through a JPA EntityManager. The constructor reads the database product name once
 * from the JDBC connection behind the EntityManager. deleteAll uses that name to choose between
 * join-based DELETE statements and an equivalent set that uses EXISTS subqueries for products
 * whose name contains "oracle" or "h2". Both sequences clear dependent tables before the tables
 * they reference and remove the repository row last. Each statement goes through runUpdate, which
 * writes the repository id into the SQL text and runs it at once, so any rollback is left to the
 * caller's transaction.
 */
package se.pelrabex.ejb.store;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

/**
 * This class kinda sorta does orm deletion logic, which lets us delete
 * everything related to a repository, hopefully without running into
 * foreign key constraints.
 */
public class RepositoryDeleter {

    /**
     * Id of the repository being removed; written as literal text in place of :repo in every
     * statement.
     */
    private final long repositoryID;
    /**
     * Used both to detect the database product and to run every statement, so it must have an
     * active transaction when deleteAll is called.
     */
    private final EntityManager em;
    /**
     * Product name reported by JDBC, or "unknown" when it could not be read; it is only used to
     * choose the SQL form in deleteAll.
     */
    private String dbName;

    public RepositoryDeleter(long repositoryID, EntityManager em) {
        this.repositoryID = repositoryID;
        this.em = em;

        try {
            // Whether unwrap yields a JDBC Connection depends on the persistence provider; any
            // exception it or the metadata calls throw is caught below, so construction still
            // succeeds.
            Connection co = em.unwrap(Connection.class);
            DatabaseMetaData md = co.getMetaData();
            dbName = md.getDatabaseProductName();
        } catch (Exception e) {
            Logger.getLogger(getClass().getName())
                    .log(Level.WARNING, null, e);
            // "unknown" contains neither "oracle" nor "h2", so a deleter that could not read the
            // product name uses the join-based statements.
            dbName = "unknown";
        }
    }

    /**
     * Runs the statements in dependency order. SQLException is declared, but JPA reports failures
     * as unchecked exceptions. The first failing statement stops the sequence, and earlier deletes
     * persist or roll back with the surrounding transaction.
     */
    public void deleteAll() throws SQLException {
        // The match is a case-insensitive substring test. "Oracle" and "H2" both lowercase to a
        // match and take the EXISTS-based path, while a name such as "MySQL" falls through to the
        // join-based deletes below.
        if (dbName != null && (dbName.toLowerCase().contains("oracle") || dbName.toLowerCase().contains("h2"))) {
            deleteAllOracle();
            return;
        }

        // Now what we need to do is actually go through every table, and make sure we check
        // if there are any rows that point to this repo (through some join), then delete those.
        runUpdate("delete x from language_description x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        // Each language_* table points at user_language through fk_language, so all of them are
        // emptied before the user_language rows themselves are deleted.
        runUpdate("delete x from language_description_type x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_document_type x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_external_doc x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_bounds x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_model x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_edge x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_symbol x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_layer x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_list x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        runUpdate("delete x from language_repository_variable x inner join user_language y on x.fk_language = y.id where y.fk_repository = :repo");
        // Safe to remove only now that no language_* rows for this repository still reference
        // these languages.
        runUpdate("delete from user_language where fk_repository = :repo");
        // edge_user_data is reached through edge and then model, and must go before the edge rows
        // it points to are deleted.
        runUpdate("delete x from edge_user_data x inner join edge y on x.fk_edge = y.id inner join model z on y.fk_model = z.model_id where z.fk_repository = :repo");
        runUpdate("delete x from model_breakdown x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        runUpdate("delete x from edge x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        // vertex_property is reached through vertex and then model, and is cleared before the
        // vertex rows.
        runUpdate("delete x from vertex_property x inner join vertex y on x.fk_vertex = y.id inner join model z on y.fk_model = z.model_id where z.fk_repository = :repo");
        runUpdate("delete x from vertex x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        runUpdate("delete x from model_property x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        runUpdate("delete x from model_removal_history x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        runUpdate("delete x from layer x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        // layer_type is removed after layer, whose rows were deleted on the line above.
        runUpdate("delete from layer_type where fk_repository = :repo");
        runUpdate("delete from description where fk_repository = :repo");
        runUpdate("delete from extension_document where fk_repository = :repo");
        // object_link is matched on external_doc's uuid rather than its id, and is cleared well
        // before the external_doc rows.
        runUpdate("delete x from object_link x inner join external_doc y on x.doc_id = y.uuid where y.fk_repository = :repo");
        // plugin_relation rows point at plugin_data through fk_parent, so they are removed before
        // the plugin_data rows.
        runUpdate("delete x from plugin_relation x inner join plugin_data y on x.fk_parent = y.id where y.fk_repository = :repo");
        runUpdate("delete from plugin_data where fk_repository = :repo");
        runUpdate("delete x from snapshot_model x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        runUpdate("delete x from swimlane_settings x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        // Nulls fk_trigger on log items tied to this repository's models first, so the references
        // that column holds do not block deleting those items.
        runUpdate("update revision_log_item set fk_trigger = null where fk_model in (select model_id from model where fk_repository = :repo)");
        runUpdate("delete x from revision_log_item x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        // Does the same for log items tied to this repository's symbols; this must precede
        // deleting those items and the symbol rows further down.
        runUpdate("update revision_log_item set fk_trigger = null where fk_symbol in (select id from symbol where fk_repository = :repo)");
        runUpdate("delete x from revision_log_item x inner join symbol y on x.fk_symbol = y.id where y.fk_repository = :repo");
        runUpdate("delete x from maintainers x inner join model y on x.fk_model = y.model_id where y.fk_repository = :repo");
        // Model rows go only after every table above that joins to model has been cleared.
        runUpdate("delete from model where fk_repository = :repo");
        runUpdate("delete x from external_doc_doc_type x inner join external_doc y on x.doc_id = y.id where y.fk_repository = :repo");
        runUpdate("delete x from external_doc_property x inner join external_doc y on x.fk_doc = y.id where y.fk_repository = :repo");
        runUpdate("delete from external_doc where fk_repository = :repo");
        runUpdate("delete from doc_type where fk_repository = :repo");
        runUpdate("delete x from description_type_entry x inner join description_type y on x.fk_type = y.id where y.fk_repository = :repo");
        runUpdate("delete from description_type where fk_repository = :repo");
        runUpdate("delete x from snapshot_symbol x inner join symbol y on x.fk_symbol = y.id where y.fk_repository = :repo");
        runUpdate("delete x from symbol_property x inner join symbol y on x.fk_symbol = y.id where y.fk_repository = :repo");
        runUpdate("delete from symbol where fk_repository = :repo");
        runUpdate("delete x from snapshot_removal_history x inner join snapshot y on x.fk_snapshot = y.id where y.fk_repository = :repo");
        // Nulls fk_parent on this repository's snapshots, so links between them cannot stop the
        // single delete that follows.
        runUpdate("update snapshot set fk_parent = null where fk_repository = :repo");
        runUpdate("delete from snapshot where fk_repository = :repo");
        runUpdate("delete from list where fk_repository = :repo");
        runUpdate("delete from publish_profile where fk_repository = :repo");
        runUpdate("delete from user_image where fk_repository = :repo");
        runUpdate("delete from repository_timestamp where fk_repository = :repo");
        runUpdate("delete from repository_variable  where fk_repository = :repo");
        // The repository row is deleted last, after every table filtered on fk_repository has been
        // emptied.
        runUpdate("delete from repository where id = :repo");
    }

    /**
     * Keeps the same table order as deleteAll, with each multi-table join rewritten as a
     * correlated EXISTS subquery. A row is deleted when its parent chain leads to this repository.
     */
    private void deleteAllOracle() throws SQLException {
        //Same as above, but Oracle does not support the fancy multi-table updates in MySQL
        System.out.println("Running Oracle deletion code");
        // With id 42, this removes every language_description row whose fk_language names a
        // user_language row with fk_repository = 42.
        runUpdate("delete from language_description x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_description_type x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_document_type x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_external_doc x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_bounds x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_model x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_edge x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_symbol x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_layer x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_list x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from language_repository_variable x where exists (select * from user_language y where x.fk_language = y.id and y.fk_repository = :repo)");
        runUpdate("delete from user_language where fk_repository = :repo");
        // The subquery joins edge and model with a comma list and matches on both links, mirroring
        // the two-join form in deleteAll.
        runUpdate("delete from edge_user_data x where exists (select * from edge, model where x.fk_edge = edge.id and edge.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from model_breakdown x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from edge x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from vertex_property x where exists (select * from vertex, model where x.fk_vertex = vertex.id and vertex.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from vertex x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from model_property x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from model_removal_history x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from layer x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from layer_type where fk_repository = :repo");
        runUpdate("delete from description where fk_repository = :repo");
        runUpdate("delete from extension_document where fk_repository = :repo");
        runUpdate("delete from object_link x where exists (select * from external_doc where x.doc_id = external_doc.uuid and external_doc.fk_repository = :repo)");
        runUpdate("delete from plugin_relation x where exists (select * from plugin_data where x.fk_parent = plugin_data.id and plugin_data.fk_repository = :repo)");
        runUpdate("delete from plugin_data where fk_repository = :repo");
        runUpdate("delete from snapshot_model x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from swimlane_settings x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        // Nulls fk_trigger before the log item delete, for the same reason as in deleteAll.
        runUpdate("update revision_log_item set fk_trigger = null where fk_model in (select model_id from model where fk_repository = :repo)");
        runUpdate("delete from revision_log_item x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("update revision_log_item set fk_trigger = null where fk_symbol in (select id from symbol where fk_repository = :repo)");
        runUpdate("delete from revision_log_item x where exists (select * from symbol where x.fk_symbol = symbol.id and symbol.fk_repository = :repo)");
        runUpdate("delete from maintainers x where exists (select * from model where x.fk_model = model.model_id and model.fk_repository = :repo)");
        runUpdate("delete from model where fk_repository = :repo");
        runUpdate("delete from external_doc_doc_type x where exists (select * from external_doc where x.doc_id = external_doc.id and external_doc.fk_repository = :repo)");
        runUpdate("delete from external_doc_property x where exists (select * from external_doc where x.fk_doc = external_doc.id and external_doc.fk_repository = :repo)");
        runUpdate("delete from external_doc where fk_repository = :repo");
        runUpdate("delete from doc_type where fk_repository = :repo");
        runUpdate("delete from description_type_entry x where exists (select * from description_type where x.fk_type = description_type.id and description_type.fk_repository = :repo)");
        runUpdate("delete from description_type where fk_repository = :repo");
        runUpdate("delete from snapshot_symbol x where exists (select * from symbol where x.fk_symbol = symbol.id and symbol.fk_repository = :repo)");
        runUpdate("delete from symbol_property x where exists (select * from symbol where x.fk_symbol = symbol.id and symbol.fk_repository = :repo)");
        runUpdate("delete from symbol where fk_repository = :repo");
        runUpdate("delete from snapshot_removal_history x where exists (select * from snapshot where x.fk_snapshot = snapshot.id and snapshot.fk_repository = :repo)");
        // Clears the fk_parent links among this repository's snapshots before they are deleted
        // together.
        runUpdate("update snapshot set fk_parent = null where fk_repository = :repo");
        runUpdate("delete from snapshot where fk_repository = :repo");
        runUpdate("delete from list where fk_repository = :repo");
        runUpdate("delete from publish_profile where fk_repository = :repo");
        runUpdate("delete from user_image where fk_repository = :repo");
        runUpdate("delete from repository_timestamp where fk_repository = :repo");
        runUpdate("delete from repository_variable  where fk_repository = :repo");
        // As in deleteAll, the repository row itself is removed last.
        runUpdate("delete from repository where id = :repo");
    }

    /**
     * Replaces every occurrence of ":repo" in the text rather than binding a parameter. For
     * example, id 42 turns "delete from model where fk_repository = :repo" into "delete from model
     * where fk_repository = 42". The affected-row count is ignored, so a statement that matches no
     * rows just moves on.
     */
    private void runUpdate(String sql) {
        sql = sql.replace(":repo", "" + repositoryID);

        // executeUpdate runs the statement immediately; JPA throws TransactionRequiredException if
        // no transaction is active.
        em.createNativeQuery(sql).executeUpdate();
    }

}
