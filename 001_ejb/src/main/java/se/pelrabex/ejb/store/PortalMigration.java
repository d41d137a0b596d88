package se.pelrabex.ejb.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.persistence.EntityManager;
import javax.sql.DataSource;

import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.PermissionGroupEntity;
import se.pelrabex.ejb.entities.RepositoryAccessEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.MTServerException;

/**
 * Helper for migrating data from the old portal into the new portal.
 *
 */
class PortalMigration
{
    private EntityManager em;
    private DataSource dataSource;

    public PortalMigration( EntityManager em, DataSource dataSource ) {
        this.em = em;
        this.dataSource = dataSource;
    }

    /**
     * Returns all existing users in the old portal as a JSON data structure.
     *
     * @throws SQLException
     */
    Stream<JsonObjectBuilder> getExistingUsers() throws SQLException  {
        // Flags are carried as the strings "true" and "false" in the row map, so equals("true")
        // turns them back into booleans.
        return usersWithGlobalId().stream().map( (m) ->
            Json.createObjectBuilder()
                .add( "userId", m.get( "user-id" ) )
                .add( "email", m.get( "email" ) )
                .add( "firstName", m.get( "first-name" ) )
                .add( "lastName", m.get( "last-name" ) )
                .add( "admin", m.get( "admin" ).equals( "true" ) )
                .add( "manageRepositories", m.get( "manage-repositories" ).equals( "true" ) )
                .add( "acceptDrafts", m.get( "accept-drafts" ).equals( "true" ) )
        );
    }

    /**
     * Returns all existing groups and roles in the old portal as a JSON data
     * structure.  The JSON format of groups is: [ { "id": 1234, "uuid":
     * "xxxxxx", "name": "group name", "repositoryID": 1234567, "users":
     * [ "userid3", "userid4" ] }, ... ]
     *
     * The JSON format of roles is: [ { "uuid": "xxxxxxx", "name":
     * "repoName - roleName", "privilege": 4, "repositoryID": 1234567,
     * "users": [ "userid1", "userid2" ] }, ... ]
     */
    Stream<JsonObjectBuilder> getExistingGroups() throws SQLException {
        // Groups and roles share one map keyed by uuid. A role whose uuid equals a group's uuid
        // replaces that group.
        Map<String,JsonObjectBuilder> groupData = findGroups();
        groupData.putAll( findRoles() );

        Map<String,JsonArrayBuilder> groupUsers = findGroupUsers();
        groupUsers.putAll( findRoleUsers() );
        // Groups without members still get an empty "users" array.
        groupData.forEach( (groupId, group) ->
            group.add( "users",
                    Optional.ofNullable( groupUsers.get( groupId ) )
                    .orElse( Json.createArrayBuilder() ) ) );

        return groupData.values().stream();
    }

