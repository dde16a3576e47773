// Stand-in for the outside REST client at.letto.login.restclient.RestLoginService (not available here): signs in against EditStore's users.
package at.letto.login.restclient;

import at.letto.edit.restclient.EditStore;
import at.letto.security.LettoToken;
import lombok.Getter;

import java.io.Serializable;

/** The sign-in server: checks name, password and school against the seed users and issues signed tokens. */
public class RestLoginService implements Serializable {
    static final long HOURS8 = 8 * 3600, TEMP = 60;
    @Getter
    private final String baseUri;

    public RestLoginService(String baseUri) { this.baseUri = baseUri; }

    /** The user with this name and school (an empty school matches any); null if unknown. */
    static EditStore.User user(EditStore s, String name, String school) {
        return s.users.stream().filter(u -> u.getName().equals(name) && (school == null || school.isEmpty() || school.equals(u.getSchool()))).findFirst().orElse(null);
    }

    static LettoToken token(EditStore s, EditStore.User u, long seconds, String secret) {
        s.secrets.add(secret);
        return LettoToken.create(u.getName(), u.getSchool(), u.getId(), u.getRoles(), u.getSprache(), seconds, secret);
    }

    /** A token valid for 8 hours; null for a wrong password, an unknown user or a temporary password. */
    public LettoToken jwtLogin(String user, String pwd, String school, String jwtSecret) {
        EditStore s = EditStore.get();
        synchronized (s) {
            EditStore.User u = user(s, user, school);
            return u == null || u.isTempPwd() || !u.getPwd().equals(pwd) ? null : token(s, u, HOURS8, jwtSecret);
        }
    }

    /** True only for a user whose password is temporary and given correctly. */
    public boolean tempLogin(String user, String pwd, String school) {
        EditStore s = EditStore.get();
        synchronized (s) {
            EditStore.User u = user(s, user, school);
            return u != null && u.isTempPwd() && u.getPwd().equals(pwd);
        }
    }

    /** A fresh token for a correctly signed one (also shortly after expiry); null if the signature or user is wrong. */
    public LettoToken jwtRefresh(LettoToken token, String jwtSecret) {
        EditStore s = EditStore.get();
        synchronized (s) {
            LettoToken t = new LettoToken(token.getToken(), jwtSecret);
            EditStore.User u = t.getUsername() == null || !t.isSignatureOk() ? null : user(s, t.getUsername(), t.getSchool());
            return u == null ? null : token(s, u, HOURS8, jwtSecret);
        }
    }

    /** Refreshes a token of another server: signed with one of the secrets this server has issued tokens with. */
    public String jwtRefresh(String token) {
        EditStore s = EditStore.get();
        synchronized (s) {
            for (String secret : s.secrets) {
                LettoToken t = jwtRefresh(new LettoToken(token, secret), secret);
                if (t != null) return t.getToken();
            }
            return null;
        }
    }

    /** A one-time token valid for a minute, handed to another server. */
    public String jwtGetTempToken(LettoToken token, String jwtSecret) {
        EditStore s = EditStore.get();
        synchronized (s) {
            if (!new LettoToken(token.getToken(), jwtSecret).isValid()) return null;
            String t = token(s, EditStore.found(s.users.stream().filter(u -> u.getId() == token.getIdUser()).findFirst()), TEMP, jwtSecret).getToken();
            s.tempTokens.put(t, jwtSecret);
            return t;
        }
    }

    /** Exchanges a valid temporary token once for a normal token (signed like the temporary one); null otherwise. */
    public String jwtTokenFromTempToken(String tempToken, String serverSecret) {
        EditStore s = EditStore.get();
        synchronized (s) {
            String secret = s.tempTokens.remove(tempToken);
            if (secret == null || !new LettoToken(tempToken, secret).isValid()) return null;
            LettoToken t = jwtRefresh(new LettoToken(tempToken, secret), secret);
            return t == null ? null : t.getToken();
        }
    }

    /** Sets a new password after checking the old one; the new one must differ. Clears the temporary state. */
    public boolean setPassword(String user, String school, String pwdOld, String pwdNew, boolean b) {
        EditStore s = EditStore.get();
        synchronized (s) {
            EditStore.User u = user(s, user, school);
            if (u == null || !u.getPwd().equals(pwdOld) || pwdNew == null || pwdNew.isEmpty() || pwdNew.equals(pwdOld)) return false;
            u.setPwd(pwdNew);
            u.setTempPwd(false);
            return true;
        }
    }
}
