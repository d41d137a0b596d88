/*
 * Local stateless bean that only USER or ADMIN callers may invoke. When the injected mail bean
 * reports mail as enabled, it builds one body per notification template and hands that body to
 * sendMail. Any send failure is logged and the loop moves on.
 */
package se.pelrabex.ejb.store;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.mail.MessagingException;

import se.pelrabex.ejb.store.MailNotifications.NotificationTemplate;

/**
 * Mails the notifications of a publication: one mail to each subscriber address, listing the models published
 * for it with the receipt code of each and the code that confirms them all.
 */
@Stateless
@DeclareRoles({"USER","ADMIN"})
@RolesAllowed({"USER","ADMIN"})
public class MTNotificationBean implements MTNotificationLocal {

    // Injected by the container; both the enabled check and every send go through it.
    @EJB
    MTMailLocal mailBean;

    @Override
    public void sendNotifications(MailNotifications mailNotifications) {
        // With mail disabled, no template is read and nothing is sent or logged.
        if (!mailBean.isMailEnabled()) {
            return;
        }
        for (NotificationTemplate template : mailNotifications.getNotificationTemplates().values()) {
            try {
                mailBean.sendMail(template.getEmail(), "Published models", body(template));
            } catch (MessagingException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    String.format("Failed to send notification mail to '%s'.", template.getEmail()), ex);
            }
        }
    }

    private String body(NotificationTemplate template) {
        StringBuilder body = new StringBuilder();
        body.append("Hello");
        // A null or empty first name leaves the greeting as plain "Hello,".
        if (template.getFirstName() != null && !template.getFirstName().isEmpty()) {
            body.append(' ').append(template.getFirstName());
        }
        body.append(",\n\nthe following models that you subscribe to have been published:\n\n");
        for (Map.Entry<String, String> model : template.getModels().entrySet()) {
            // The key is printed as the receipt code and the value as the model, e.g. key "R7"
            // with value "Sales" gives "- Sales (receipt code R7)".
            body.append(String.format("- %s (receipt code %s)\n", model.getValue(), model.getKey()));
        }
        body.append(String.format("\nConfirm all of them with the code %s.", template.getBulkToken()));
        return body.toString();
    }
}
