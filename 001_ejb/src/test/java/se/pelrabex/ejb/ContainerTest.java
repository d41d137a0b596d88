package se.pelrabex.ejb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import se.pelrabex.stubs.SignInStub;

/**
 * One container per test JVM on an in-memory database, with an SMTP server and the sign-in stand-in.
 * Tests log in with {@link #login} and look beans up with {@link #bean}.
 */
public abstract class ContainerTest {

    protected static EJBContainer container;
    protected static GreenMail smtp;
    protected static SignInStub signIn;
    protected static Path signInData;

    private InitialContext ctx;

    @BeforeAll
    static void boot() throws Exception {
        if (container != null) {
            return;
        }
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        signInData = Files.createTempFile("sign-in", ".json");
        Files.writeString(signInData, "{\"groups\": [], \"users\": []}");
        signIn = SignInStub.start(0, signInData);
        String host = "http://localhost:" + signIn.port();
        container = Start.boot("jdbc:h2:mem:mt;DB_CLOSE_DELAY=-1", Map.of(
            "smtpHost", "localhost",
            "smtpPort", Integer.toString(smtp.getSmtp().getPort()),
            "idpHost", host,
            "asHost", host,
            "approveHost", "approve.example.com"));
    }

    /** Logs in as a realm user; the login holds until the test ends. */
    protected void login(String user) throws Exception {
        logout();
        ctx = Start.login(user, user);
    }

    @AfterEach
    void logout() throws Exception {
        if (ctx != null) {
            ctx.close();
            ctx = null;
        }
    }

    protected <T> T bean(String name, Class<T> type) throws Exception {
        return type.cast(container.getContext().lookup(Start.MODULE + name + "!" + type.getName()));
    }
}
