/*
 * Holds this server's identity and key material, and copies users and groups from the AS service
 * into the local database. Identity and keys come from stored settings through a named query and
 * are cached in fields after the first read. getServerPublicKey can skip that cache.
 * syncUsersAndGroups first gets a bearer token from the IDP in a two-step public-key login that
 * answers the challenge with an RSA-signed JWT. With that token it reads AS users and groups, then
 * creates, updates, disables or removes the matching entities. Exceptions thrown during the sync
 * are logged as warnings and not passed to the caller.
 */
package se.pelrabex.ejb.store;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.security.DeclareRoles;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonStructure;
import javax.json.JsonWriter;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.ServerSettingEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.UserSubscriberEntity;
import se.pelrabex.ejb.injection.AsHost;
import se.pelrabex.ejb.injection.IdpHost;
import se.pelrabex.security.api.JwtClaims;
import se.pelrabex.security.api.Jwts;
import se.pelrabex.security.api.Security;
import se.pelrabex.security.api.keys.AsymmetricKey;

/**
 * This singleton bean contains the server's public and private keypair used
 * for communication with IDP, and synchronizes AS users and groups with this
 * store.
 */
@DeclareRoles({"USER", "ADMIN"})
@Singleton
public class MTServerBean implements MTServerLocal {
  
  // Cached on first use. A setting that is missing leaves the field null, so the next call queries
  // again.
  private String serverId;
  private PublicKey serverPublicKey;

  private String idpUser;
  private PrivateKey idpUserPrivateKey;
  private PublicKey idpUserPublicKey;
  
  @Inject
  private Logger LOG;

  @EJB
  private MTUserLocal userBean;

  @PersistenceContext(unitName = "modeling-tool-PU")
  private EntityManager em;

  @Inject
  private AsHost asHost;

  @Inject
  private IdpHost idpHost;

  @Override
  public String getServerId() {
    if (serverId == null) {
      serverId = getSetting("auth.server-id");
    }
    return serverId;
  }

  @Override
  public PublicKey getServerPublicKey(boolean useCachedKey) {
    // Reloads when nothing is cached or the caller passes false. If the setting is missing, the
    // earlier cached key (possibly null) is returned unchanged.
    if (serverPublicKey == null || !useCachedKey) {
      String keyData = getSetting("auth.public-key");
      if (keyData != null) {
        serverPublicKey = Security.getPublicKey(keyData);
      }
    }
    return serverPublicKey;
  }

  @Override
  public String getIdpUser() {
    if (idpUser == null) {
      idpUser = getSetting("auth.server-id");
    }
    return idpUser;
  }

  @Override
  public PrivateKey getIdpUserPrivateKey() {
    if (idpUserPrivateKey == null) {
      // Parsed once and then reused for every JWT that createSignedJwt signs.
      idpUserPrivateKey = Security.getPrivateKey(getSetting("idp-user.private-key"));
    }
    return idpUserPrivateKey;
  }

  @Override
  public PublicKey getIdpUserPublicKey() {
    if (idpUserPublicKey == null) {
      idpUserPublicKey = Security.getPublicKey(getSetting("idp-user.public-key"));
    }
    return idpUserPublicKey;
  }

  @Override
  public PublicKey getIdpPublicKey() {
    // Connect to IDP to get it!
    try (InputStream in = new URL(idpHost.url() + "/idp-web/ws/api/v1/keys").openStream()) {
      // The value must start with the PEM BEGIN line, because the cut starts at that line's
      // length. For "-----BEGIN PUBLIC KEY-----XYZ-----END PUBLIC KEY-----" only "XYZ" is parsed.
      String key = Json.createReader(in).readObject().getString("public-key");
      String start = "-----BEGIN PUBLIC KEY-----";
      String end = "-----END PUBLIC KEY-----";
      key = key.substring(start.length(), key.indexOf(end));
      return Security.getPublicKey(key);
    } catch (final Exception ex) {
      // Network, JSON and key-parsing failures all surface as one unchecked exception, with the
      // cause attached.
      throw new RuntimeException("Failed to fetch IDP public key.", ex);
    }
  }

