/*
 * Stateless bean, callable by the USER and ADMIN roles, that builds a single MIME text message per
 * call and sends it through Transport. Both public methods do a fresh JNDI lookup of the session,
 * so whether mail is enabled can change while the application runs.
 */
package se.pelrabex.ejb.store;

import java.util.Date;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sends plain text mails through the mail session bound at "mail/workflow". Without that session mail is
 * disabled and nothing is sent.
 */
@Stateless
@DeclareRoles({"USER","ADMIN"})
@RolesAllowed({"USER","ADMIN"})
public class MTMailBean implements MTMailLocal {

    @Override
    public boolean isMailEnabled() {
        return session() != null;
    }

    @Override
    public void sendMail(String to, String subject, String body) throws MessagingException {
        Session session = session();
        // With no session bound, the call returns quietly instead of failing.
        if (session == null) {
            return;
        }
        MimeMessage message = new MimeMessage(session);
        // With no argument, setFrom takes the sender from the session's configured from address.
        message.setFrom();
        // InternetAddress.parse accepts a comma-separated list, so several recipients can be given
        // in one string.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "utf-8");
        // The subject and body are both encoded as UTF-8.
        message.setText(body, "utf-8");
        message.setSentDate(new Date());
        Transport.send(message);
    }

    private Session session() {
        try {
            // A new InitialContext is created on every call and the session is not cached.
            return (Session) new InitialContext().lookup("mail/workflow");
        } catch (NamingException ex) {
            return null;
        }
    }
}
