package se.pelrabex.ejb.injection;

import javax.enterprise.context.ApplicationScoped;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The identity provider's base URL, from the JNDI value "idpHost".
 */
@ApplicationScoped
public class IdpHost {

    public String url() {
        try {
            return (String) new InitialContext().lookup("idpHost");
        } catch (NamingException e) {
            return null;
        }
    }

}
