-- Schema of the store (H2 2.x, default mode).
-- Run by EclipseLink's JPA schema generation (persistence.xml: javax.persistence.schema-generation.database.action=create,
-- create-source=script, create-script-source=META-INF/sql/schema.sql) before anything else uses the database.
--
-- Format rules: EclipseLink 2.7 reads this file line by line and runs every line that is not empty (and does not
-- start with a hash sign) as one statement; a failing line is logged as an EclipseLink-4002 warning and skipped.
--   * one whole statement per line, without a closing semicolon and without parameter markers;
--   * comment lines start with two dashes (H2 takes such a line as an empty statement);
--   * every statement is idempotent (CREATE ... IF NOT EXISTS, guarded INSERTs): the script runs on every start.
--
-- Java boolean fields are SMALLINT columns (0/1): the native SQL compares them with numbers (disabled = 0,
-- rev_locked = 1 ...), which H2 refuses for BOOLEAN. JPQL compares them with booleans, which H2 allows in its
-- LEGACY mode (set by se.pelrabex.ejb.Start), also when it prepares a statement again. @Lob String/byte[] fields are
-- VARCHAR/VARBINARY (what EclipseLink's own DDL gives on H2 2.x), so native SQL reads them as String/byte[].
--
-- Foreign keys: only those the code relies on, all inline and ON DELETE CASCADE/SET NULL.
--   * language_*.fk_language -> user_language: the language copy (se.pelrabex.db.TableGraph) finds the language text
--     tables through these keys, and removing a language removes its texts. No other table may refer to
--     user_language or to a language_* table (it would be copied along), and uuid is not unique there (copies keep it).
--   * dependants that the code leaves to the database when it removes the parent with em.remove: a group
--     (repository_access, permission_group), a snapshot (publication, its notification models and receipts, plugin_data,
--     snapshot_removal_history; child snapshots lose their parent), a model context (model_context_entry), a subscriber
--     (model_subscriber, group_subscriber_member, notification_receipt), plugin data (plugin_relation, on either side).
--   * dependants that RepositoryDeleter leaves to the database when its native SQL removes a repository, a model or a
--     symbol: repository_access, permission_group, data_object_category and data_object_status (with their
--     model_categories and symbol_categories), model_subscriber, model_context_entry, object_link, swimlane_relation.
--   * dependants that the code leaves to the database when it removes parents with a bulk JPQL DELETE (which does not
--     cascade): the texts of a description, description type, status, layer type, list, document type and document,
--     a document's type tags (external_doc_doc_type, also when its type goes) and properties.
--   PortalMigration.updateSchema adds model/symbol/external_doc.fk_group -> customer_group (model_group, symbol_group,
--   external_doc_group) itself, so those are not here.
--
-- Column order matters where the code inserts without a column list or reads SELECT * by position:
-- server_settings, snapshot_model, snapshot_symbol, maintainers, model_property, symbol_property, vertex_property,
-- external_doc_property.

-- Id generators, version, settings

CREATE TABLE IF NOT EXISTS id_gen (table_id VARCHAR NOT NULL, id BIGINT, PRIMARY KEY (table_id))
CREATE TABLE IF NOT EXISTS version (database_version INT)
CREATE TABLE IF NOT EXISTS version_history (from_version INT, to_version INT, updated_time TIMESTAMP, message VARCHAR, success INT)
CREATE TABLE IF NOT EXISTS server_settings (id BIGINT NOT NULL, setting_id VARCHAR, setting_value VARCHAR, PRIMARY KEY (id))

-- Users, groups, directories, server-wide data

CREATE TABLE IF NOT EXISTS users (user_id VARCHAR NOT NULL, administrator SMALLINT, avatar VARCHAR, disabled SMALLINT, first_name VARCHAR, global_id VARCHAR, group_ids VARCHAR, last_name VARCHAR, last_seen BIGINT, privilege INTEGER, PRIMARY KEY (user_id))
CREATE TABLE IF NOT EXISTS user_settings (fk_user VARCHAR NOT NULL, setting_id VARCHAR NOT NULL, setting_value VARCHAR, PRIMARY KEY (fk_user, setting_id))
CREATE TABLE IF NOT EXISTS customer_group (id BIGINT NOT NULL, title VARCHAR, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS directory (id BIGINT NOT NULL, fk_ancestor BIGINT, name VARCHAR, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS color_scheme (id BIGINT NOT NULL, is_default SMALLINT, scheme_data VARCHAR, title VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS configuration_template (id BIGINT NOT NULL, config VARCHAR, title VARCHAR, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS publish_template (id BIGINT NOT NULL, is_default SMALLINT, template_data VARBINARY, title VARCHAR, template_type VARCHAR, PRIMARY KEY (id))

-- Repositories and access

CREATE TABLE IF NOT EXISTS repository (id BIGINT NOT NULL, fk_color_scheme BIGINT, creation_date TIMESTAMP, fk_directory BIGINT, draft SMALLINT, enable_permissions SMALLINT, last_modified TIMESTAMP, lock_id SMALLINT, name VARCHAR, fk_owner VARCHAR, status VARCHAR, is_template SMALLINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS repository_access (id BIGINT NOT NULL, fk_group BIGINT, privilege BIGINT, fk_repository BIGINT, fk_user VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_repository_access_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE, CONSTRAINT fk_repository_access_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS permission_group (id BIGINT NOT NULL, fk_group BIGINT, permissions INTEGER, fk_repository BIGINT, PRIMARY KEY (id), CONSTRAINT fk_permission_group_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE, CONSTRAINT fk_permission_group_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS repository_timestamp (id BIGINT NOT NULL, fk_repository BIGINT, ts_time TIMESTAMP, title VARCHAR, ts_type VARCHAR, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS user_image (id BIGINT NOT NULL, image_data VARBINARY, image_name VARCHAR, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS publish_profile (id BIGINT NOT NULL, description VARCHAR, profile_data VARBINARY, fk_repository BIGINT, title VARCHAR, profile_type VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS user_language (id BIGINT NOT NULL, is_default SMALLINT, hyphen_dict VARCHAR, ikon VARCHAR, iso VARCHAR, language_name VARCHAR, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id))

-- Tables of the old portal: mapped by UserRoleEntity/UserRepositoryPrivilegeEntity (roles, user_roles,
-- repository_users) or read by PortalMigration only (users_group, users_group_user, subscribers).
-- PortalMigration.updateSchema drops the first five on activation, so no keys between them.

CREATE TABLE IF NOT EXISTS roles (id BIGINT NOT NULL, role_name VARCHAR, privilege BIGINT, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS user_roles (fk_roles BIGINT NOT NULL, fk_user VARCHAR NOT NULL, PRIMARY KEY (fk_roles, fk_user))
CREATE TABLE IF NOT EXISTS repository_users (fk_repository BIGINT NOT NULL, fk_user VARCHAR NOT NULL, permissions INTEGER, privilege BIGINT, fk_group BIGINT, PRIMARY KEY (fk_repository, fk_user))
CREATE TABLE IF NOT EXISTS users_group (group_id BIGINT NOT NULL, uuid VARCHAR, group_name VARCHAR, repo_default SMALLINT, fk_repository BIGINT, PRIMARY KEY (group_id))
CREATE TABLE IF NOT EXISTS users_group_user (fk_group BIGINT, fk_user VARCHAR)
CREATE TABLE IF NOT EXISTS subscribers (fk_user VARCHAR)

-- Snapshots (workspaces), publications, notifications, subscribers

CREATE TABLE IF NOT EXISTS snapshot (id BIGINT NOT NULL, active SMALLINT, config VARCHAR, creation_date TIMESTAMP, locked SMALLINT, fk_parent BIGINT, fk_repository BIGINT, title VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_snapshot_parent FOREIGN KEY (fk_parent) REFERENCES snapshot (id) ON DELETE SET NULL)
CREATE TABLE IF NOT EXISTS snapshot_removal_history (fk_snapshot BIGINT NOT NULL, uuid VARCHAR NOT NULL, history_path VARCHAR, PRIMARY KEY (fk_snapshot, uuid), CONSTRAINT fk_snapshot_removal_history_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS publication (id BIGINT NOT NULL, base_url VARCHAR, profile_id VARCHAR, publish_date TIMESTAMP, fk_snapshot BIGINT, PRIMARY KEY (id), CONSTRAINT fk_publication_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS notification_model (id BIGINT NOT NULL, model_uuid VARCHAR, publish_date TIMESTAMP, rev INTEGER, workflow_state VARCHAR, fk_publication BIGINT, PRIMARY KEY (id), CONSTRAINT fk_notification_model_publication FOREIGN KEY (fk_publication) REFERENCES publication (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS email_subscriber (id BIGINT NOT NULL, e_mail VARCHAR, first_name VARCHAR, last_name VARCHAR, PRIMARY KEY (id), UNIQUE (e_mail))
CREATE TABLE IF NOT EXISTS user_subscriber (id BIGINT NOT NULL, fk_user VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS group_subscriber (id BIGINT NOT NULL, group_name VARCHAR, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS group_subscriber_member (fk_group BIGINT NOT NULL, fk_email_subscriber_member BIGINT, fk_user_subscriber_member BIGINT, CONSTRAINT fk_group_subscriber_member_email FOREIGN KEY (fk_email_subscriber_member) REFERENCES email_subscriber (id) ON DELETE CASCADE, CONSTRAINT fk_group_subscriber_member_user FOREIGN KEY (fk_user_subscriber_member) REFERENCES user_subscriber (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS notification_receipt (id VARCHAR NOT NULL, bulk_token VARCHAR, confirmed SMALLINT, confirmed_time TIMESTAMP, token VARCHAR, fk_email_subscriber BIGINT, fk_group_subscriber BIGINT, fk_notification_model BIGINT, fk_user_subscriber BIGINT, PRIMARY KEY (id), CONSTRAINT fk_notification_receipt_model FOREIGN KEY (fk_notification_model) REFERENCES notification_model (id) ON DELETE CASCADE, CONSTRAINT fk_notification_receipt_email FOREIGN KEY (fk_email_subscriber) REFERENCES email_subscriber (id) ON DELETE CASCADE, CONSTRAINT fk_notification_receipt_user FOREIGN KEY (fk_user_subscriber) REFERENCES user_subscriber (id) ON DELETE CASCADE, CONSTRAINT fk_notification_receipt_group FOREIGN KEY (fk_group_subscriber) REFERENCES group_subscriber (id) ON DELETE CASCADE)

-- Models

CREATE TABLE IF NOT EXISTS model (model_id BIGINT NOT NULL, discriminator VARCHAR(31), created TIMESTAMP, fk_created_by VARCHAR, fk_group BIGINT, history_edited SMALLINT, history_path VARCHAR, last_modified TIMESTAMP, fk_last_modified_by VARCHAR, locked_date TIMESTAMP, locked_by VARCHAR, model_type VARCHAR, notify SMALLINT, fk_owner VARCHAR, rev_from INTEGER, permissions INTEGER, short_id VARCHAR, short_id_locked SMALLINT, alt_id VARCHAR, fk_repository BIGINT, rev INTEGER, rev_locked SMALLINT, uuid VARCHAR, workflow_state VARCHAR, PRIMARY KEY (model_id))
CREATE TABLE IF NOT EXISTS snapshot_model (fk_snapshot BIGINT NOT NULL, fk_model BIGINT NOT NULL, model_uuid VARCHAR, PRIMARY KEY (fk_snapshot, fk_model))
CREATE TABLE IF NOT EXISTS model_removal_history (fk_model BIGINT NOT NULL, uuid VARCHAR NOT NULL, history_path VARCHAR, PRIMARY KEY (fk_model, uuid))
CREATE TABLE IF NOT EXISTS model_subscriber (fk_model BIGINT NOT NULL, fk_email_subscriber BIGINT, fk_user_subscriber BIGINT, fk_group_subscriber BIGINT, CONSTRAINT fk_model_subscriber_email FOREIGN KEY (fk_email_subscriber) REFERENCES email_subscriber (id) ON DELETE CASCADE, CONSTRAINT fk_model_subscriber_user FOREIGN KEY (fk_user_subscriber) REFERENCES user_subscriber (id) ON DELETE CASCADE, CONSTRAINT fk_model_subscriber_group FOREIGN KEY (fk_group_subscriber) REFERENCES group_subscriber (id) ON DELETE CASCADE, CONSTRAINT fk_model_subscriber_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS maintainers (fk_model BIGINT, fk_user VARCHAR, workflow_role VARCHAR)
CREATE TABLE IF NOT EXISTS model_property (fk_model BIGINT, plugin_uuid VARCHAR, property_name VARCHAR, property_value VARCHAR)
CREATE TABLE IF NOT EXISTS model_context (id BIGINT NOT NULL, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS model_context_entry (fk_context BIGINT NOT NULL, fk_model BIGINT NOT NULL, CONSTRAINT fk_model_context_entry_context FOREIGN KEY (fk_context) REFERENCES model_context (id) ON DELETE CASCADE, CONSTRAINT fk_model_context_entry_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS swimlane_settings (id BIGINT NOT NULL, fk_model BIGINT NOT NULL, object_type VARCHAR NOT NULL, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS swimlane_relation (id BIGINT NOT NULL, direction VARCHAR NOT NULL, edge_type VARCHAR NOT NULL, object_type VARCHAR NOT NULL, fk_settings BIGINT, PRIMARY KEY (id), CONSTRAINT fk_swimlane_relation_settings FOREIGN KEY (fk_settings) REFERENCES swimlane_settings (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS layer_type (id BIGINT NOT NULL, ikon VARCHAR, model_type VARCHAR, object_types VARCHAR, fk_repository BIGINT, uuid VARCHAR, zorder INTEGER, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS layer (id BIGINT NOT NULL, fk_layer_type BIGINT, fk_model BIGINT, uuid VARCHAR, PRIMARY KEY (id))

-- Symbols, diagrams

CREATE TABLE IF NOT EXISTS symbol (id BIGINT NOT NULL, alt_symbol VARCHAR, created TIMESTAMP, fk_created_by VARCHAR, fk_group BIGINT, history_edited SMALLINT, history_path VARCHAR, last_modified TIMESTAMP, fk_last_modified_by VARCHAR, locked_date TIMESTAMP, locked_by VARCHAR, discriminator VARCHAR, fk_owner VARCHAR, rev_from INTEGER, permissions INTEGER, short_id VARCHAR, short_id_locked SMALLINT, alt_id VARCHAR, fk_repository BIGINT, rev INTEGER, rev_locked SMALLINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS snapshot_symbol (fk_snapshot BIGINT NOT NULL, fk_symbol BIGINT NOT NULL, symbol_uuid VARCHAR, PRIMARY KEY (fk_snapshot, fk_symbol))
CREATE TABLE IF NOT EXISTS symbol_property (fk_symbol BIGINT, plugin_uuid VARCHAR, property_name VARCHAR, property_value VARCHAR)
CREATE TABLE IF NOT EXISTS vertex (id BIGINT NOT NULL, border VARCHAR, is_breakdown_symbol SMALLINT, center_label SMALLINT, elidable SMALLINT, bounds_height INTEGER, history_edited SMALLINT, history_path VARCHAR, image_name VARCHAR, txt_color INTEGER, txt_font VARCHAR, txt_size INTEGER, txt_style INTEGER, fk_layer BIGINT, lock_label SMALLINT, lock_proportions SMALLINT, locked SMALLINT, manual_label_color SMALLINT, fk_model BIGINT, do_owner SMALLINT, show_label SMALLINT, size_ratio DOUBLE, fk_symbol BIGINT, transform_br DOUBLE, transform_hue DOUBLE, transform_rgb INTEGER, transform_sat DOUBLE, uuid VARCHAR, bounds_width INTEGER, bounds_x INTEGER, bounds_y INTEGER, z_order INTEGER, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS vertex_property (fk_vertex BIGINT, plugin_uuid VARCHAR, property_name VARCHAR, property_value VARCHAR)
CREATE TABLE IF NOT EXISTS edge (id BIGINT NOT NULL, edge_type VARCHAR, from_vertex BIGINT, hide_arrows SMALLINT, history_edited SMALLINT, history_path VARCHAR, txt_color INTEGER, txt_font VARCHAR, txt_size INTEGER, txt_style INTEGER, manual_label_color SMALLINT, fk_model BIGINT, points VARCHAR, rotate_label SMALLINT, router_id VARCHAR, stroke VARCHAR, to_vertex BIGINT, uuid VARCHAR, z_order INTEGER, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS edge_user_data (id BIGINT NOT NULL, user_data VARCHAR, fk_edge BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS model_breakdown (id BIGINT NOT NULL, fk_edge BIGINT, fk_model BIGINT, is_owning SMALLINT, fk_symbol BIGINT, PRIMARY KEY (id))

-- Categories, statuses, descriptions, documents, lists, variables

CREATE TABLE IF NOT EXISTS data_object_category (id BIGINT NOT NULL, history_edited SMALLINT, history_path VARCHAR, last_modified TIMESTAMP, object_type VARCHAR, list_pos INTEGER, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_data_object_category_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS model_categories (fk_category BIGINT NOT NULL, fk_model BIGINT NOT NULL, PRIMARY KEY (fk_category, fk_model), CONSTRAINT fk_model_categories_category FOREIGN KEY (fk_category) REFERENCES data_object_category (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS symbol_categories (fk_category BIGINT NOT NULL, fk_symbol BIGINT NOT NULL, PRIMARY KEY (fk_category, fk_symbol), CONSTRAINT fk_symbol_categories_category FOREIGN KEY (fk_category) REFERENCES data_object_category (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS data_object_status (id BIGINT NOT NULL, history_edited SMALLINT, history_path VARCHAR, last_modified TIMESTAMP, list_pos INTEGER, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_data_object_status_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS description_type (id BIGINT NOT NULL, data_type_descr_xml VARCHAR, history_edited SMALLINT, history_path VARCHAR, icon VARCHAR, input_type VARCHAR, last_modified TIMESTAMP, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS description_type_entry (id BIGINT NOT NULL, fk_type BIGINT, hidden VARCHAR, object_type VARCHAR, list_pos INTEGER, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS description (id BIGINT NOT NULL, fk_type BIGINT, fk_model BIGINT, fk_repository BIGINT, fk_symbol BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS doc_type (id BIGINT NOT NULL, history_edited SMALLINT, history_path VARCHAR, last_modified TIMESTAMP, fk_repository BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS external_doc (id BIGINT NOT NULL, copy_on_publish SMALLINT, created TIMESTAMP, fk_created_by VARCHAR, document_data_type VARCHAR, fk_group BIGINT, history_edited SMALLINT, history_path VARCHAR, icon_url VARCHAR, last_modified TIMESTAMP, fk_last_modified_by VARCHAR, fk_owner VARCHAR, permissions INTEGER, short_id VARCHAR, short_id_locked SMALLINT, fk_repository BIGINT, fk_responsible BIGINT, show_in_panel SMALLINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS external_doc_doc_type (doc_id BIGINT NOT NULL, type_id BIGINT NOT NULL, PRIMARY KEY (doc_id, type_id), CONSTRAINT fk_external_doc_doc_type_doc FOREIGN KEY (doc_id) REFERENCES external_doc (id) ON DELETE CASCADE, CONSTRAINT fk_external_doc_doc_type_type FOREIGN KEY (type_id) REFERENCES doc_type (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS external_doc_property (fk_doc BIGINT, plugin_uuid VARCHAR, property_name VARCHAR, property_value VARCHAR, CONSTRAINT fk_external_doc_property_doc FOREIGN KEY (fk_doc) REFERENCES external_doc (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS extension_document (id BIGINT NOT NULL, created TIMESTAMP, href VARCHAR, icon VARBINARY, is_leaf SMALLINT NOT NULL, is_new SMALLINT, fk_model BIGINT, name_ VARCHAR NOT NULL, list_position INTEGER NOT NULL, provider VARCHAR NOT NULL, fk_repository BIGINT, fk_symbol BIGINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS object_link (id BIGINT NOT NULL, doc_id VARCHAR, fk_model BIGINT, link_pos INTEGER, source_id VARCHAR, fk_symbol BIGINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_object_link_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE, CONSTRAINT fk_object_link_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS list (id BIGINT NOT NULL, action_object VARCHAR, columns VARCHAR, history_edited SMALLINT, history_path VARCHAR, last_modified TIMESTAMP, fk_repository BIGINT, script VARCHAR, ui_generated SMALLINT, uuid VARCHAR, PRIMARY KEY (id))
CREATE TABLE IF NOT EXISTS repository_variable (id BIGINT NOT NULL, history_edited SMALLINT, history_path VARCHAR, var_key VARCHAR, last_modified TIMESTAMP, fk_repository BIGINT, var_type VARCHAR, var_value VARCHAR, PRIMARY KEY (id))

-- Plugin data, revisions

CREATE TABLE IF NOT EXISTS plugin_data (id BIGINT NOT NULL, content VARBINARY, fk_document BIGINT, data_key VARCHAR, fk_model BIGINT, plugin_uuid VARCHAR, fk_repository BIGINT, is_root SMALLINT, fk_snapshot BIGINT, fk_symbol BIGINT, text_content VARCHAR, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_plugin_data_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS plugin_relation (relation_type VARCHAR NOT NULL, fk_parent BIGINT NOT NULL, fk_child BIGINT NOT NULL, list_pos INTEGER, is_strong SMALLINT, PRIMARY KEY (relation_type, fk_parent, fk_child), CONSTRAINT fk_plugin_relation_parent FOREIGN KEY (fk_parent) REFERENCES plugin_data (id) ON DELETE CASCADE, CONSTRAINT fk_plugin_relation_child FOREIGN KEY (fk_child) REFERENCES plugin_data (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS revision_log_item (id BIGINT NOT NULL, log_message VARCHAR, fk_model BIGINT, model_svg VARCHAR, is_new_revision SMALLINT, reason VARCHAR, fk_symbol BIGINT, rev_time TIMESTAMP, fk_trigger BIGINT, fk_user VARCHAR, workflow_state VARCHAR, PRIMARY KEY (id))

-- Language texts: one table per translated kind, each with fk_language -> user_language ON DELETE CASCADE

CREATE TABLE IF NOT EXISTS language_model (id BIGINT NOT NULL, fk_language BIGINT, fk_model BIGINT, title VARCHAR, translated SMALLINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_model_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_symbol (id BIGINT NOT NULL, fk_language BIGINT, raw_title VARCHAR, fk_symbol BIGINT, title VARCHAR, translated SMALLINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_symbol_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_edge (id BIGINT NOT NULL, fk_edge BIGINT, fk_language BIGINT, raw_title VARCHAR, title VARCHAR, translated SMALLINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_edge_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_bounds (id BIGINT NOT NULL, fk_edge BIGINT, height INTEGER, fk_language BIGINT, uuid VARCHAR, fk_vertex BIGINT, width INTEGER, x INTEGER, y INTEGER, PRIMARY KEY (id), CONSTRAINT fk_language_bounds_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_description (id BIGINT NOT NULL, fk_description BIGINT, fk_language BIGINT, description_text VARCHAR, translated SMALLINT, uuid VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_description_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_description_description FOREIGN KEY (fk_description) REFERENCES description (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_description_type (id BIGINT NOT NULL, fk_description_type BIGINT, fk_language BIGINT, refinement VARCHAR, summary VARCHAR, title VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_description_type_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_description_type_type FOREIGN KEY (fk_description_type) REFERENCES description_type (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_document_type (id BIGINT NOT NULL, fk_document_type BIGINT, fk_language BIGINT, title VARCHAR, translated SMALLINT, PRIMARY KEY (id), CONSTRAINT fk_language_document_type_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_document_type_type FOREIGN KEY (fk_document_type) REFERENCES doc_type (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_external_doc (id BIGINT NOT NULL, fk_external_doc BIGINT, fk_language BIGINT, title VARCHAR, translated SMALLINT, xml_data VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_external_doc_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_external_doc_doc FOREIGN KEY (fk_external_doc) REFERENCES external_doc (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_list (id BIGINT NOT NULL, fk_language BIGINT, fk_list BIGINT, title VARCHAR, PRIMARY KEY (id), CONSTRAINT fk_language_list_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_list_list FOREIGN KEY (fk_list) REFERENCES list (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_layer (id BIGINT NOT NULL, fk_language BIGINT, fk_layer_type BIGINT, title VARCHAR, translated SMALLINT, PRIMARY KEY (id), CONSTRAINT fk_language_layer_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_layer_type FOREIGN KEY (fk_layer_type) REFERENCES layer_type (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_repository_variable (id BIGINT NOT NULL, fk_language BIGINT, title VARCHAR, fk_repository_variable BIGINT, PRIMARY KEY (id), CONSTRAINT fk_language_repository_variable_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_data_object_category (id BIGINT NOT NULL, fk_data_object_category BIGINT, fk_language BIGINT, title VARCHAR, translated SMALLINT, PRIMARY KEY (id), CONSTRAINT fk_language_data_object_category_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE)
CREATE TABLE IF NOT EXISTS language_data_object_status (id BIGINT NOT NULL, fk_language BIGINT, fk_data_object_status BIGINT, title VARCHAR, translated SMALLINT, PRIMARY KEY (id), CONSTRAINT fk_language_data_object_status_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE, CONSTRAINT fk_language_data_object_status_status FOREIGN KEY (fk_data_object_status) REFERENCES data_object_status (id) ON DELETE CASCADE)

-- Indexes for the lookups of the tables without a primary key

CREATE INDEX IF NOT EXISTS ix_maintainers_model ON maintainers (fk_model)
CREATE INDEX IF NOT EXISTS ix_model_property_model ON model_property (fk_model)
CREATE INDEX IF NOT EXISTS ix_symbol_property_symbol ON symbol_property (fk_symbol)
CREATE INDEX IF NOT EXISTS ix_vertex_property_vertex ON vertex_property (fk_vertex)
CREATE INDEX IF NOT EXISTS ix_external_doc_property_doc ON external_doc_property (fk_doc)
CREATE INDEX IF NOT EXISTS ix_model_subscriber_model ON model_subscriber (fk_model)

-- One id_gen row per @TableGenerator pkColumnValue. The value is the last id handed out (EclipseLink adds the
-- allocation size, 50, and uses the 50 ids up to the new value), so 0 makes the first id 1. Existing counters
-- are never reset. GraphOperations (language copy) takes ids from the rows named like the language tables.

INSERT INTO id_gen (table_id, id) SELECT 'COLOR_SCHEME', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'COLOR_SCHEME')
INSERT INTO id_gen (table_id, id) SELECT 'CONFIGURATION_TEMPLATE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'CONFIGURATION_TEMPLATE')
INSERT INTO id_gen (table_id, id) SELECT 'CUSTOMER_GROUP', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'CUSTOMER_GROUP')
INSERT INTO id_gen (table_id, id) SELECT 'DATA_OBJECT_CATEGORY', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DATA_OBJECT_CATEGORY')
INSERT INTO id_gen (table_id, id) SELECT 'DATA_OBJECT_STATUS', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DATA_OBJECT_STATUS')
INSERT INTO id_gen (table_id, id) SELECT 'DESCRIPTION', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DESCRIPTION')
INSERT INTO id_gen (table_id, id) SELECT 'DESCRIPTION_TYPE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DESCRIPTION_TYPE')
INSERT INTO id_gen (table_id, id) SELECT 'DESCRIPTION_TYPE_ENTRY', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DESCRIPTION_TYPE_ENTRY')
INSERT INTO id_gen (table_id, id) SELECT 'DIRECTORY', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DIRECTORY')
INSERT INTO id_gen (table_id, id) SELECT 'DOC_TYPE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'DOC_TYPE')
INSERT INTO id_gen (table_id, id) SELECT 'EDGE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'EDGE')
INSERT INTO id_gen (table_id, id) SELECT 'EDGE_USER_DATA', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'EDGE_USER_DATA')
INSERT INTO id_gen (table_id, id) SELECT 'EXTERNAL_LINK', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'EXTERNAL_LINK')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_BOUNDS', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_BOUNDS')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_DATA_OBJECT_CATEGORY', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_DATA_OBJECT_CATEGORY')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_DATA_OBJECT_STATUS', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_DATA_OBJECT_STATUS')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_DESCRIPTION', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_DESCRIPTION')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_DESCRIPTION_TYPE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_DESCRIPTION_TYPE')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_DOCUMENT_TYPE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_DOCUMENT_TYPE')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_EDGE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_EDGE')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_EXTERNAL_DOC', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_EXTERNAL_DOC')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_LAYER', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_LAYER')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_LIST', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_LIST')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_MODEL', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_MODEL')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_REPOSITORY_VARIABLE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_REPOSITORY_VARIABLE')
INSERT INTO id_gen (table_id, id) SELECT 'LANGUAGE_SYMBOL', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LANGUAGE_SYMBOL')
INSERT INTO id_gen (table_id, id) SELECT 'LAYER', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LAYER')
INSERT INTO id_gen (table_id, id) SELECT 'LIST', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'LIST')
INSERT INTO id_gen (table_id, id) SELECT 'MODEL', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'MODEL')
INSERT INTO id_gen (table_id, id) SELECT 'MODEL_BREAKDOWN', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'MODEL_BREAKDOWN')
INSERT INTO id_gen (table_id, id) SELECT 'MODEL_CONTEXT', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'MODEL_CONTEXT')
INSERT INTO id_gen (table_id, id) SELECT 'MODEL_LAYER', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'MODEL_LAYER')
INSERT INTO id_gen (table_id, id) SELECT 'NOTIFICATION_MODEL', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'NOTIFICATION_MODEL')
INSERT INTO id_gen (table_id, id) SELECT 'OBJECT_LINK', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'OBJECT_LINK')
INSERT INTO id_gen (table_id, id) SELECT 'PERMISSION_GROUP', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'PERMISSION_GROUP')
INSERT INTO id_gen (table_id, id) SELECT 'PLUGIN_DATA', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'PLUGIN_DATA')
INSERT INTO id_gen (table_id, id) SELECT 'PUBLICATION', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'PUBLICATION')
INSERT INTO id_gen (table_id, id) SELECT 'PUBLISH_PROFILE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'PUBLISH_PROFILE')
INSERT INTO id_gen (table_id, id) SELECT 'PUBLISH_TEMPLATE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'PUBLISH_TEMPLATE')
INSERT INTO id_gen (table_id, id) SELECT 'REPOSITORY', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'REPOSITORY')
INSERT INTO id_gen (table_id, id) SELECT 'REPOSITORY_ACCESS', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'REPOSITORY_ACCESS')
INSERT INTO id_gen (table_id, id) SELECT 'REPOSITORY_TIMESTAMP', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'REPOSITORY_TIMESTAMP')
INSERT INTO id_gen (table_id, id) SELECT 'REPOSITORY_VARIABLE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'REPOSITORY_VARIABLE')
INSERT INTO id_gen (table_id, id) SELECT 'REVISION_LOG_ITEM', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'REVISION_LOG_ITEM')
INSERT INTO id_gen (table_id, id) SELECT 'ROLES', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'ROLES')
INSERT INTO id_gen (table_id, id) SELECT 'SERVER_SETTING', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'SERVER_SETTING')
INSERT INTO id_gen (table_id, id) SELECT 'SNAPSHOT', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'SNAPSHOT')
INSERT INTO id_gen (table_id, id) SELECT 'SUBSCRIBER', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'SUBSCRIBER')
INSERT INTO id_gen (table_id, id) SELECT 'SWIMLANE_RELATION', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'SWIMLANE_RELATION')
INSERT INTO id_gen (table_id, id) SELECT 'SWIMLANE_SETTINGS', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'SWIMLANE_SETTINGS')
INSERT INTO id_gen (table_id, id) SELECT 'SYMBOL', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'SYMBOL')
INSERT INTO id_gen (table_id, id) SELECT 'USER_IMAGE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'USER_IMAGE')
INSERT INTO id_gen (table_id, id) SELECT 'USER_LANGUAGE', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'USER_LANGUAGE')
INSERT INTO id_gen (table_id, id) SELECT 'VERTEX', 0 WHERE NOT EXISTS (SELECT 1 FROM id_gen WHERE table_id = 'VERTEX')

-- The schema version that this script creates: se.pelrabex.mt.server.DatabaseUpdater.DATABASE_VERSION.

INSERT INTO version (database_version) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM version)
