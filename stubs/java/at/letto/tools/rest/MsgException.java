// Stand-in for the outside library class at.letto.tools.rest.MsgException (not available here).
package at.letto.tools.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Unchecked exception carrying a message key and its details. */
public class MsgException extends RuntimeException {

    private final List<String> details;

    public MsgException(String msgKey, String... details) {
        super(msgKey);
        this.details = new ArrayList<>(Arrays.asList(details));
    }

    public List<String> getDetails() {
        return details;
    }
}
