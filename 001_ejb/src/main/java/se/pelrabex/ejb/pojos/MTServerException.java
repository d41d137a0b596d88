/*
 * Checked exception for server failures, carrying a message and, optionally, the underlying cause.
 */
package se.pelrabex.ejb.pojos;

public class MTServerException extends Exception {

    public MTServerException(final String message) {
        super(message);
    }

    public MTServerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
