/*
 * Manages users, groups and their access to repositories through the entity manager `em`, and
 * returns them as `ValueMap` objects, either as headers or as full maps. Reads use named or inline
 * JPQL queries wrapped in `JPQLResultSet`, whose columns are read strictly in order, so each
 * query's column order must match the reader that consumes it. Most writes that change a
 * repository's users, groups or permissions first check `Privilege.MANAGE_USERS` through
 * `getPrivileges`. Privilege bitmasks are kept per repository, merged from direct user rows and,
 * for the calling user, from group rows. `isLocalRepository()` switches some paths: a local store
 * skips privilege loading, and only a local store allows `initLocalUser`.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.Privileges.Privilege;
import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.PermissionGroupEntity;
import se.pelrabex.ejb.entities.RepositoryAccessEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.UserSettingEntity;
import se.pelrabex.ejb.entities.UserSettingId;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.ValueMap.Type;

/**
 * Service implementation that works on the entity manager and session helpers from
 * `AbstractDBService` (`em`, `getPrivileges`, `getUserId`, `getGroupIDs`, `isLocalRepository`).
 */
public class DBUserService extends AbstractDBService implements UserService {

    private static final String SQL_USER_PRIVILEGES_FROM_ROLES
        = "SELECT    ur.fk_user, r.fk_repository, r.privilege "
        + "FROM    roles r, user_roles ur "
        + "WHERE    ur.fk_roles = r.id AND    ur.fk_user IN ?";

