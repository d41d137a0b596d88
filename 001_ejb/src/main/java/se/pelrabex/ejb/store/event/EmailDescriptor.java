package se.pelrabex.ejb.store.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

/**
 * Value class for a description of an e-mail to send.
 */
public class EmailDescriptor {
  
  /**
   * The list of addresses to send this e-mail to
   */
  private final List<InternetAddress> receivers;
  
  /**
   * Map of the receivers that are already known to fail, kept to enable
   * reporting which they are.
   */
  private final Map<String, String> guaranteedFailingReceivers;
  
  /**
   * The model ID.
   */
  public final String modelID;
  
  /**
   * The subject of the e-mail.
   */
  public final String subject;
  
  /**
   * The body of the e-mail.
   */
  public final String body;
  
  public EmailDescriptor(List<InternetAddress> receivers,
      Map<String, String> guaranteedFailingReceivers, String modelID,
      String subject, String body) {
    // Both collections are copied, so later changes to the caller's list or map do not change this
    // descriptor.
    this.receivers = new ArrayList<>(receivers);
    this.subject = subject;
    this.body = body;
    this.guaranteedFailingReceivers = new HashMap<>(guaranteedFailingReceivers);
    this.modelID = modelID;
  }
  
  public InternetAddress[] getReceiversArray() {
    // Builds a new array on each call. An empty receiver list gives an empty array, not null.
    return receivers.toArray(new InternetAddress[receivers.size()]);
  }

  public Map<String, String> getGuaranteedFailingReceivers() {
    return new HashMap<>(guaranteedFailingReceivers); // defensive copy
  }
  
}
