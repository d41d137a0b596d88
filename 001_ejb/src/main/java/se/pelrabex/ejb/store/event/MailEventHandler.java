package se.pelrabex.ejb.store.event;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLHandshakeException;
import javax.persistence.EntityManager;

import se.pelrabex.ejb.store.ClientCall;

public class MailEventHandler {
  
  /**
   * Used to indicate that the e-mail settings of a mail service is configured
   * in a certain way.
   */
  private static enum BadSettings {
    
    /**
     * Indicates that the from address is not accepted by Java mail.
     */
    INVALID_FROM_ADDRESS
  }
  
  /**
   * Sends one mail per descriptor and informs the originator about at most one failure per call,
   * however many descriptors there are. Once a failure has been reported, later failures are
   * neither reported nor logged. mailService must be a javax.mail Session.
   */
  public static void handleMails(WorkflowEvent event, Object mailService,
      EntityManager em, ClientCall cc,
      String eventInitiatorFullName) {
    // Draft accepters are resolved before the descriptors are built, because the event returned by
    // setDraftAccepters replaces the parameter and is the one used from here on.
    if (event.getRoles().contains(WorkflowRole.DRAFT_ACCEPTER)) {
      event = event.setDraftAccepters(
          findDraftAccepterUsers(em));
    }
    Set<EmailDescriptor> eds = event.getEmailDescriptors(
        ((Session) mailService).getProperty("mail.iso2lang"), em,
        eventInitiatorFullName);
    boolean infoSent = false;
    for (EmailDescriptor ed : eds) {
      Session session = (Session) mailService;
      MimeMessage message = createMinimumMail(session, event.originator,
          ed.getGuaranteedFailingReceivers(), cc);
      String host = session.getProperty("mail.host");
      InternetAddress[] recipients = ed.getReceiversArray();
      // A descriptor without receivers sends nothing, but its known failing receivers can still be
      // reported below.
      if (recipients != null && recipients.length != 0) {
        try {
          message.setRecipients(Message.RecipientType.TO, recipients);
          message.setSubject(ed.subject, "utf-8");
          // The body is sent as HTML, so line breaks are turned into tags. For example, "a\nb"
          // becomes "a<br>b".
          message.setContent(ed.body.replace("\n", "<br>"),
              "text/html; charset=utf-8");
        } catch (MessagingException ex) {
          if (!infoSent) {
            handleUnknownMessagingException(ex, ed.getGuaranteedFailingReceivers(),
                event.originator, cc);
            infoSent = true;
          }
        }
        try {
          // SendFailedException is a subclass of MessagingException, so its catch clause must stay
          // before the general one.
          Transport.send(message);
        } catch (SendFailedException ex) {
          /**
           * The user is notified about the type of error to make it easy to fix
           * it. The user is also notified about to which receivers the e-mail
           * wasn't sent.
           */
          if (!infoSent) {
            handleSendError(ex, event.originator, ed.getGuaranteedFailingReceivers(),
                cc);
            infoSent = true;
          }
        } catch (MessagingException ex) {
          if (!infoSent) {
            handleUnknownSendExceptions(ex, event.originator, host,
                ed.getGuaranteedFailingReceivers(), cc);
            infoSent = true;
          }
        }
      }
      /**
       * After sending the e-mail an informational message is also returned if
       * e-mails couldn't be sent.
       */
      if (!ed.getGuaranteedFailingReceivers().isEmpty() && !infoSent) {
        handleAddressFailures(ed.getGuaranteedFailingReceivers(), event.originator,
            cc);
        infoSent = true;
      }
    }
  }
  
