package se.pelrabex.ejb.store.event;

import javax.enterprise.event.Event;

/**
 * Abstraction of CDI Events.
 */
public interface EventProvider {

  /**
   * Returns the CDI event used to fire payloads of the given DBEvent type.
   */
  public <T extends DBEvent> Event<T> getEvent(Class<T> dbType);

}