    public DBUserService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public void addUserToRepository(long repositoryID, String userId) {
        // Nothing here checks for a null entity, so both ids are expected to exist.
        UserEntity user = em.find(UserEntity.class, userId);
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryID);
        // A null result means the user has no direct access row yet, and only then is anything
        // written, so a repeated call is a no-op.
        RepositoryAccessEntity userAccess
            = getRepositoryUserAccess(repositoryID, userId);
        if (userAccess == null) {
            // Draft repositories skip the permission check, so anyone may add users to a draft.
            if (!repo.isDraft()) {
                Privileges priv = getPrivileges(repositoryID);
                if (priv == null || !priv.hasPrivilege(Privilege.MANAGE_USERS)) {
                    throw new AccessDeniedException(
                        "No permission to add user to repository.");
                }
            }
            userAccess = new RepositoryAccessEntity(user, repo);
            // New direct access always starts with this fixed privilege mask. Callers change it
            // later through `saveUser`'s added and removed maps.
            userAccess.setPrivilege(96L);
            em.persist(userAccess);
            // Both sides of the relation are updated in memory, so collections that are already
            // loaded show the new row without a reload.
            repo.getUsers().add(userAccess);
            user.getRepositories().add(userAccess);
        }
    }

    @Override
    public void removeUserFromRepository(long repositoryID, String userId) {
        // The permission check comes before any lookup. A caller without `MANAGE_USERS` gets
        // `AccessDeniedException` even if the user has no access row.
        Privileges priv = getPrivileges(repositoryID);
        if (priv != null && priv.hasPrivilege(Privilege.MANAGE_USERS)) {
            UserEntity user = em.find(UserEntity.class, userId);
            RepositoryAccessEntity userAccess
                = getRepositoryUserAccess(repositoryID, userId);
            // A missing access row is silently accepted: the method still returns normally.
            if (userAccess != null) {
                em.remove(userAccess);
            }
            return;
        }
        throw new AccessDeniedException(
            "No permission to remove user from repository.");
    }

    public void removeGroupFromRepository(long repositoryID, long groupID) {
        Privileges priv = getPrivileges(repositoryID);
        // Same guard as user removal. A missing group access row is silently ignored.
        if (priv != null && priv.hasPrivilege(Privilege.MANAGE_USERS)) {
            GroupEntity group = em.find(GroupEntity.class, groupID);
            RepositoryAccessEntity groupAccess
                = getRepositoryGroupAccess(repositoryID, groupID);
            if (groupAccess != null) {
                loadUserAccess(repositoryID);
                em.remove(groupAccess);
                // The flush pushes the delete to the database right away, so later queries in the
                // same transaction no longer see the group's access.
                em.flush();
            }
            return;
        }
        throw new AccessDeniedException(
            "No permission to remove user from repository.");
    }

    public List<String> getUserNames(boolean includeDisabled) {
        // `includeDisabled` only chooses between two named queries, so the result is a list of
        // user ids with or without disabled users.
        return em.createNamedQuery(includeDisabled
            ? "UserService.listUserIds" : "UserService.listUserIdsNonDisabled")
            .getResultList();
    }



    @Override
    public List<ValueMap> getUserHeaders(List<String> userIds) {
        // Privileges are not loaded here (`false`), and map order is not kept, so the result order
        // may differ from `userIds`.
        return new ArrayList<>(getUsersImpl(userIds, false).values());
    }

    public List<ValueMap> getUserHeadersInRepository(long repoID) {
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("UserService.listUserHeadersInRepository")
                .setParameter("repositoryID", repoID).getResultList());
        // The headers are built first, then indexed by `userId` so that `loadPrivileges` can
        // attach privilege maps to the same objects held in `result`. If a user id appears twice,
        // only the last map gets them.
        List<ValueMap> result = getUserHeadersFromResult(rs);

        Map<String, ValueMap> mappedResult = new HashMap<>();
        for (ValueMap map : result) {
            String username = map.getString("userId");
            mappedResult.put(username, map);
        }
        loadPrivileges(mappedResult);
        return result;
    }

    public List<ValueMap> getUsersInRepository(
        long repoID, boolean includeGroupAccess
    ) {
        // On a server store with group access included, the user set comes from `loadUserAccess`,
        // which also counts members of granted groups. Otherwise only users with a direct access
        // row are returned.
        if (includeGroupAccess && !isLocalRepository()) {
            return getUsers(
                new ArrayList<>(loadUserAccess(repoID).keySet()));
        }
        // `peek` changes the existing header maps in place to `FULL`. The privileges loaded by
        // `getUserHeadersInRepository` stay attached.
        return getUserHeadersInRepository(repoID).stream()
            .peek(vm -> vm.setType(Type.FULL))
            .collect(Collectors.toList());
    }

    public List<ValueMap> getGroupsInRepository(long repoID) {
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("UserService.listGroupsInRepository")
                .setParameter("repositoryID", repoID)
                .getResultList());
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            // Java evaluates arguments left to right, so the columns are read as id, uuid, name
            // and privilege mask, in the order the named query returns them.
            result.add(groupVM(rs.nextLong(),
                rs.nextString(), rs.nextString(), repoID, rs.nextLong(), null));
        }
        return result;
    }

    public List<ValueMap> getPermissionGroups(long repoID) {
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("UserService.listPermissionGroups")
                .setParameter("repositoryID", repoID)
                .getResultList());
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            // Same positional read as `getGroupsInRepository`, but the fourth column is the
            // integer permission mask and privileges are left null.
            result.add(groupVM(rs.nextLong(),
                rs.nextString(), rs.nextString(), repoID, null, rs.nextInteger()));
        }
        return result;
    }

    public List<ValueMap> getUsers(List<String> userIds) {
        // Unlike `getUserHeaders`, this loads privileges (`true`) and then marks every map `FULL`.
        Map<String, ValueMap> headers = getUsersImpl(userIds, true);
        for (ValueMap vm : headers.values()) {
            vm.setType(ValueMap.Type.FULL);
        }
        return new ArrayList<>(headers.values());
    }

    public void saveUser(ValueMap vm) {
        String userId = vm.getString("userId");
        UserEntity user = em.find(UserEntity.class, userId);
        // Only value maps whose entity type name is exactly "UserEntity" are accepted. The lookup
        // above runs before this check.
        if (!"UserEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a user value map, type is: \""
                + vm.getEntityTypeName() + "\"");
        }
        // A new user needs a non-header map and an unused id. Only the names are taken from the
        // map, and the privilege and settings maps are ignored on creation.
        if (Boolean.TRUE.equals(vm.getBoolean("new"))) {
            if (vm.getType() == Type.HEADER) {
                throw new IllegalArgumentException("Cannot save a header value map");
            }
            if (user != null) {
                throw new RuntimeException("username taken");
            }
            user = new UserEntity(userId,
                vm.getString("firstName"), vm.getString("lastName"),
                false, true);
            em.persist(user);
        } else {
            // For existing users the map holds changes only: per-repository sets of bits to add,
            // sets of bits to remove, and settings.
            if (user == null) {
                throw new IllegalArgumentException("User not found: " + userId);
            }
            Map<Long, Set<Long>> addedPrivileges = vm.getMap("addedPrivileges");
            if (addedPrivileges != null) {
                for (RepositoryAccessEntity repoUser
                    : user.getRepositories()) {
                    // Only repositories where the user already has an access row are changed. Keys
                    // for other repositories are ignored, and each changed repository needs
                    // `MANAGE_USERS`.
                    if (addedPrivileges.containsKey(repoUser.getRepositoryEntity().getId())) {
                        checkManageUsers(repoUser.getRepositoryEntity().getId());
                        long bits = repoUser.getPrivilege();
                        for (long addedBit
                            : addedPrivileges.get(repoUser.getRepositoryEntity().getId())) {
                            // automatically be able to release if can translate
                            if (addedBit == Privilege.LANGUAGE_EDIT.bit()) {
                                addedBit |= Privilege.THROW_OUT.bit();
                            }
                            // Additions are applied before removals below, so a bit present in
                            // both maps for the same repository ends up cleared.
                            bits |= addedBit;
                        }
                        repoUser.setPrivilege(bits);
                    }
                }
            }

            Map<Long, Set<Long>> removedPrivileges
                = vm.getMap("removedPrivileges");
            if (removedPrivileges != null) {
                for (RepositoryAccessEntity repoUser
                    : user.getRepositories()) {
                    if (removedPrivileges.containsKey(repoUser.getRepositoryEntity().getId())) {
                        checkManageUsers(repoUser.getRepositoryEntity().getId());
                        long bits = repoUser.getPrivilege();
                        for (long removedBit
                            : removedPrivileges.get(repoUser.getRepositoryEntity().getId())) {
                            // Each listed bit is cleared with AND-NOT. For example, current 0b1110
                            // with removed 0b0100 gives 0b1010. The bit added together with
                            // `LANGUAGE_EDIT` is not removed with it.
                            bits &= ~removedBit;
                        }
                        repoUser.setPrivilege(bits);
                    }
                }
            }
            Map<String, String> settings = vm.getMap("settings");
            // Settings are only written when users save themselves. The settings map of anyone
            // else's save is ignored.
            if (userId.equals(getUserId()) && settings != null) {
                settings.forEach((key, value) -> {
                    UserSettingEntity setting = em.find(
                        UserSettingEntity.class,
                        new UserSettingId(userId, key));
                    // A non-blank value creates or updates the setting, and a null or blank value
                    // deletes an existing one. A blank value for a setting that does not exist
                    // does nothing.
                    if (setting == null && value != null && !value.isBlank()) {
                        setting = new UserSettingEntity(userId, key);
                        setting.setValue(value);
                        em.persist(setting);
                    } else if (value != null && !value.isBlank()) {
                        setting.setValue(value);
                    } else if (setting != null) {
                        em.remove(setting);
                    }
                });
            }
        }
    }

    public void saveGroup(ValueMap vm) {
        // An unknown group id makes the method return without error. A map without `repositoryID`
        // also changes nothing.
        GroupEntity group = em.find(GroupEntity.class, vm.getLong("id"));
        if (group == null) {
            return;
        }

        Long repositoryId = vm.getLong("repositoryID");
        if (repositoryId != null) {
            Privileges repoPrivileges = getPrivileges(repositoryId);
            if (repoPrivileges == null
                || !repoPrivileges.hasPrivilege(Privilege.MANAGE_USERS)) {
                throw new AccessDeniedException(
                    "No permission to update group in repository.");
            }

            // A null `privileges` entry leaves group access untouched. Otherwise the mask replaces
            // the stored one completely, or a new access row is created with it.
            Long privBits = vm.getLong("privileges");
            if (privBits != null) {
                RepositoryAccessEntity groupAccess
                    = getRepositoryGroupAccess(repositoryId, group.getId());

                if (groupAccess != null) {
                    groupAccess.setPrivilege(privBits);
                } else {
                    RepositoryEntity repository = em.find(
                        RepositoryEntity.class, repositoryId);

                    groupAccess = new RepositoryAccessEntity(group, repository);
                    groupAccess.setPrivilege(privBits);
                    em.persist(groupAccess);
                    repository.getUsers().add(groupAccess);
                }
            }

            // Setting permissions for a group that has none yet creates its permission group and
            // turns permissions on for the repository.
            Integer permissionBits = vm.getInteger("permissions");
            if (permissionBits != null) {
                PermissionGroupEntity permissionGroup
                    = getPermissionGroup(repositoryId, group.getId());
                if (permissionGroup != null) {
                    permissionGroup.setPermissions(permissionBits);
                } else {
                    RepositoryEntity repository = em.find(
                        RepositoryEntity.class, repositoryId);
                    permissionGroup = new PermissionGroupEntity(group, repository);
                    permissionGroup.setPermissions(permissionBits);
                    em.persist(permissionGroup);
                    repository.getPermissionGroups().add(permissionGroup);
                    repository.setEnablePermissions(true);
                }
            }
        }
    }

    public void removePermissionsGroup(long repositoryId, long groupId) {
        Privileges repoPrivileges = getPrivileges(repositoryId);
        if (repoPrivileges == null
            || !repoPrivileges.hasPrivilege(Privilege.MANAGE_USERS)) {
            throw new AccessDeniedException(
                "No permission to update group in repository.");
        }
        // `getPermissionGroup` returns null for no row and also for several rows, and in both
        // cases nothing is removed or cleared.
        PermissionGroupEntity permissionGroup
            = getPermissionGroup(repositoryId, groupId);
        if (permissionGroup != null) {
            em.remove(permissionGroup);
            // The entity is also removed from the repository's loaded collection, so the emptiness
            // check below sees the current state.
            permissionGroup.getRepositoryEntity().getPermissionGroups()
                .remove(permissionGroup);
            // Once the last permission group is gone, the repository's permission feature is
            // switched off again, mirroring `saveGroup` turning it on.
            if (permissionGroup.getRepositoryEntity().getPermissionGroups()
                .isEmpty()) {
                permissionGroup.getRepositoryEntity().setEnablePermissions(false);
            }

            // Bulk updates then unlink the group from charts, symbols and external documents in
            // this repository. These JPQL updates bypass the persistence context, so loaded
            // entities are not refreshed.
            em.createQuery("update ChartModelEntity m set m._group = null where m.repositoryID = :repo and m.groupID = :group")
                .setParameter("repo", repositoryId)
                .setParameter("group", groupId)
                .executeUpdate();

            em.createQuery("update SymbolEntity s set s._group = null where s.repositoryID = :repo and s.groupID = :group")
                .setParameter("repo", repositoryId)
                .setParameter("group", groupId)
                .executeUpdate();

            em.createQuery("update ExternalDocEntity d set d._group = null where d.repositoryID = :repo and d.groupID = :group")
                .setParameter("repo", repositoryId)
                .setParameter("group", groupId)
                .executeUpdate();
        }

    }

    /**
     * The stored permission mask of the group is copied onto every chart, symbol and external
     * document of that group in the repository. Without a permission group nothing changes.
     */
    public void updateContentPermissions(long repositoryId, long groupId) {
        Privileges repoPrivileges = getPrivileges(repositoryId);
        if (repoPrivileges == null
            || !repoPrivileges.hasPrivilege(Privilege.MANAGE_USERS)) {
            throw new AccessDeniedException(
                "No permission to update group in repository.");
        }
        PermissionGroupEntity permissionGroup
            = getPermissionGroup(repositoryId, groupId);
        if (permissionGroup != null) {
            int permissions = permissionGroup.getPermissions();
            em.createQuery("update ChartModelEntity m set m.permissions = :perm where m.repositoryID = :repoID and m.groupID = :groupID")
                .setParameter("repoID", repositoryId)
                .setParameter("groupID", groupId)
                .setParameter("perm", permissions)
                .executeUpdate();
            em.createQuery("update SymbolEntity s set s.permissions = :perm where s.repositoryID = :repoID and s.groupID = :groupID")
                .setParameter("repoID", repositoryId)
                .setParameter("groupID", groupId)
                .setParameter("perm", permissions)
                .executeUpdate();
            em.createQuery("update ExternalDocEntity d set d.permissions = :perm where d.repositoryID = :repoID and d.groupID = :groupID")
                .setParameter("repoID", repositoryId)
                .setParameter("groupID", groupId)
                .setParameter("perm", permissions)
                .executeUpdate();
        }
    }

    public ValueMap initLocalUser(String userId, String email,
        String firstName, String lastName) {
        if (!isLocalRepository()) {
            throw new IllegalStateException("Cannot update user on server.");
        }

        // All users are loaded because this method rewrites every row: it clears the email
        // elsewhere, enables one user and disables the rest.
        List<UserEntity> users = em.createQuery("select u from UserEntity u", UserEntity.class).getResultList();
        UserEntity currentUser = null;
        // Clearing `globalID` on any other user with the same email first leaves the email on the
        // current user only.
        if (email != null) {
            for (UserEntity user : users) {
                if (email.equals(user.getGlobalID())) {
                    user.setGlobalID(null);
                }
            }
        }

        for (UserEntity user : users) {
            if (userId.equals(user.getUserId())) {
                user.setDisabled(false);
                user.setFirstName(firstName);
                user.setLastName(lastName);
                user.setGlobalID(email);
                currentUser = user;
            } else {
                user.setDisabled(true);
            }
        }
        // If no user with this id exists, a new one is created. Every previously existing user has
        // already been disabled in the loop above.
        if (currentUser == null) {
            currentUser
                = new UserEntity(userId, firstName, lastName, true, false);
            currentUser.setGlobalID(email);
            em.persist(currentUser);
        }
        // On a local store `loadPrivileges` returns early, so the returned full map carries no
        // privileges.
        return getUsers(Arrays.asList(userId)).get(0);
    }

    @Override
    public List<ValueMap> getGroups(List<Long> idList) {
        // An empty id list returns a fresh empty list, so the query never runs with an empty IN
        // parameter.
        return idList.isEmpty() ? new ArrayList<>()
            : getGroupsFromResult(
            new JPQLResultSet(
                em.createNamedQuery("UserService.listGroupHeaders")
                    .setParameter("idList", idList)
                    .getResultList())
        );
    }

    public List<ValueMap> getAllGroups() {
        return getGroupsFromResult(
            new JPQLResultSet(
                em.createNamedQuery("UserService.listAllGroupHeaders")
                    .getResultList())
        );
    }

    public Collection<RepositoryAccessEntity> loadRepositoryAccess(
        long repositoryId
    ) {
        return em.createQuery(
            "select ra from RepositoryAccessEntity ra where ra.repositoryID = :repoID",
            RepositoryAccessEntity.class)
            .setParameter("repoID", repositoryId)
            .getResultList();
    }

    /**
     * Builds a map from each user id to the sources of that user's access: the user's own id for a
     * direct row, and each granted group's uuid for access through a group. For example, user "a"
     * with groups "g1,g2", a direct row and a row for g2 gives {a: {a, g2}}.
     */
    public Map<String, Set<String>> loadUserAccess(long repositoryId) {
        Map<String, Set<String>> result = new HashMap<>();
        Map<String, Set<String>> userGroups = new HashMap<>();
        // Only enabled users with a non-null comma-separated `groups` column are read here, so
        // disabled users never gain access through a group.
        JPQLResultSet rs = new JPQLResultSet(
            em.createQuery(
                "select u.userId, u.groups from UserEntity u"
                    + " where u.disabled = false and u.groups is not null")
            .getResultList());
        while (rs.nextRow()) {
            userGroups.put(rs.nextString(), Arrays.stream(rs.nextString().split(","))
                .collect(Collectors.toSet()));
        }
        loadRepositoryAccess(repositoryId)
            .forEach(access -> {
                if (access.getUserEntity() != null) {
                    boolean disabled
                        = access.getUserEntity().isDisabled();
                    // Disabled users with a direct access row are left out of the result.
                    if (!disabled) {
                        String userId = access.getUserEntity().getUserId();
                        result
                            .computeIfAbsent(userId, key -> new HashSet<>())
                            .add(userId);
                    }
                } else if (access.getGroupEntity() != null) {
                    userGroups.forEach((userId, groups) -> {
                        // A group row is matched against each user's group set by the group's
                        // uuid, not its numeric id.
                        String groupId = access.getGroupEntity().getUuid();
                        if (groups.contains(groupId)) {
                            result
                                .computeIfAbsent(userId, key -> new HashSet<>())
                                .add(groupId);
                        }
                    });
                }
            });
        return result;
    }


    public Map<String, String> getUserSettings() {
        Map<String, String> result = new HashMap<>();
        // Column pairs are read as key, then value, for the calling user only. A repeated key
        // would keep the last value.
        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("UserService.settings")
                .setParameter("userId", getUserId())
                .getResultList());
        while (rs.nextRow()) {
            result.put(rs.nextString(), rs.nextString());
        }
        return result;
    }

    // PRIVATES

    private void checkManageUsers(long repositoryId) {
        // Shared check used by `saveUser` for each repository whose privileges change.
        Privileges priv = getPrivileges(repositoryId);
        if (priv == null || !priv.hasPrivilege(Privilege.MANAGE_USERS)) {
            throw new AccessDeniedException(
                "No permission to update user in repository.");
        }
    }

    private List<ValueMap> getUserHeadersFromResult(JPQLResultSet rs) {
        List<ValueMap> list = new ArrayList<>();
        while (rs.nextRow()) {
            list.add(createUserHeaderValueMap(rs));
        }
        return list;
    }

    private Map<String, ValueMap> getUsersImpl(
        List<String> userNames, boolean loadPrivileges) {

        Map<String, ValueMap> result = new HashMap<>();

        // An empty id list returns an empty map without running the query with an empty IN list.
        if (!userNames.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(
                em.createNamedQuery("UserService.listUserHeaders")
                    .setParameter("userIds", userNames)
                    .getResultList());

            while (rs.nextRow()) {
                ValueMap map = createUserHeaderValueMap(rs);
                // The result is keyed by `userId`, so `loadPrivileges` can match rows from the
                // privilege query back to their maps.
                result.put(map.getString("userId"), map);
            }
            if (loadPrivileges) {
                loadPrivileges(result);
            }
        }
        return result;
    }

    private void loadPrivileges(Map<String, ValueMap> userIDtoUserVM) {
        // Nothing to do for an empty map, and a local store never loads privileges.
        if (userIDtoUserVM.isEmpty() || isLocalRepository()) {
            return;
        }

        JPQLResultSet rs = new JPQLResultSet(
            em.createNamedQuery("UserService.userPrivileges")
                .setParameter("userIds", userIDtoUserVM.keySet())
                .getResultList());
        // Each row is (user id, repository id, mask). The masks are added to a raw `privileges`
        // map keyed by repository id, which is created on first use.
        while (rs.nextRow()) {
            String username = rs.nextString();
            long repoID = rs.nextLong();
            long priv = rs.nextLong();
            ValueMap vm = userIDtoUserVM.get(username);
            if (vm != null) {
                Map privMap = vm.getMap("privileges");
                if (privMap == null) {
                    privMap = new HashMap<>();
                    vm.putMap("privileges", privMap);
                }
                privMap.put(repoID, priv);
            }
        }

        // Group privileges are only merged for the calling user, using the session's group ids.
        if (userIDtoUserVM.containsKey(getUserId())) {
            // set privileges from roles
            rs = new JPQLResultSet(
                em.createNamedQuery("UserService.groupPrivileges")
                    .setParameter("groupIds", getGroupIDs())
                    .getResultList());
            while (rs.nextRow()) {
                long repoID = rs.nextLong();
                long priv = rs.nextLong();

                ValueMap vm = userIDtoUserVM.get(getUserId());
                Map<Long, Long> privMap = vm.getMap("privileges");
                if (privMap == null) {
                    privMap = new HashMap<>();
                    vm.putMap("privileges", privMap);
                }
                // When the user already has a direct mask for the repository, it is merged with
                // the group mask. Otherwise the group mask is used as is.
                if (privMap.containsKey(repoID)) {
                    long current = privMap.get(repoID);
                    // bits in invertedBits are combined with AND, all other bits with OR
                    long invertedBits = 2944L;
                    // `^` binds tighter than `|`, so this is (current ^ invertedBits) | (priv ^
                    // invertedBits). Flipping, OR-ing and flipping back gives AND on the masked
                    // bits, because NOT a OR NOT b equals NOT (a AND b). With a one-bit mask, a
                    // masked bit set in current but not in priv gives flipped values 0 and 1, OR
                    // gives 1, and the flip back gives 0.
                    current = current ^ invertedBits
                        | priv ^ invertedBits;
                    current = current ^ invertedBits;
                    privMap.put(repoID, current);
                } else {
                    privMap.put(repoID, priv);
                }
            }
        }

        while (rs.nextRow()) {
            String username = rs.nextString();
            long repoID = rs.nextLong();
            long priv = rs.nextLong();
            String groupId = rs.nextString();
            ValueMap vm = userIDtoUserVM.get(username);
            if (vm != null && isUserInRole(groupId)) {
            }
        }
    }

    private List<ValueMap> getGroupsFromResult(JPQLResultSet rs) {
        List<ValueMap> list = new ArrayList<>();
        while (rs.nextRow()) {
            // Reads id, uuid and name positionally for each row. No repository, privilege or
            // permission fields are set.
            list.add(groupVM(rs));
        }
        return list;
    }

    private ValueMap createUserHeaderValueMap(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "UserEntity");
        // Eleven columns are read in a fixed order: id, first and last name, admin flag, server
        // privileges, last seen, disabled flag, global id, group list and avatar. The named
        // queries that feed this must return them in exactly that order.
        map.putString("userId", rs.nextString());
        map.putString("firstName", rs.nextStringNotNull());
        map.putString("lastName", rs.nextStringNotNull());
        map.putBoolean("admin", rs.nextBoolean());
        map.putLong("serverPrivileges", rs.nextLong());
        Long lastSeen = rs.nextLong();
        // The raw last-seen value is not stored; only the derived logged-in flag is.
        map.putBoolean("loggedIn", UserEntity.isLoggedIn(lastSeen));
        // The database column means disabled, so it is inverted into `enabled`.
        map.putBoolean("enabled", !rs.nextBoolean());
        map.putString("globally_unique_user_identifier", rs.nextString());
        String groupIds = rs.nextString();
        // A null group column becomes an empty set. Otherwise the comma-separated ids are split
        // into a set, for example "g1,g2" gives {g1, g2}.
        map.putSet("groups", (groupIds == null)
            ? new HashSet<>()
            : Arrays.stream(groupIds.split(",")).collect(Collectors.toSet()));
        map.putString("avatar24", rs.nextString());
        return map;
    }

    private ValueMap groupVM(JPQLResultSet rs) {
        return groupVM(rs.nextLong(), rs.nextString(), rs.nextString(), null, null, null);
    }

    /**
     * Always builds a `FULL` group map. Optional fields are only added when they are not null, so
     * a missing key means "not loaded" rather than zero.
     */
    private ValueMap groupVM(
        long id, String uuid, String name, Long repoId, Long privileges, Integer permissions) {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
        map.putLong("id", id);
        map.putString("uuid", uuid);
        map.putString("name", name);
        if (repoId != null) {
            map.putLong("repositoryID", repoId);
        }
        if (privileges != null) {
            map.putLong("privileges", privileges);
        }
        if (permissions != null) {
            map.putInteger("permissions", permissions);
        }
        return map;
    }

    private RepositoryAccessEntity getRepositoryUserAccess(
        long repositoryId, String userId) {
        // No row and more than one row both give null, and callers treat null as "no access row".
        try {
            return em.createQuery(
                "select ra from RepositoryAccessEntity ra"
                    + " where ra.repositoryID = :repo"
                    + " and ra.userID = :user", RepositoryAccessEntity.class)
                .setParameter("repo", repositoryId)
                .setParameter("user", userId)
                .getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
            return null;
        }
    }

    private RepositoryAccessEntity getRepositoryGroupAccess(
        long repositoryId, long groupId) {
        // Same null behaviour as the user lookup, matched on the group id.
        try {
            return em.createQuery(
                "select ra from RepositoryAccessEntity ra"
                    + " where ra.repositoryID = :repo"
                    + " and ra.groupID = :group", RepositoryAccessEntity.class)
                .setParameter("repo", repositoryId)
                .setParameter("group", groupId)
                .getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
            return null;
        }
    }

    private PermissionGroupEntity getPermissionGroup(
        long repositoryId, long groupId) {
        // Same null behaviour. Callers create a new permission group or skip work when this
        // returns null.
        try {
            return em.createQuery(
                "select pg from PermissionGroupEntity pg"
                    + " where pg.repositoryID = :repo"
                    + " and pg.groupID = :group", PermissionGroupEntity.class)
                .setParameter("repo", repositoryId)
                .setParameter("group", groupId)
                .getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
            return null;
        }
    }

}