  // Runs in a container transaction, so the entity changes below are flushed together. When no IDP
  // token is obtained, nothing is read or changed.
  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void syncUsersAndGroups() {
    try {
      String accessToken = getIdpAccessToken();
  
      if (accessToken != null) {
        String url = asHost.url() + "/as-web/ws/api/v1/users/me/servers/" + getServerId() + "/users";

        // Collectors.toMap throws IllegalStateException on a duplicate key. A repeated uuid from
        // AS, or a repeated user id or global id in the database, therefore aborts the whole sync
        // through the outer catch.
        Map<String, JsonObject> actualUsers = getList(url, accessToken).stream()
                .collect(Collectors.toMap(o -> o.getString("uuid"), o -> o));
        List<UserEntity> currentUsers = userBean.getUsers();
        Map<String, UserEntity> usersById = currentUsers.stream()
                .collect(Collectors.toMap(UserEntity::getUserId, u -> u));
        Map<String, UserEntity> usersByMail = currentUsers.stream()
                .filter(u -> u.getGlobalID() != null)
                .collect(Collectors.toMap(UserEntity::getGlobalID, u -> u));

        // Check that all actual users are in our db (inserting them if not)
        // and make sure that the data in our db is correct
        for (JsonObject userData : actualUsers.values()) {
          UserEntity user = usersById.get(userData.getString("uuid"));
          if (user == null) {
            // Ok, let's create them in our db with whatever information
            // including their presently attached subscriber
            user = new UserEntity();
            user.setUserId(userData.getString("uuid"));
            em.persist(user); // to make subscriber parent persisted before child
          }

          String email = userData.getString("email");
          if (!Objects.equals(user.getGlobalID(), email)) {
            UserEntity currentWithEmail = usersByMail.get(email);
            if (currentWithEmail != null) {
              // Another user in this db with the same email as the user we're 
              // about to add. The user from AS is trusted in this case.
              // But if that user has an subscriber, that subscriber should
              // follow the newborn user (instead of the conflicting one)
              if (currentWithEmail.getSubscriber() != null) {
                UserSubscriberEntity subscriberEntity = currentWithEmail.getSubscriber();
                user.setSubscriber(subscriberEntity);
                subscriberEntity.setUser(user);
                currentWithEmail.setSubscriber(null);
              }
              // Cleared so that two rows never share the email. usersByMail is not updated and
              // still maps the email to this earlier holder.
              currentWithEmail.setGlobalID(null);
            }
            user.setGlobalID(email);
          }
          user.setDisabled(false);
          // JsonObject.getBoolean and getString throw when a field is missing or has the wrong
          // type, which stops the sync for every remaining user.
          user.setAdministrator(userData.getBoolean("admin"));
          user.setFirstName(userData.getString("first-name"));
          user.setLastName(userData.getString("last-name"));
          user.setPrivilege(getPrivilege(userData));
          user.setGroups(userData.getString("groups")); // delimited list of group-names
          // A JSON null leaves the stored avatar unchanged, and a blank string clears it.
          if (!userData.isNull("avatar24")) {
            String imgData = userData.getString("avatar24");
            if (imgData.isBlank()) {
              user.setAvatar24(null);
            }
            else {
              user.setAvatar24(userData.getString("avatar24"));
            }
          }
          // Looks for a subscriber already linked to a user with this global id and relinks it
          // here. getSingleResult throws if more than one matches. When none matches, a new
          // subscriber is created for this user.
          if (user.getSubscriber() == null) {
            try {
              UserSubscriberEntity subscriber =
                      em.createQuery("select s from UserSubscriberEntity s where s.user.globalID = :email", UserSubscriberEntity.class)
                              .setParameter("email", user.getGlobalID())
                              .getSingleResult();
              user.setSubscriber(subscriber);
              subscriber.setUser(user);
            }
            catch (NoResultException ex) {
              UserSubscriberEntity subscriber = new UserSubscriberEntity(user);
              em.persist(subscriber);
            }
          }
        }

        // Check that we not have any users in our db that are not in actualUsers
        for (UserEntity user : currentUsers) {
          // A local user missing from the AS list is disabled and loses its global id, so it
          // cannot win a later email conflict.
          if (!actualUsers.containsKey(user.getUserId())) {
            UserSubscriberEntity subscriber = user.getSubscriber();
            if (subscriber != null) {
              user.setSubscriber(null);
              // Checked before the global id is cleared below. So the subscriber is deleted only
              // for users that already had no global id; other users only detach it.
              if (user.getGlobalID() == null) {
                // User from our database is disabled and has no global id,
                // so its subscriber is removed
                LOG.log(Level.WARNING, String.format("Removing subscriber previously attached to user '%s' since that user is disabled and global_id is NULL", user.getUserId()));
                em.remove(subscriber);
              }
            }
            user.setGlobalID(null);
            user.setDisabled(true);
          }
        }

        // And groups
        url = asHost.url() + "/as-web/ws/api/v1/users/me/groups";

        // Group names keyed by the uuid taken from each group's asset path, compared against the
        // local groups keyed by uuid.
        Map<String, String> actualGroups = getList(url, accessToken).stream()
                .collect(Collectors.toMap(this::getGroupId, o -> o.getString("name")));
        Map<String, GroupEntity> currentGroups = userBean.getGroups().stream()
                .collect(Collectors.toMap(GroupEntity::getUuid, Function.identity()));

        actualGroups.forEach((uuid, name) -> {
          GroupEntity group = currentGroups.get(uuid);
          if (group == null) {
            group = new GroupEntity();
            group.setUuid(uuid);
            em.persist(group);
          }
          group.setName(name);
        });

        // Remove groups not known by AS anymore.
        for (GroupEntity group : currentGroups.values()) {
          // A group that AS no longer lists is unlinked from repositories and from rows in other
          // tables, then deleted.
          if (!actualGroups.containsKey(group.getUuid())) {
            List<RepositoryEntity> repositories =
                    em.createQuery("select distinct pg.repositoryEntity from PermissionGroupEntity pg where pg.groupEntity = :group",
                            RepositoryEntity.class)
                    .setParameter("group", group)
                    .getResultList();
            // Every repository here reaches this group through a permission group. A size of 1
            // therefore means this group is the only one, and permissions are switched off rather
            // than left with no group.
            for (RepositoryEntity r : repositories) {
              // Disable permissions if this group is the repository's only permission group
              if (r.getPermissionGroups().size() == 1) {
                r.setEnablePermissions(false);
              }
            }

            // References in model, symbol and external_doc are set to null before the group row is
            // removed, so no row still points at the deleted group.
            em.createNativeQuery("update model set fk_group = null where fk_group = " + group.getId()).executeUpdate();
            em.createNativeQuery("update symbol set fk_group = null where fk_group = " + group.getId()).executeUpdate();
            em.createNativeQuery("update external_doc set fk_group = null where fk_group = " + group.getId()).executeUpdate();
            em.remove(group);
          }
        }
      }
    }
    catch (Exception ex) {
      // Swallowed after logging. Changes made before the failure stay in the persistence context
      // of the surrounding transaction.
      LOG.log(Level.WARNING, "Failed syncing users from AS.", ex);
    }
  }