    /**
     * Migrate users from the old portal to the new portal. This method takes
     * the list of users in the given JSON object and for each user performs
     * one of four actions:
     *
     * (1) if a user has the same UUID in the current system, and if the user
     *     also occurs in the new item list, update the user properties
     *     according to the new item list;
     *
     * (2) if a user has the same e-mail as the current new item, and if the
     *     user also occurs in the new item list, update the user properties
     *     according to the new item list;
     *
     * (3) if a user in the current system matches neither UUID nor e-mail
     *     of any user in the new item list, disable the user;
     *
     * (4) if a user has a different UUID and different e-mail in both the
     *     current system and the new item list, add the new user.
     *
     * @param activation The JSON data containing { "users": [ ... ], ... }
     * @throws MTServerException
     */
    void migrateUsers( JsonObject activation ) throws MTServerException {
        // Create extended maps for new users.
        Map<String,JsonObject> newUsersByUUID = new HashMap<>();
        Map<String,JsonObject> newUsersByEmail = new HashMap<>();
        activation.getJsonArray( "users" ).stream()
            .map( JsonObject.class::cast )
            .forEach( (newUser) -> {
                // A duplicate uuid or e-mail in the list overwrites the earlier entry, so the last
                // occurrence wins. Step (4) iterates the uuid map only.
                newUsersByUUID.put( newUser.getString( "uuid" ), newUser );
                newUsersByEmail.put( newUser.getString( "email" ), newUser );
            } );

        // Find the existing users so that we can update/delete where needed.
        try {
            // Keys are user_id and values are global_id, which holds the e-mail and may be null.
            Map<String,String> existingUsersByUserId = existingIdAndEmail();
            // Users without an e-mail are filtered out because Collectors.toMap rejects null
            // values. Two existing users sharing one e-mail make toMap throw
            // IllegalStateException.
            Map<String,String> existingUsersByEmail = existingUsersByUserId.entrySet().stream()
                .filter( (idAndEmail) -> idAndEmail.getValue() != null )
                .collect( Collectors.toMap( Map.Entry::getValue, Map.Entry::getKey ) );
    
            // (3) Disable users that have disappeared in the new system.
            for ( Map.Entry<String,String> entry : existingUsersByUserId.entrySet() )
                if ( ! newUsersByUUID.containsKey( entry.getKey() ) &&
                        ! newUsersByEmail.containsKey( entry.getValue() ) )
                    disableUser( entry.getKey() );
    
            // (1+2) Update current users.
            for ( Map.Entry<String,String> entry : existingUsersByUserId.entrySet() ) {
                // A UUID match takes precedence over an e-mail match for the same existing user.
                if ( newUsersByUUID.containsKey( entry.getKey() ) ) {
                    JsonObject newUser = newUsersByUUID.get( entry.getKey() );
                    updateUserWithUUID( newUser );
                } else if ( newUsersByEmail.containsKey( entry.getValue() ) ) {
                    JsonObject newUser = newUsersByEmail.get( entry.getValue() );
                    // This path deletes the existing row and re-inserts the user under the new
                    // uuid, rather than updating it in place.
                    updateUserWithEmail( newUser );
                }
            }
    
            // (4) Create new users.
            for ( JsonObject user : newUsersByUUID.values() ) {
                // Both checks use the snapshot taken before the updates. A user replaced by e-mail
                // in step (2) is not in existingUsersByUserId under its new uuid, so the e-mail
                // check is what stops it being inserted a second time.
                if ( ! existingUsersByUserId.containsKey( user.getString( "uuid" ) ) &&
                        ! existingUsersByEmail.containsKey( user.getString( "email" ) ) )
                    createUser( user, getPrivilege( user ) );
            }
        } catch ( SQLException ex ) {
            throw new MTServerException( "Database error occurred while migrating users", ex );
        }
    }

    /**
     * These maps are instance state filled by migrateGroups. Entries persist for the life of this
     * object.
     */
    private Map<String,GroupEntity> groupsByUUID = new HashMap<>();
    private Map<String,GroupEntity> groupsByName = new HashMap<>();
    /**
     * Maps old users_group.group_id to the generated GroupEntity id.
     */
    private Map<Long,Long> groupIdMapping = new HashMap<>();

