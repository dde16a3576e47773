// Stand-in for the outside library class at.letto.tools.rest.Msg (not available here).
package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Message of a REST result: a message key (empty on success), its type, an optional stack trace and details. */
@Data @NoArgsConstructor @AllArgsConstructor
public class Msg implements Serializable {

    public enum MsgType { OK, INFO, WARNING, ERROR }

    private String meldung = "";
    private MsgType msgType = MsgType.OK;
    private String stackTrace;
    private List<String> details = new ArrayList<>();

    public Msg(MsgType msgType, String meldung, String... details) {
        this.msgType = msgType;
        this.meldung = meldung;
        this.details = new ArrayList<>(Arrays.asList(details));
    }
}
