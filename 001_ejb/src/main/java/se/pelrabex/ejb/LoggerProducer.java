package se.pelrabex.ejb;

import java.util.logging.Logger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

/**
 * Produces the {@link Logger} of the class it is injected into.
 */
@ApplicationScoped
public class LoggerProducer {

    @Produces
    public Logger produce(InjectionPoint ip) {
        return Logger.getLogger(ip.getMember().getDeclaringClass().getName());
    }

}
