// Stand-in for the outside library class at.letto.tools.rest.TokenException (not available here).
package at.letto.tools.rest;

/** Unchecked exception for a missing, invalid or expired token. */
public class TokenException extends RuntimeException {

    public TokenException(String message) {
        super(message);
    }
}
