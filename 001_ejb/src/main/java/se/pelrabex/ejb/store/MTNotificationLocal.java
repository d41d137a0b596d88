/*
 * Local EJB contract for mailing the notifications held in a MailNotifications.
 */
package se.pelrabex.ejb.store;

import javax.ejb.Local;

@Local
public interface MTNotificationLocal {

    void sendNotifications(MailNotifications mailNotifications);
}
