/*
 * Local EJB contract: a mail-enabled check and a single mail send.
 */
package se.pelrabex.ejb.store;

import javax.ejb.Local;
import javax.mail.MessagingException;

@Local
public interface MTMailLocal {

    boolean isMailEnabled();

    void sendMail(String to, String subject, String body) throws MessagingException;
}
