package se.pelrabex.mt.server;

/**
 * Thrown when the user lacks the privilege or permission for an operation.
 */
public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException(String message) {
        super(message);
    }
}