  /**
   * Creates a basic mail that has headers that are present on all mails sent.
   * It is used as base message to build special e-mail notifications on.
   *
   * @param mailService mail service settings to use
   * @param originator the originator of the mail notification
   * @param guaranteedFailing list of receivers that will not receive any e-mail
   *          (saved to enable reporting this fact to the initiator of the e-mail
   *          notification)
   * @param cc {@link ClientCall} used to inform the user about errors if needed
   * @return the created mail, <i>null</i> if given settings are not valid
   */
  private static MimeMessage createMinimumMail(Session mailService,
      String originator, Map<String, String> guaranteedFailing, ClientCall cc) {
    MimeMessage m = new MimeMessage(mailService);
    InternetAddress from;
    try {
      from = new InternetAddress("notify@mailer.example");
    } catch (AddressException ex) { // won't happen
      Logger.getLogger(MailEventHandler.class.getName()).log(
          Level.SEVERE,
          "The address 'notify@mailer.example' is not RFC822 compliant "
          + "- should never happen", ex);
      return null;
    }
    /**
     * We first try the address together with a personal name, but if that
     * fails, we fall back to the plain address.
     */
    InternetAddress sender;
    // The two-argument constructor takes the address as given and fails only on the encoding of
    // the personal name. Only the fallback parses the address, so only the fallback can reject it.
    try {
      sender = new InternetAddress(
          mailService.getProperty("mail.from"), "Example Notification");
    } catch (UnsupportedEncodingException ex) {
      try {
        sender = new InternetAddress(
            mailService.getProperty("mail.from"));
      } catch (AddressException addressEx) {
        handleBadFromAddress(originator, guaranteedFailing, cc);
        return null;
      }
    }
    try {
      // If true, all e-mails are sent from the configured address, if false,
      // the fixed from address is used and the configured address is set
      // as the sender.
      boolean sameSender = Boolean.parseBoolean(mailService.getProperty("mail.always.same.sender"));
      // parseBoolean returns false for a missing property, so by default the fixed address is the
      // From and the configured address is the Sender.
      if (sameSender) {
        m.setFrom(sender);
      } else {
        m.setFrom(from);
        m.setSender(sender);
      }
      m.setSentDate(new Date());
      // we add custom properties as headers
      Properties ps = mailService.getProperties();
      // Each string entry that is not excluded below becomes a header as is. For example, the
      // property X-Tenant=a gives the header "X-Tenant: a". Only entries stored directly in the
      // Properties are iterated; defaults are not.
      for (Map.Entry property : ps.entrySet()) {
        // only string properties are used
        if (property.getKey() instanceof String
            && property.getValue() instanceof String) {
          String key = (String)property.getKey();
          String val = (String)property.getValue();
          if (!key.equals("mail.host") &&
              !key.equals("mail.smtp.class") &&
              !key.equals("mail.store.protocol") &&
              !key.equals("mail.user") &&
              !key.equals("mail.debug") &&
              !key.equals("mail.from") &&
              !key.equals("mail.imap.class") &&
              !key.equals("mail.transport.protocol") &&
              !key.equals("mail.always.same.sender")) {
            m.setHeader(key, val);
          }
        }
      }
    } catch (MessagingException ex) {
      handleUnknownMessagingException(ex, guaranteedFailing, originator, cc);
    }
    return m;
  }
  
  /**
   * Finds all users whose privilege flags contain the draft accepter bit.
   *
   * @param em entity manager used to access the DB
   * @return map from user ID to e-mail address (never <i>null</i>)
   */
  private static Map<String, String> findDraftAccepterUsers(EntityManager em) {
    // Loads every user and filters in Java. Bit value 2 of privilege marks a draft accepter: 6
    // (binary 110) matches, 5 (binary 101) does not. The map is keyed by user_id with global_id as
    // the address, and a repeated user_id keeps the last row.
    List users = em.createNativeQuery("select user_id, global_id, privilege from"
    +" users;").getResultList();
    Map<String, String> mailAddresses = new HashMap<>();
    for (int i = 0; i < users.size(); i++) {
      Object[] user = (Object[]) users.get(i);
      String username = (String) user[0];
      String email = (String) user[1];
      long priv = ((Number)user[2]).longValue();
      if ((priv&2L) != 0L) {
        mailAddresses.put(username, email);
      }
    }
    return mailAddresses;
  }
  
