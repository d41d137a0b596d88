package se.pelrabex.ejb.store.event;

import java.io.Serializable;

/**
 * Interface for all event types used as payload for back end events that are
 * fired when database changes happen.
 */
public interface DBEvent extends Serializable {

}
