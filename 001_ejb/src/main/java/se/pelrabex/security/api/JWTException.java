/*
 * Checked exception with a message and cause, thrown when key creation or JWT signing fails.
 */
package se.pelrabex.security.api;

public class JWTException extends Exception {

    public JWTException(String message, Throwable cause) {
        super(message, cause);
    }

}