  /**
   * Any failure while informing the client is logged and swallowed, so it never reaches the mail
   * sending loop.
   */
  private static void informUser(String username, MailError error,
      Map<String, String> unsentList, ClientCall cc) {
    /**
     * Only generic error information and the unsent list are sent to the
     * client.
     */
    try {
      // asMap builds a new map on each call, so adding "unsent" does not touch the shared enum
      // constant.
      Map<String, Object> msg = error.asMap();
      msg.put("unsent", unsentList);
      cc.informUser(username, ClientCall.Category.WARN, msg);
    } catch (Exception ex) {
      Logger.getLogger(MailEventHandler.class.getName()).log(
          Level.SEVERE, "", ex);
    }
  }
  
  /**
   * type, reason and hint are sent to the client as they are. hint lists the related setting keys
   * separated by ';' and is empty when no setting applies.
   */
  private static enum MailError {
    
    
    HOST_NOT_FOUND_ERROR("settings", "host_not_found", "mail.host"),
    AUTHENTICATION_ERROR("settings", "authentication_failed", "mail.user;mail.smtp.password"),
    CONNECT_ERROR("settings", "port_or_process","mail.smtp.port;mail.host"),
    SSL_CERTIFICATE_ERROR("settings", "ssl_certificate", "mail.smtp.ssl.trust"),
    OFFICE_365_SOCKET_CLOSED_ERROR("settings", "office365", "mail.smtp.auth"),
    UNKNOWN_MESSAGING_EXCEPTION_ON_SEND("unknown", "unknown_messaging_on_send",""),
    AUTH_POSSIBLY_FALSE_ERROR("settings", "authentication_mismatch", "mail.smtp.auth"),
    START_TLS_POSSIBLY_FALSE_ERROR("settings","tls","mail.smtp.starttls.enable"),
    NOT_ALLOWED_TO_SEND_WITH_THAT_USER_ERROR("server", "sender_not_allowed_by_user", "mail.always.same.sender"),
    UNKOWN_SEND_FAILED_EXCEPTION_ERROR("send", "unknown_send_failed_exception", ""),
    BAD_RECIPIENT_ADDRES_ERROR("send", "bad_recipients",""),
    INVALID_FROM_ADDRESS_ERROR("settings", "invalid_from_address", "mail.user"),
    UNKNOWN_API_ERROR("internal", "unknown_api_error", "");
    
    private final String type;
    private final String reason;
    private final String hint;
    
    MailError(String type, String reason, String hint) {
      this.type = type;
      this.reason = reason;
      this.hint = hint;
    }
    
    public Map<String, Object> asMap() {
      Map<String, Object> result = new HashMap<>();
      result.put("type", type); // group type
      result.put("reason", reason); // a reason identifying the failure
      result.put("hint", hint); // the related settings, if any
      return result;
    }
    
    @Override
    public String toString() {
      return "type : " + type + ", reason : " + reason + ", hint : " + hint;
    }
  }
  
  /**
   * Finds out what type of send exception has happened, and informs the
   * user about that.
   *
   * @param ex the {@link MessagingException} to determine the message from
   * @param originator the originator of the notification
   * @param host the host used to send the e-mail - may be <i>null</i>
   * @param guaranteedFailing receivers known not to receive the e-mail
   * @param cc {@link ClientCall} used to inform the user
   */
  private static void handleUnknownSendExceptions(MessagingException ex,
      String originator, String host, Map<String, String> guaranteedFailing,
      ClientCall cc) {
    Logger.getLogger(MailEventHandler.class.getName()).log(
        Level.WARNING,
        "", ex);
    // The first matching branch wins. AuthenticationFailedException is tested on the exception
    // itself, while the other branches test the nested exception.
    if (ex.getNextException() instanceof UnknownHostException) {
      informUser(originator, MailError.HOST_NOT_FOUND_ERROR, guaranteedFailing, cc);
    } else if (ex instanceof AuthenticationFailedException) {
      informUser(originator, MailError.AUTHENTICATION_ERROR, guaranteedFailing, cc);
    } else if (ex.getNextException() instanceof ConnectException) {
      informUser(originator, MailError.CONNECT_ERROR, guaranteedFailing, cc);
    } else if (ex.getNextException() instanceof SSLHandshakeException) {
      informUser(originator, MailError.SSL_CERTIFICATE_ERROR, guaranteedFailing, cc);
    } else if (ex.getNextException() instanceof SocketException &&
        ("smtp.office365.com".equals(host) ||
        ex.getNextException().getMessage().contains("closed by remote host"))) {
      informUser(originator, MailError.OFFICE_365_SOCKET_CLOSED_ERROR,
          guaranteedFailing, cc);
    } else {
      informUser(originator, MailError.UNKNOWN_MESSAGING_EXCEPTION_ON_SEND,
          guaranteedFailing, cc);
    }
  }
  