    /**
     * Migrate groups from the old portal to the new schema. This includes
     * creating new global groups that can be used in multiple repositories,
     * creating repository/group permissions for groups, creating repository/
     * group privileges for roles, updating the old resources to the global
     * group system, and applying schema changes to the database.
     *
     * Note that this method *must* be invoked after migrateUsers, because it
     * expects the database fk_user fields to contain uuids.
     */
    void migrateGroups( JsonObject activation ) throws MTServerException {
        try {
            // Fill existing groups indexed by uuid and group name.
            em.createQuery( "select g from GroupEntity g", GroupEntity.class )
                .getResultList().forEach( (group) -> {
                    // A later group with the same name replaces an earlier one in groupsByName.
                    groupsByUUID.put( group.getUuid(), group );
                    groupsByName.put( group.getName(), group );
                } );

            // Create all groups outlined in the activation object.
            activation.getJsonArray( "groups" ).stream()
                .map( JsonObject.class::cast )
                .forEach( (groupData) -> {
                    String uuid = groupData.getString( "uuid" );
                    String name = groupData.getString( "name" );
                    // A known uuid only renames the group. The old name key in groupsByName still
                    // points to the same entity.
                    if ( ! groupsByUUID.containsKey( uuid ) ) {
                        GroupEntity group = new GroupEntity();
                        group.setUuid( uuid );
                        group.setName( name );
                        em.persist( group );
                        groupsByUUID.put( group.getUuid(), group );
                        groupsByName.put( group.getName(), group );
                    } else {
                        groupsByUUID.get( uuid ).setName( name );
                        groupsByName.put( name, groupsByUUID.get( uuid ) );
                    }
                } );

            // Make the groups persistent.
            em.flush();

            // Migrate the database bits and schema.
            migrateRepoUsers();
            // These steps run in a fixed order. migratePermissionGroups fills groupIdMapping,
            // which migrateGroupReferences reads. updateSchema adds foreign keys that only hold
            // once references are remapped, and it drops the tables the earlier steps query, so it
            // must come last. The flush above comes first so that group.getId() returns the ids of
            // newly persisted groups.
            migratePermissionGroups();
            migrateRoles();
            migrateGroupReferences();
            updateSchema();
        } catch ( SQLException ex ) {
            throw new MTServerException( "Database error occurred while migrating groups", ex );
        }
    }

