// Stand-in for the outside library class at.letto.tools.rest.DtoAndMsg (not available here).
package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Result of a REST call: the data and a message that is never null (type OK and meldung "" on success). */
@Data @NoArgsConstructor @AllArgsConstructor
public class DtoAndMsg<T> implements Serializable {

    private T data;
    private Msg msg = new Msg();

    public boolean checkOk() {
        return msg.getMsgType() == Msg.MsgType.OK;
    }

    public static <T> T get(DtoAndMsg<T> res) {
        return res.getData();
    }

    public static <T> DtoAndMsg<T> ok(T data) {
        return new DtoAndMsg<>(data, new Msg());
    }

    public static <T> DtoAndMsg<T> error(String meldung, String... details) {
        return new DtoAndMsg<>(null, new Msg(Msg.MsgType.ERROR, meldung, details));
    }

    /** A result that is not ok but still carries data, e.g. "dialogSave" asking the user to confirm. */
    public static <T> DtoAndMsg<T> warning(T data, String meldung, String... details) {
        return new DtoAndMsg<>(data, new Msg(Msg.MsgType.WARNING, meldung, details));
    }
}