  private String getGroupId(JsonObject group) {
    // Expects a path such as "/groups/abc" and returns "abc". The prefix length is cut without
    // checking what it contains.
    return group.getString("asset").substring("/groups/".length());
  }

  private int getPrivilege(final JsonObject user) {
    // Two bit flags: manage-repositories adds 1 and accept-drafts adds 2, so a user with both gets
    // 3.
    int priv = 0;
    if (user.getBoolean("manage-repositories")) {
      priv++;
    }
    if (user.getBoolean("accept-drafts")) {
      priv += 2;
    }
    return priv;
  }

  private String getSetting(final String key) {
    try {
      // Returns null when no row has this key. If several rows match, NonUniqueResultException is
      // not caught here.
      return em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
              .setParameter("key", key)
              .getSingleResult()
              .getValue();
    }
    catch (final NoResultException ex) {
      return null;
    }
  }

  private void addSetting(final String key, final String value) {
    ServerSettingEntity s = new ServerSettingEntity();
    s.setKey(key);
    s.setValue(value);
    em.persist(s);
  }

  // Three calls: post the login name, answer the returned challenge at the returned path, then
  // exchange the AUTHENTICATED bearer for a token. Null from any step, or an unexpected challenge
  // type, yields null.
  private String getIdpAccessToken() throws Exception {
    // 1) Perform handshake with IDP
    String idpUrl = idpHost.url() + "/idp-web/ws/api/v1";

    JsonObject loginName = Json.createObjectBuilder()
            .add("login-name", getIdpUser())
            .build();

    JsonObject response = post(idpUrl + "/login", null, loginName);
    if (response != null) {
      String challengeType = response.getString("challenge-type");
      if (!"PUBLIC_KEY".equals(challengeType)) {
        LOG.log(Level.WARNING, "Unrecognized challenge-type: " + challengeType);
        return null;
      }

      String path = response.getString("path");
      String bearer = response.getString("bearer");

      // 2) Prove our identity with a signed JWT
      JsonObject challenge = Json.createObjectBuilder()
              .add("challenge", createSignedJwt())
              .add("challenge-type", challengeType)
              .build();

      // The path comes from the first response and is appended to the IDP base URL. The bearer
      // from step 1 authorizes this call.
      response = post(idpUrl + path, bearer, challenge);
      if (response == null) {
        return null;
      }
      challengeType = response.getString("challenge-type");
      if ("AUTHENTICATED".equals(challengeType)) {
        // Authenticated, fetch JWT
        bearer = response.getString("bearer");
        // The bearer issued after authentication is used only to fetch the final token.
        response = getObject(idpUrl + "/token", bearer);
        if (response != null) {
          return response.getString("bearer");
        }
      }
      else {
        LOG.log(Level.WARNING, "Not authenticated with public key, challenge is: " + challengeType);
      }
    }

    return null;
  }

