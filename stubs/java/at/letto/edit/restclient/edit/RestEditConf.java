// Stand-in for the outside REST client of the edit server's settings (not available here): works on EditStore.
package at.letto.edit.restclient.edit;

import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.edit.restclient.EditStore;
import at.letto.tools.rest.DtoAndMsg;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Global settings (revNr, image, ipRanges, moodle.sty) and per-user settings, stored as strings. */
@AllArgsConstructor
public class RestEditConf implements Serializable {
    private final String secret;

    /** A stored string converted to cls: String as is, otherwise parsed as JSON (numbers, booleans, DTOs). */
    static <T> T convert(String v, Class<T> cls) {
        if (v == null || cls == String.class) return cls.cast(v);
        try {
            return EditStore.M.readValue(v, cls);
        } catch (Exception e) {
            throw EditStore.err("err.msg.conf.type");
        }
    }

    public <T> DtoAndMsg<T> loadGlobal(String key, Class<T> cls, String token) {
        return EditStore.run(token, secret, (u, s) -> convert(s.global.get(key), cls));
    }

    public <T> DtoAndMsg<T> loadConf(String key, Class<T> cls, String token) {
        return EditStore.run(token, secret, (u, s) -> convert(conf(s, u).get(key), cls));
    }

    public DtoAndMsg<String> saveConf(String key, String value, String token) {
        return EditStore.run(token, secret, (u, s) -> { conf(s, u).put(key, value); return value; });
    }

    /** The user's settings as a DTO: the keys of the user's conf that match its fields (darkDesign, lang, doc…). */
    public DtoAndMsg<UserLettoConfigDto> loadUserConf(String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.M.convertValue(conf(s, u), UserLettoConfigDto.class));
    }

    public DtoAndMsg<Boolean> changeUserPwd(int idUser, String pwd, boolean temp, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            EditStore.User x = s.user(idUser);
            if (x != u && !s.admin(u)) throw EditStore.err("err.msg.noRight");
            x.setPwd(pwd);
            x.setTempPwd(temp);
            return true;
        });
    }

    static Map<String, String> conf(EditStore s, EditStore.User u) {
        return s.userConf.computeIfAbsent(u.getName(), k -> new HashMap<>());
    }
}
