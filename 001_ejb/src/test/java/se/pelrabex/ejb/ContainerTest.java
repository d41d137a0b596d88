package se.pelrabex.ejb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.Language;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.MTRepositoryLocal;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.stubs.SignInStub;

/**
 * One container per test JVM on an in-memory database, with an SMTP server and the sign-in stand-in.
 * Tests log in with {@link #login} and look beans up with {@link #bean}; the helpers below set up data through the
 * program's own code.
 */
public abstract class ContainerTest {

    /**
     * Static, so one container and one database serve every test class in the JVM.
     */
    protected static EJBContainer container;
    protected static GreenMail smtp;
    protected static SignInStub signIn;
    protected static Path signInData;

    private InitialContext ctx;

    @BeforeAll
    static void boot() throws Exception {
        // boot runs before each test class, and only the first one starts anything.
        if (container != null) {
            return;
        }
        // A free port is picked, so parallel JVMs don't clash. The port is read back when the
        // container is booted.
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        signInData = Files.createTempFile("sign-in", ".json");
        Files.writeString(signInData, "{\"groups\": [], \"users\": []}");
        // Port 0 here too. signIn.port() gives the real one.
        signIn = SignInStub.start(0, signInData);
        String host = "http://localhost:" + signIn.port();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes. Without it, the data would vanish between calls.
        container = Start.boot("jdbc:h2:mem:mt;DB_CLOSE_DELAY=-1", Map.of(
            "smtpHost", "localhost",
            "smtpPort", Integer.toString(smtp.getSmtp().getPort()),
            "idpHost", host,
            "asHost", host,
            "approveHost", "approve.example.com"));
    }

    /** Logs in as a realm user; the login holds until the test ends. */
    protected void login(String user) throws Exception {
        // Closes any earlier login first, so only one context is open.
        logout();
        ctx = Start.login(user, user);
    }

    @AfterEach
    void logout() throws Exception {
        // Setting ctx to null makes a second call a no-op.
        if (ctx != null) {
            ctx.close();
            ctx = null;
        }
    }

    protected <T> T bean(String name, Class<T> type) throws Exception {
        // The JNDI name picks the bean's view by its interface after the "!".
        return type.cast(container.getContext().lookup(Start.MODULE + name + "!" + type.getName()));
    }

    /** Calls a store service through {@code MTStorageLocal.call}, with no groups and no client call. */
    protected Object call(String service, String method, Object... args) throws Exception {
        // No groups and no client call are passed.
        return bean("MTStorageBean", MTStorageLocal.class).call(Set.of(), null, service, method, args);
    }

    /**
     * Creates a repository with one language, English, owned by a new user, and returns it as its owner reads it
     * (id, snapshot ids, languages). Log in first as a user who may create users and repositories.
     */
    protected Repository createRepository(String name) throws Exception {
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        UserEntity owner = new UserEntity();
        // Random suffixes keep users and repositories unique in the database that all tests share.
        owner.setUserId(name + "-" + UUID.randomUUID());
        owner.setGroups("");
        String ownerId = users.createUser(new User(owner));
        MTRepositoryLocal repositories = bean("MTRepositoryBean", MTRepositoryLocal.class);
        Repository repository = new Repository();
        repository.setName(name + " " + UUID.randomUUID());
        Language english = new Language();
        english.setName("English");
        english.setLocale("en_GB");
        repository.setLanguages(List.of(english));
        long repositoryId = repositories.createRepository(repository, users.getUser(ownerId));
        // Read back as the owner, so the snapshot and language ids are filled in.
        return repositories.getRepositoryForUser(repositoryId, ownerId);
    }

    /** A new object's value map: id 0, the repository and a fresh uuid. */
    protected static ValueMap object(String entity, long repositoryId) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, entity);
        // With id 0 the save creates an object. With an existing id it updates it.
        vm.putLong("id", 0L);
        vm.putLong("repositoryID", repositoryId);
        vm.putString("uuid", UUID.randomUUID().toString());
        return vm;
    }

    /** Saves a new process model with a title in one language and returns its id. */
    protected long saveModel(long snapshotId, long repositoryId, long languageId, String title) throws Exception {
        ValueMap model = object("ChartModelEntity", repositoryId);
        model.putString("modelType", "PROCESS");
        model.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", title, "languageMapTranslated", true)));
        return (Long) call("ModelService", "saveModel", snapshotId, model);
    }

    /** Saves a new description type (attribute type) and returns a reference to it: its id and uuid. */
    protected ValueMap saveDescriptionType(ValueMap type) throws Exception {
        ValueMap ref = new ValueMap(ValueMap.Type.HEADER, "DescriptionTypeEntity");
        ref.putLong("id", (Long) call("DescriptionService", "saveDescriptionType", type));
        ref.putString("uuid", type.getString("uuid"));
        return ref;
    }

    /** Saves a new description (attribute value) of a model, its text in one language, and returns its id. */
    protected long saveDescription(long repositoryId, ValueMap typeRef, long modelId, long languageId, String text)
        throws Exception {
        ValueMap description = object("DescriptionEntity", repositoryId);
        description.putValueMap("descriptionType", typeRef);
        description.putLong("modelId", modelId);
        description.putMap("languageMap", Map.of(languageId, text));
        return (Long) call("DescriptionService", "saveDescription", description);
    }

    /** The count that a {@code select count(*)} query gives, read beside the program. */
    protected static int rows(String sql) throws Exception {
        // Runs on its own connection from the data source, outside the beans.
        try (Connection c = dataSource().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Runs SQL beside the program: data that only another server makes, or a change that the host makes. */
    protected static void execute(String sql) throws Exception {
        try (Connection c = dataSource().getConnection()) {
            c.createStatement().execute(sql);
        }
    }

    private static DataSource dataSource() throws Exception {
        return (DataSource) new InitialContext().lookup("jdbc/mt-server");
    }

    /** The realm user as a store user (the services name the user who acts), made once per database. */
    protected void realmUser(String id) throws Exception {
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        // The database outlives each test, so the user is made only if it is missing.
        if (!users.exists(id)) {
            UserEntity entity = new UserEntity(id, "First", "Last", false, false);
            entity.setGroups("");
            users.createUser(new User(entity));
        }
    }
}