    private void migrateRepoUsers()
            throws SQLException {
        try ( Connection connection = dataSource.getConnection();
              Statement stat = connection.createStatement() ) {
            String sql = "select fk_repository, fk_user, privilege from repository_users";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() ) {
                    RepositoryEntity repo = em.find( RepositoryEntity.class, rset.getLong( 1 ) );
                    UserEntity user = em.find( UserEntity.class, rset.getString( 2 ) );
                    // Rows whose repository or user no longer resolves are skipped without notice.
                    // fk_user must already hold the uuid, since it is used as the UserEntity key.
                    if ( repo != null && user != null ) {
                        RepositoryAccessEntity access = new RepositoryAccessEntity();
                        access.setRepositoryEntity( repo );
                        access.setUserEntity( user );
                        access.setPrivilege( rset.getLong( 3 ) );
                        em.persist( access );
                        // Both sides of the relation are updated so the in-memory collections
                        // match what is persisted.
                        repo.getUsers().add( access );
                        user.getRepositories().add( access );
                    }
                }
            }
        }
    }

    private void migratePermissionGroups()
            throws MTServerException, SQLException {
        for ( JsonObject groupData : findGroups().values().stream().map( JsonObjectBuilder::build )
                .collect( Collectors.toList() ) ) {
            String name = groupData.getString( "name" );
            // The lookup is by name, so an old group matches only if some global group carries
            // exactly its name.
            GroupEntity group = groupsByName.get( name );
            if ( group == null )
                throw new MTServerException( "Could not find global group: " + name );
            // The old users_group id is mapped to the new global group id even when the repository
            // no longer exists. migrateGroupReferences uses this mapping to rewrite fk_group.
            groupIdMapping.put( groupData.getJsonNumber( "id" ).longValue(), group.getId() );
            RepositoryEntity repo = em.find( RepositoryEntity.class,
                    groupData.getJsonNumber( "repositoryID" ).longValue() );
            if ( repo != null ) {
                PermissionGroupEntity permGroup = new PermissionGroupEntity();
                permGroup.setRepositoryEntity( repo );
                permGroup.setGroupEntity( group );
                // 0x1f sets the five lowest permission bits, 31 in decimal.
                permGroup.setPermissions( 0x1f );
                em.persist( permGroup );
                repo.getPermissionGroups().add( permGroup );
            }
        }
    }

    private void migrateRoles() throws SQLException {
        findRoles().values().stream()
            .map( JsonObjectBuilder::build )
            .forEach( (roleData) -> {
                String uuid = roleData.getString( "uuid" );
                // Roles are matched by uuid first, then by the composed "repo - role" name.
                // IllegalStateException is used because the lambda cannot throw a checked
                // exception. It is not caught by the SQLException handler in migrateGroups.
                GroupEntity group = groupsByUUID.get( uuid );
                if ( group == null ) {
                    group = groupsByName.get( roleData.getString( "name" ) );
                    if ( group == null )
                        throw new IllegalStateException( "Could not find global group for role: " + uuid );
                }
                RepositoryEntity repo = em.find( RepositoryEntity.class,
                        roleData.getJsonNumber( "repositoryID" ).longValue() );
                if ( repo != null ) {
                    long privilege = roleData.getJsonNumber( "privilege" ).longValue();
                    RepositoryAccessEntity access = new RepositoryAccessEntity();
                    access.setRepositoryEntity( repo );
                    access.setGroupEntity( group );
                    access.setPrivilege( privilege );
                    em.persist( access );
                    // Only the repository side of the relation is updated in memory. The group is
                    // set on the access entity only.
                    repo.getUsers().add( access );
                }
            } );
    }

    private void migrateGroupReferences() throws SQLException {
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            // References to default groups and to groups of 'removed' repositories are cleared
            // first. findGroups skips those groups, so they never get an entry in groupIdMapping.
            stat.execute( "update model set fk_group = null where fk_group in "
                    + "(select group_id from users_group where repo_default = 1)" );
            stat.execute( "update symbol set fk_group = null where fk_group in "
                    + "(select group_id from users_group where repo_default = 1)" );
            stat.execute( "update external_doc set fk_group = null where fk_group in "
                    + "(select group_id from users_group where repo_default = 1)" );

            stat.execute( "update model set fk_group = null where fk_group in "
                    + "(select g.group_id from users_group g, repository r "
                        + "where g.fk_repository = r.id and r.uuid = 'removed')" );
            stat.execute( "update symbol set fk_group = null where fk_group in "
                    + "(select g.group_id from users_group g, repository r "
                        + "where g.fk_repository = r.id and r.uuid = 'removed')" );
            stat.execute( "update external_doc set fk_group = null where fk_group in "
                    + "(select g.group_id from users_group g, repository r "
                        + "where g.fk_repository = r.id and r.uuid = 'removed')" );

            // An empty mapping would produce "case fk_group end" and "in ()", which are not valid
            // SQL, so the remap runs only when at least one old group was mapped.
            if ( ! groupIdMapping.isEmpty() ) {
                // All three remaps use a single CASE statement per table rather than one update
                // per id. Old and new ids can overlap, and per-id updates could remap a row twice.
                // Example: the mapping {12→5, 13→7} yields "case fk_group when 12 then 5 when 13
                // then 7 end where fk_group in (12,13)".
                String cases = groupIdMapping.entrySet().stream()
                    .map( (e) -> " when " + e.getKey() + " then " + e.getValue() )
                    .collect( Collectors.joining() );
                String keys = groupIdMapping.keySet().stream()
                    .map( String::valueOf ).collect( Collectors.joining( "," ) );
                stat.execute( "update model set fk_group = case fk_group" + cases +
                        " end where fk_group in (" + keys + ")" );
                stat.execute( "update symbol set fk_group = case fk_group" + cases +
                        " end where fk_group in (" + keys + ")" );
                stat.execute( "update external_doc set fk_group = case fk_group" + cases +
                        " end where fk_group in (" + keys + ")" );
            }
        }
    }

    private void updateSchema() throws SQLException {
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            // Adding these constraints fails if any fk_group still holds an id with no
            // customer_group row, so this depends on migrateGroupReferences having run.
            stat.execute( "alter table model add constraint model_group "
                    + "foreign key (fk_group) references customer_group (id) on delete set null" );
            stat.execute( "alter table symbol add constraint symbol_group "
                    + "foreign key (fk_group) references customer_group (id) on delete set null" );
            stat.execute( "alter table external_doc add constraint external_doc_group "
                    + "foreign key (fk_group) references customer_group (id) on delete set null" );

            stat.execute( "drop table roles" );
            stat.execute( "drop table user_roles" );
            stat.execute( "drop table users_group" );
            stat.execute( "drop table users_group_user" );
            stat.execute( "drop table repository_users" );
        }
    }

    /**
     * Returns a map containing user id as key and user e-mail as value. If no
     * e-mail exists for a user, the value will be null.
     */
    private Map<String,String> existingIdAndEmail() throws SQLException {
        Map<String,String> result = new HashMap<>();
        try ( Connection connection = dataSource.getConnection();
              Statement stat = connection.createStatement() ) {
            String sql = "select user_id, global_id from users";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() )
                    result.put( rset.getString( "user_id" ), rset.getString( "global_id" ) );
            }
        }
        return result;
    }

    /**
     * If an existing user has the same email as the given user, this method
     * creates the new user, moves all references from the existing user to
     * the new user and then deletes the existing user.
     */
    private void updateUserWithEmail( JsonObject user ) throws SQLException {
        // Find the old user id for this e-mail address
        String currentUserId;
        try ( Connection connection = dataSource.getConnection() ) {
            String sql = "select user_id from users where global_id = ?";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString( 1, user.getString( "email" ) );
                try ( ResultSet rs = stat.executeQuery() ) {
                    // The return value of next() is not checked. A row is expected because the
                    // caller matched this e-mail against the snapshot.
                    rs.next();
                    currentUserId = rs.getString( "user_id" );
                }
            }
        }

        // Clear the user e-mail so that we can add the new user.
        try ( Connection connection = dataSource.getConnection() ) {
            // This clears global_id on every row carrying this e-mail, so the insert below can
            // reuse the e-mail.
            String sql = "update users set disabled = 1, global_id = null, "
                    + "privilege = 0 where global_id = ?";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString( 1, user.getString( "email" ) );
                stat.execute();
            }
        }

        // Re-create and update all references to the data.
        createUser( user, getPrivilege( user ) );
        String newUserId = user.getString( "uuid" );
        // Every reference is moved from the old user_id to the new uuid before the old row is
        // deleted below.
        updateUserDependency( "external_doc", "fk_owner", currentUserId, newUserId );
        updateUserDependency( "external_doc", "fk_created_by", currentUserId, newUserId );
        updateUserDependency( "external_doc", "fk_last_modified_by", currentUserId, newUserId );
        updateUserDependency( "maintainers", "fk_user", currentUserId, newUserId );
        updateUserDependency( "model", "fk_owner", currentUserId, newUserId );
        updateUserDependency( "model", "fk_created_by", currentUserId, newUserId );
        updateUserDependency( "model", "fk_last_modified_by", currentUserId, newUserId );
        updateUserDependency( "model", "locked_by", currentUserId, newUserId );
        updateUserDependency( "user_roles", "fk_user", currentUserId, newUserId );
        updateUserDependency( "repository", "fk_owner", currentUserId, newUserId );
        updateUserDependency( "repository_users", "fk_user", currentUserId, newUserId );
        updateUserDependency( "revision_log_item", "fk_user", currentUserId, newUserId );
        updateUserDependency( "symbol", "fk_owner", currentUserId, newUserId );
        updateUserDependency( "symbol", "fk_created_by", currentUserId, newUserId );
        updateUserDependency( "symbol", "fk_last_modified_by", currentUserId, newUserId );
        updateUserDependency( "symbol", "locked_by", currentUserId, newUserId );
        updateUserDependency( "users_group_user", "fk_user", currentUserId, newUserId );
        updateUserDependency( "subscribers", "fk_user", currentUserId, newUserId );
        // Deletion comes last so that no table still points at the old user_id.
        try ( Connection connection = dataSource.getConnection() ) {
            String sql = "delete from users where user_id = ?";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString( 1, currentUserId );
                stat.execute();
            }
        }
    }

    private void updateUserDependency( String table, String column,
            String currentUserId, String newUserId ) throws SQLException {
        try ( Connection connection = dataSource.getConnection() ) {
            // Table and column names are spliced into the SQL text. Only the constant names listed
            // in updateUserWithEmail are passed in.
            String sql = "update " + table + " set " + column + " = ? where " + column + " = ?";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString( 1, newUserId );
                stat.setString( 2, currentUserId );
                stat.execute();
            }
        }
    }

    /**
     * Inserts a user into the old user table.
     */
    private void createUser( JsonObject user, int privilege ) throws SQLException {
        try ( Connection connection = dataSource.getConnection() ) {
            // The e-mail is stored in global_id. The user starts enabled, with last_seen,
            // group_ids and avatar left null.
            String sql = "insert into users (user_id, first_name, last_name, "
                    + "administrator, privilege, disabled, last_seen, global_id, "
                    + "group_ids, avatar) values (?,?,?,?,?,?,?,?, NULL, NULL)";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString( 1, user.getString( "uuid" ) );
                stat.setString( 2, user.getString( "firstName" ) );
                stat.setString( 3, user.getString( "lastName" ) );
                stat.setInt( 4, user.getBoolean( "admin" ) ? 1 : 0 );
                stat.setInt( 5, privilege );
                stat.setInt( 6, 0 );
                stat.setNull( 7, Types.BIGINT );
                stat.setString( 8, user.getString( "email" ) );
                stat.execute();
            }
        }
    }

    /**
     * Disables the user with the given id, clearing its e-mail and setting
     * its privilege to 0.
     */
    private void disableUser( String userId ) throws SQLException {
        try ( Connection connection = dataSource.getConnection() ) {
            // The row is kept rather than deleted, so existing references to this user_id stay
            // valid. Clearing global_id removes it from usersWithGlobalId.
            String sql = "update users set disabled = 1, global_id = null, "
                    + "privilege = 0 where user_id = ?";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString(1, userId );
                stat.execute();
            }
        }
    }

    /**
     * Updates the user with the given UUID.
     */
    private void updateUserWithUUID( JsonObject user ) throws SQLException {
        try ( Connection connection = dataSource.getConnection() ) {
            // Re-enables the user, since step (3) or an earlier run may have disabled it. The JSON
            // uuid must equal the existing user_id.
            String sql = "update users set disabled = 0, global_id = ?, "
                + "first_name = ?, last_name = ?, administrator = ?, "
                + "privilege = ? where user_id = ?";
            try ( PreparedStatement stat = connection.prepareStatement( sql ) ) {
                stat.setString( 1, user.getString( "email" ) );
                stat.setString( 2, user.getString( "firstName" ) );
                stat.setString( 3, user.getString( "lastName" ) );
                stat.setInt( 4, user.getBoolean( "admin" ) ? 1 : 0 );
                stat.setInt( 5, getPrivilege( user ) );
                stat.setString( 6, user.getString( "uuid" ) );
                stat.execute();
            }
        }
    }

    /**
     * Bit 1 is manageRepositories and bit 2 is acceptDrafts, and a missing key counts as false.
     * Example: both true gives 1 + 2 = 3. usersWithGlobalId decodes these same bits.
     */
    private int getPrivilege( JsonObject user ) {
        int priv = 0;
        if ( user.getBoolean( "manageRepositories", false ) )
            priv++;
        if ( user.getBoolean( "acceptDrafts", false ) )
            priv += 2;
        return priv;
    }

   /**
     * Returns a list of all users who have a global uuid, indexed by attribute.
     */
    private List<Map<String,String>> usersWithGlobalId() throws SQLException {
        List<Map<String,String>> result = new ArrayList<>();
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            // Only enabled users with an e-mail in global_id are exported.
            String sql = "select user_id, first_name, last_name, "
                    + "administrator, global_id, privilege from users "
                    + "where global_id is not null and disabled = 0";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() ) {
                    Map<String,String> map = new HashMap<>();
                    map.put( "user-id",     rset.getString( "user_id" ) );
                    map.put( "first-name",  rset.getString( "first_name" ) );
                    map.put( "last-name",   rset.getString( "last_name" ) );
                    map.put( "admin",
                            rset.getBoolean( "administrator" ) ? "true" : "false" );
                    map.put( "email",       rset.getString( "global_id" ) );

                    int privilege = rset.getInt( "privilege" );
                    // The privilege bits are decoded here. Example: 3 sets both flags, and 2 sets
                    // only accept-drafts.
                    map.put( "manage-repositories", Boolean.toString( (privilege & 1) != 0 ) );
                    map.put( "accept-drafts",       Boolean.toString( (privilege & 2) != 0 ) );

                    result.add( map );
                }
            }
        }
        return result;
    }

    /**
     * Finds all defined non-default groups and returns them in a map indexed by
     * the group uuid.
     */
    private Map<String,JsonObjectBuilder> findGroups() throws SQLException {
        Map<String,JsonObjectBuilder> result = new HashMap<>();
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            // Default groups and groups of repositories marked 'removed' are excluded. A repeated
            // uuid keeps the last row.
            String sql = "select g.group_id, g.uuid, g.group_name, r.id "
                    + "from users_group g, repository r where g.repo_default = 0 "
                    + "and g.fk_repository = r.id and r.uuid <> 'removed'";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() ) {
                    long id = rset.getLong( 1 );
                    String uuid = rset.getString( 2 );
                    // The key is the group uuid, and "id" carries the old numeric group_id that
                    // migratePermissionGroups maps.
                    result.put( uuid, Json.createObjectBuilder()
                            .add( "id", id )
                            .add( "uuid", uuid )
                            .add( "name", rset.getString( 3 ) )
                            .add( "repositoryID", rset.getLong( 4 ) ) );
                }
            }
        }
        return result;
    }

    private Map<String,JsonObjectBuilder> findRoles() throws SQLException {
        Map<String,JsonObjectBuilder> result = new HashMap<>();
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            String sql = "select r.uuid, r.role_name, r.privilege, "
                    + "rp.id, rp.name from roles r, repository rp "
                    + "where r.fk_repository = rp.id "
                    + "and rp.uuid <> 'removed'";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() ) {
                    String uuid = rset.getString( 1 );
                    String roleName = rset.getString( 2 );
                    long privilege = rset.getLong( 3 );
                    long repoID = rset.getLong( 4 );
                    String repoName = rset.getString( 5 );
                    // The role name is composed as "repoName - roleName". migrateRoles falls back
                    // to this name when the uuid is unknown.
                    result.put( uuid, Json.createObjectBuilder()
                            .add( "uuid", uuid )
                            .add( "name", repoName + " - " + roleName )
                            .add( "privilege", privilege )
                            .add( "repositoryID", repoID ) );
                }
            }
        }
        return result;
    }

    /**
     * Finds all group-to-user references and returns them in an array builder
     * that can be inserted into a group object builder.
     */
    private Map<String,JsonArrayBuilder> findGroupUsers() throws SQLException {
        Map<String,JsonArrayBuilder> result = new HashMap<>();
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            // This query has no default or removed filter. Member lists for groups absent from
            // findGroups are simply left unused.
            String sql = "select g.uuid, gu.fk_user from users_group g, "
                    + "users_group_user gu where gu.fk_group = g.group_id";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() ) {
                    String groupId = rset.getString( 1 );
                    String userId = rset.getString( 2 );
                    // One array is created per group on first sight, and user ids are appended in
                    // result-set order.
                    result.computeIfAbsent( groupId, (key) -> Json.createArrayBuilder() ).add( userId );
                }
            }
        }
        return result;
    }

    /**
     * Finds all role-to-user references and returns them in an array builder
     * that can be inserted into a group object builder.
     */
    private Map<String,JsonArrayBuilder> findRoleUsers() throws SQLException {
        Map<String,JsonArrayBuilder> result = new HashMap<>();
        try ( Connection connection = dataSource.getConnection() ;
              Statement stat = connection.createStatement() ) {
            String sql = "select r.uuid, ru.fk_user from roles r, "
                    + "user_roles ru where ru.fk_roles = r.id";
            try ( ResultSet rset = stat.executeQuery( sql ) ) {
                while ( rset.next() ) {
                    String roleId = rset.getString( 1 );
                    String userId = rset.getString( 2 );
                    result.computeIfAbsent( roleId, (key) -> Json.createArrayBuilder() ).add( userId );
                }
            }
        }
        return result;
    }

}
