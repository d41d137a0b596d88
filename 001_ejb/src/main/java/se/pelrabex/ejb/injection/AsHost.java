package se.pelrabex.ejb.injection;

import javax.enterprise.context.ApplicationScoped;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The account service's base URL, from the JNDI value "asHost".
 */
@ApplicationScoped
public class AsHost {

    public String url() {
        try {
            return (String) new InitialContext().lookup("asHost");
        } catch (NamingException e) {
            return null;
        }
    }

}
