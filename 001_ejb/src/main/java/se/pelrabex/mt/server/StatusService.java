package se.pelrabex.mt.server;

/**
 * The store service for statuses.
 */
public interface StatusService {
}