  private JsonObject post(String url, String bearer, final JsonObject payload) throws Exception {
    // Returns the parsed body only on status 200. Any other status is logged and returns null
    // instead of throwing.
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setUseCaches(false);
    conn.setDefaultUseCaches(false);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    if (bearer != null) {
      conn.setRequestProperty("Authorization", "Bearer " + bearer);
    }

    // Closing the writer sends the JSON body before getResponseCode waits for the reply.
    try (JsonWriter writer = Json.createWriter(conn.getOutputStream())) {
      writer.writeObject(payload);
    }

    if (conn.getResponseCode() == 200) {
      return Json.createReader(conn.getInputStream()).readObject();
    }
    else {
      LOG.log(Level.WARNING, "Call to " + url + " failed with response code = " + conn.getResponseCode());
    }

    return null;
  }

  private JsonObject getObject(String url, String bearer) throws Exception {
    return (JsonObject) get(url, bearer);
  }

  private List<JsonObject> getList(String url, String bearer) throws Exception {
    // When get returns null, or returns an object instead of an array, this throws. Inside
    // syncUsersAndGroups that ends in the outer catch.
    return ((JsonArray) get(url, bearer)).getValuesAs(JsonObject.class);
  }

  private JsonStructure get(String url, String bearer) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setUseCaches(false);
    conn.setDefaultUseCaches(false);
    conn.setRequestMethod("GET");
    if (bearer != null) {
      conn.setRequestProperty("Authorization", "Bearer " + bearer);
    }

    if (conn.getResponseCode() == 200) {
      // read() returns either an object or an array, so the callers can cast to the shape they
      // expect.
      return Json.createReader(conn.getInputStream()).read();
    }
    else {
      LOG.log(Level.WARNING, "Call to " + url + " failed with response code = " + conn.getResponseCode());
    }

    return null;
  }

  private String createSignedJwt() throws Exception {
    // Issuer and subject are both the IDP user. The JWT is signed with the stored key pair and is
    // valid from now for two minutes.
    final AsymmetricKey keyPair = AsymmetricKey.from(getIdpUserPrivateKey(), getIdpUserPublicKey());
    Instant now = Instant.now();
    JwtClaims claims = JwtClaims.withIssuer(getIdpUser())
            .subject(getIdpUser())
            .issuedAt(now)
            .expiresAt(now.plus(Duration.ofMinutes(2))) // TODO make offset configurable!
            .build();
    return Jwts.signRSA(claims, keyPair);
  }

}
