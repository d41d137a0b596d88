package se.pelrabex.ejb;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The host's default JNDI context: the code looks up its settings and the mail session by plain
 * names (new InitialContext().lookup("approveHost")); this maps them to the container's resources.
 */
public class PlainNameContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<>(environment);
        // Points at OpenEJB's own factory; keeping this class as the factory would make the
        // InitialContext below call back into it without end.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.OpenEJBInitialContextFactory");
        return new InitialContext(env) {
            @Override
            public Object lookup(String name) throws NamingException {
                // Names with a scheme, such as "java:comp/env/x", pass unchanged; "approveHost"
                // becomes "openejb:Resource/approveHost".
                return super.lookup(name.contains(":") ? name : "openejb:Resource/" + name);
            }
        };
    }
}
