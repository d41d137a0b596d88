package se.pelrabex.ejb;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import se.pelrabex.ejb.store.MTConfigLocal;

/**
 * The host: boots the embedded EJB container with the module, its data source, mail session,
 * settings and realm. main() runs it on an H2 file database under target/ until Enter is pressed.
 */
public class Start {

    /**
     * Beans are looked up as MODULE + "<Bean>!" + the interface name, as in main().
     */
    public static final String MODULE = "java:global/mt-server/";

    public static EJBContainer boot(String jdbcUrl, Map<String, String> settings) throws Exception {
        // A plain new InitialContext() without properties, as used for the data source lookups,
        // then goes through PlainNameContextFactory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlainNameContextFactory.class.getName());
        Properties p = new Properties();
        p.put(EJBContainer.MODULES, classesDir());
        // MTStorageBean.callAsync (void, throws Exception) fails OpenEJB's strict check of asynchronous methods
        p.put("openejb.validation.skip", "true");
        p.put("jdbc/mt-server", "new://Resource?type=DataSource");
        p.put("jdbc/mt-server.JdbcDriver", "org.h2.Driver");
        // LEGACY: JPQL compares the SMALLINT columns of Java booleans with booleans, also in a statement that H2
        // prepares again (see schema.sql)
        p.put("jdbc/mt-server.JdbcUrl", jdbcUrl + ";MODE=LEGACY");
        p.put("jdbc/mt-server.UserName", "sa");
        // Connections then join the container's transactions.
        p.put("jdbc/mt-server.JtaManaged", "true");
        p.put("mail/workflow", "new://Resource?type=javax.mail.Session");
        p.put("mail/workflow.mail.smtp.host", setting(settings, "smtpHost", "localhost"));
        p.put("mail/workflow.mail.smtp.port", setting(settings, "smtpPort", "25"));
        p.put("mail/workflow.mail.from", "mt-server@localhost");
        p.put("mail/workflow.mail.iso2lang", setting(settings, "mailLanguage", "en"));
        for (String name : new String[] {"approveHost", "idpHost", "asHost"}) {
            // Each value is a String resource built by passing the ".value" setting to its
            // constructor.
            p.put(name, "new://Resource?class-name=java.lang.String&constructor=value");
            // approveHost is a host name: the workflow mails link to https://<approveHost>/approve-web/...
            p.put(name + ".value", setting(settings, name, name.equals("approveHost") ? "localhost" : "http://localhost:8090"));
        }
        // Built as Boolean.valueOf(value), so "false" gives Boolean.FALSE.
        p.put("storeMetrics", "new://Resource?class-name=java.lang.Boolean&factory-name=valueOf&constructor=value");
        p.put("storeMetrics.value", setting(settings, "storeMetrics", "false"));
        return EJBContainer.createEJBContainer(p);
    }

    /** A setting given by the caller, else a system property (-DidpHost=...), else the default. */
    private static String setting(Map<String, String> settings, String name, String defaultValue) {
        // The settings map wins over a system property, which wins over the default.
        return settings.getOrDefault(name, System.getProperty(name, defaultValue));
    }

    /** Logs in as a user of the realm (users.properties, groups.properties) until close(). */
    public static InitialContext login(String user, String password) throws Exception {
        Properties p = new Properties();
        // Passing a principal and credentials to this factory logs in, and the login lasts until
        // the context is closed.
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        p.put(Context.SECURITY_PRINCIPAL, user);
        p.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialContext(p);
    }

    private static File classesDir() throws Exception {
        File testClasses = new File(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The module is the main classes folder beside the test classes, e.g. target/test-classes
        // gives target/classes.
        return new File(testClasses.getParentFile(), "classes");
    }

    public static void main(String[] args) throws Exception {
        // H2 adds .mv.db to this path, which is why the message prints db + ".mv.db".
        File db = new File(classesDir().getParentFile(), "mt-db");
        try (EJBContainer container = boot("jdbc:h2:file:" + db.getAbsolutePath(), Map.of())) {
            InitialContext ctx = login("config", "config");
            MTConfigLocal config = (MTConfigLocal) ctx.lookup(MODULE + "MTConfigBean!" + MTConfigLocal.class.getName());
            System.out.println("Deployed " + MODULE + " on " + db + ".mv.db");
            System.out.println("Server id: " + config.getServerId());
            // Closing ends the config login; the container keeps running until the try block
            // exits.
            ctx.close();
            System.out.println("Press Enter to stop.");
            System.in.read();
        }
    }
}
