package se.pelrabex.mt.server;

/**
 * The store service for lists.
 */
public interface ListService {
}
