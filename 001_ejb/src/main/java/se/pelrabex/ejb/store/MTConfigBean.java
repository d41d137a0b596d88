/*
 * Holds server-level configuration in a container-managed singleton: identity, activation and
 * upgrade history. Settings live as key-value rows, read by getSetting and upserted by
 * writeSetting in the caller's transaction. getServerInfo bundles counts, versions and a Base64
 * registration blob from getRegistrationData, which carries the server ID, a stored public key
 * and, until merged, the existing users and groups. activate takes the reply, checks that it names
 * this server, stores the returned public key and runs the user and group migrations once each,
 * recording flags so later calls skip them. Of the public methods, all but getServerId require the
 * CONFIG role.
 */
package se.pelrabex.ejb.store;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.stream.JsonParsingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import se.pelrabex.ejb.entities.ServerSettingEntity;
import se.pelrabex.ejb.injection.IdpHost;
import se.pelrabex.ejb.pojos.MTServerException;
import se.pelrabex.ejb.pojos.PaginationResponse;
import se.pelrabex.ejb.pojos.ServerInfo;
import se.pelrabex.ejb.pojos.ServerUpgrade;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.security.api.JWTException;
import se.pelrabex.security.api.keys.AsymmetricKey;

@DeclareRoles("CONFIG")
@Singleton
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class MTConfigBean implements MTConfigLocal {

    /**
     * Cached server ID, filled on the first getServerId call and kept for the singleton's
     * lifetime.
     */
    private String serverId;

    @Inject
    private Logger LOG;
    @Inject
    private IdpHost idpHost;

    @EJB
    private MTUserLocal userBean;

    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    @Resource(name = "jdbc/mt-server")
    private DataSource dataSource;

    @Override
    public String getServerId() {
        // Generates and stores a random UUID the first time no ID is stored; later calls return
        // the cached value without a query.
        if (serverId == null) {
            serverId = getSetting("auth.server-id");
            if (serverId == null) {
                serverId = UUID.randomUUID().toString();
                writeSetting("auth.server-id", serverId);
            }
        }
        return serverId;
    }

    @Override
    @RolesAllowed("CONFIG")
    public ServerInfo getServerInfo() throws MTServerException {
        try {
            // Counts only enabled users that have a global ID.
            long userCount = (long) em.createQuery("select count(u) from UserEntity u where u.disabled = false and u.globalID is not null").getSingleResult();

            ServerInfo info = new ServerInfo();
            info.setServerId(getServerId());
            // The server counts as activated once activate has stored the public-key setting.
            info.setActivated(getSetting("auth.public-key") != null);
            info.setVersion(StoreService.SERVER_VERSION.toString());
            info.setDbVersion(getDbVersion());
            info.setActiveUsers(userCount);
            info.setRepositories(getRepositoryCount());
            info.setIdpHost(idpHost.url());
            // Building registration data may create and store a key pair, so this read call can
            // write settings.
            info.setRegistration(getRegistrationData());

            return info;

        } catch (SQLException ex) {
            throw new MTServerException("Error occurred while fetching server related details form the database", ex);
        }
    }

    @Override
    @RolesAllowed("CONFIG")
    public PaginationResponse getUpgradeHistory(final int startAt, final int maxResults) {

        // The total is counted separately so the page can report it alongside a window of at most
        // maxResults rows starting at startAt, newest target version first.
        Query query = em.createNativeQuery("select count(*) from version_history");
        long total = ((Number) query.getSingleResult()).longValue();

        query = em.createNativeQuery("select from_version, to_version,updated_time, message, success "
                + "from version_history order by to_version desc");
        query.setFirstResult(startAt);
        query.setMaxResults(maxResults);

        PaginationResponse result = new PaginationResponse();
        result.setTotal(total);
        result.setStartAt(startAt);
        result.setMaxResults(maxResults);
        // Each row maps positionally: from and to versions, update time as an ISO date with the
        // time dropped, message, and success as a number where any value above zero means true.
        result.setData(((Stream<Object[]>) query.getResultStream())
                .map(row -> new ServerUpgrade(
                        ((Number) row[0]).intValue(),
                        ((Number) row[1]).intValue(),
                        formatDate(row[2]),
                        (String) row[3],
                        ((Number) row[4]).intValue() > 0
                ))
                .collect(Collectors.toUnmodifiableList()));
        return result;
    }

    @Override
    @RolesAllowed("CONFIG")
    public void activate(String activationData) throws MTServerException {
        try {
            // Expects Base64 of UTF-8 JSON holding serverId and publicKey; bad Base64 or malformed
            // JSON surfaces as MTServerException through the catch below.
            String json = new String(Base64.getDecoder().decode(activationData), Charset.forName("UTF-8"));
            JsonObject activation = Json.createReader(new StringReader(json)).readObject();

            // Compares with the stored setting, not getServerId, so a server that has never stored
            // an ID rejects any activation.
            if (!activation.getString("serverId").equals(getSetting("auth.server-id"))) {
                throw new MTServerException("Activation data is not meant for this server");
            }

            writeSetting("auth.public-key", activation.getString("publicKey"));

            PortalMigration migrator = new PortalMigration(em, dataSource);

            // Each migration runs only while its flag is unset, and the flag is written right
            // after it, so a repeated activation skips work already done.
            if (!isUsersMerged()) {
                migrator.migrateUsers(activation);
                writeSetting("auth.users-merged", "true");
            }

            if (!isGroupsMerged()) {
                migrator.migrateGroups(activation);
                writeSetting("auth.groups-merged", "true");
            }

        } catch (SQLException ex) {
            throw new MTServerException("Database error occurred while activating server", ex);
        } catch (JsonParsingException | IllegalArgumentException ex) {
            throw new MTServerException("Error occurred while decoding activation data", ex);
        }
    }

    private int getDbVersion() throws SQLException {
        // Plain JDBC on the data source reads the first column of the first row of the version
        // table; try-with-resources closes all three objects.
        try (Connection connection = dataSource.getConnection(); Statement stat = connection.createStatement(); ResultSet rs = stat.executeQuery("select database_version from version");) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private long getRepositoryCount() {
        return (long) em.createQuery("select count(r) from RepositoryEntity r where r.uuid <> :removedUUID and r.draft = false").setParameter("removedUUID", "removed").getSingleResult();
    }

    private String getRegistrationData() throws MTServerException {
        try {
            String privateKey = getSetting("idp-user.private-key");
            String publicKey = getSetting("idp-user.public-key");

            // The key pair is created only when either half is missing, and both halves are stored
            // as Base64 of their encoded form.
            if (privateKey == null || publicKey == null) {
                AsymmetricKey keyPair = AsymmetricKey.create();
                privateKey = privateKeyString(keyPair.privateKey());
                writeSetting("idp-user.private-key", privateKey);
                publicKey = publicKeyString(keyPair.publicKey());
                writeSetting("idp-user.public-key", publicKey);
            }

            String serverVersion = StoreService.SERVER_VERSION.toString();
            int dbVersion = getDbVersion();

            PortalMigration migrator = new PortalMigration(em, dataSource);

            JsonArrayBuilder userArray = Json.createArrayBuilder();

            // Users and groups are listed only while not yet merged; afterwards the arrays are
            // empty.
            if (!isUsersMerged()) {
                migrator.getExistingUsers().forEach(userArray::add);
            }

            JsonArrayBuilder groupArray = Json.createArrayBuilder();

            if (!isGroupsMerged()) {
                migrator.getExistingGroups().forEach(groupArray::add);
            }

            StringWriter sw = new StringWriter();
            Json.createWriter(sw).writeObject(Json.createObjectBuilder()
                    .add("serverId", getServerId())
                    .add("publicKey", publicKey)
                    .add("serverVersion", serverVersion)
                    .add("dbVersion", dbVersion)
                    .add("users", userArray)
                    .add("groups", groupArray)
                    .build());

            // The JSON object is returned as Base64 of its UTF-8 bytes, the same wrapping that
            // activate decodes.
            return Base64.getEncoder().encodeToString(sw.toString().getBytes("UTF-8"));
        } catch (SQLException ex) {
            throw new MTServerException("Database error occurred while creating server registration data", ex);
        } catch (UnsupportedEncodingException | JWTException ex) {
            throw new MTServerException("Error occurred while generating keys", ex);
        }
    }

    /*
     * Settings
     * 
     * auth.server-id - current UUID for server instance
     * auth.public-key  - The public key used by the IDP
     * 
     */
    private boolean isUsersMerged() throws SQLException {
        return "true".equals(getSetting("auth.users-merged"));
    }

    private boolean isGroupsMerged() throws SQLException {
        return "true".equals(getSetting("auth.groups-merged"));
    }

    /**
     * Returns null when no setting row has the key.
     */
    private String getSetting(String key) {
        return getSettingImpl(key).map(ServerSettingEntity::getValue).orElse(null);
    }

    /**
     * Upserts: an absent key gets a new persisted entity first, then the value is set on the
     * managed entity and written with the transaction.
     */
    private void writeSetting(String key, String value) {
        ServerSettingEntity s = getSettingImpl(key).orElseGet(() -> {
            ServerSettingEntity newSetting = new ServerSettingEntity();
            newSetting.setKey(key);
            em.persist(newSetting);
            return newSetting;
        });
        s.setValue(value);
    }

    private Optional<ServerSettingEntity> getSettingImpl(String key) {
        try {
            return Optional.of(em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class).setParameter("key", key).getSingleResult());
        } catch (NoResultException ex) {
            return Optional.empty();
        }
    }

    private String publicKeyString(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    private String privateKeyString(PrivateKey privateKey) {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /**
     * Accepts the two forms a driver may return for the time column and keeps only the date part;
     * any other value, null included, throws.
     */
    private String formatDate(Object date) {
        if (date instanceof LocalDateTime) {
            return ((LocalDateTime) date).format(DateTimeFormatter.ISO_DATE);
        } else if (date instanceof Timestamp) {
            return ((Timestamp) date).toLocalDateTime().format(DateTimeFormatter.ISO_DATE);
        }
        throw new IllegalArgumentException("Invalid date: " + date);
    }

}