  private static void handleSendError(SendFailedException ex,
      String originator, Map<String, String> guaranteedFailingReceivers,
      ClientCall cc) {
    /**
     * The message is evaluated in order to determine what exactly happened.
     */
    Logger.getLogger(MailEventHandler.class.getName()).log(
        Level.WARNING,
        "", ex);
    
    // The SMTP status codes are matched as substrings, and the first match wins. "5.7.60" must be
    // tested before the general "5.7." branch, which would otherwise catch it.
    if (ex.getNextException() != null &&
        ex.getNextException().getMessage().contains("550 5.7.1")) {
      informUser(originator, MailError.AUTH_POSSIBLY_FALSE_ERROR,
          guaranteedFailingReceivers, cc);
    } else if (ex.getMessage().contains("530 5.5.1")) {
      informUser(originator, MailError.AUTH_POSSIBLY_FALSE_ERROR,
          guaranteedFailingReceivers, cc);
    } else if (ex.getMessage().contains("5.7.60")) {
      informUser(originator, MailError.NOT_ALLOWED_TO_SEND_WITH_THAT_USER_ERROR,
          guaranteedFailingReceivers, cc);
    } else if (ex.getMessage().contains("530 5.7.0") ||
        ex.getMessage().contains("5.7.")) {
      informUser(originator, MailError.START_TLS_POSSIBLY_FALSE_ERROR,
          guaranteedFailingReceivers, cc);
    } else {
      // The unknown case passes a copy of the failing receivers as the unsent list.
      Map<String, String> unsent = new HashMap<>(guaranteedFailingReceivers);
      informUser(originator, MailError.UNKOWN_SEND_FAILED_EXCEPTION_ERROR, unsent, cc);
    }
  }
  
  private static void handleAddressFailures(
      Map<String, String> guaranteedFailingReceivers, String originator,
      ClientCall cc) {
    Logger.getLogger(MailEventHandler.class.getName()).log(
        Level.WARNING,
        "Notifications cannot be sent to the users: {0}", guaranteedFailingReceivers);
    // The map goes to the client as the unsent list, so the originator sees which receivers are
    // missing.
    informUser(originator, MailError.BAD_RECIPIENT_ADDRES_ERROR,
        guaranteedFailingReceivers, cc);
  }
  
  private static void handleBadFromAddress(String originator,
      Map<String, String> guaranteedFailingReceivers, ClientCall cc) {
    Logger.getLogger(MailEventHandler.class.getName()).log(
        Level.WARNING,
        "Notifications couldn't be sent because from address is malformed.");
    informUser(originator, MailError.INVALID_FROM_ADDRESS_ERROR,
        guaranteedFailingReceivers, cc);
  }
  
  private static void handleUnknownMessagingException(MessagingException ex,
      Map<String, String> guaranteedFailingReceivers,
      String originator, ClientCall cc) {
    Logger.getLogger(MailEventHandler.class.getName()).log(Level.SEVERE,
        "Could not send mail due to unknown reason.", ex);
    informUser(originator, MailError.UNKNOWN_API_ERROR, guaranteedFailingReceivers, cc);
  }
}
