/*
 * Checks that UserProfileBean.changePwd shows success only for an accepted change, for a student
 * logged in through the configured login service. bean() builds and initialises a fresh bean on
 * each call. Its message helper records error texts, info texts and the word "refused" for a
 * failed service result in shown. serviceOk decides which token the bean hands to the service, so
 * false makes the service refuse the change.
 */
package beans.login;

import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import beans.EditBase;
import beans.ErrMsg;
import conf.Config;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Password change of the own profile: refused inputs and a refused change show no success message. */
class UserProfileBeanTest {

    final List<String> shown = new ArrayList<>();
    /**
     * When false, getLoginToken returns a string that is no token, so the service call fails and
     * check records "refused".
     */
    boolean serviceOk = true;

    UserProfileBean bean(String old, String pwd, String repeat) throws Exception {
        Config config = new Config();
        var mc = config.getMicroServiceConfiguration();
        LettoToken t = mc.getLoginService().jwtLogin("max.beispiel", old, "schule", mc.getJwtSecret());
        UserProfileBean b = new UserProfileBean();
        b.setConfig(config);
        b.setLogin(new LoginEdit() {
            @Override public LettoToken getToken() { return t; }
            @Override public String getLoginToken() { return serviceOk ? t.getToken() : "kein-token"; }
        });
        Field f = EditBase.class.getDeclaredField("DTO");
        f.setAccessible(true);
        f.set(b, new ErrMsg() {
            @Override public void err(String txt, String... details) { shown.add(txt); }
            @Override public void info(String txt, String... details) { shown.add(txt); }
            // Counts a result as ok only when it is non-null and checkOk holds; anything else is
            // recorded as "refused".
            @Override public boolean check(DtoAndMsg res) {
                if (res != null && res.checkOk()) return true;
                shown.add("refused");
                return false;
            }
        });
        b.init();
        b.setPwdOld(old);
        b.setPwd(pwd);
        b.setPwdRepeat(repeat);
        return b;
    }

    @Test
    void changeIsRefusedForSameOrUnequalPasswords() throws Exception {
        UserProfileBean b = bean("schueler1", "schueler1", "schueler1");
        assertEquals("max.beispiel", b.getUser().getUsername());
        b.changePwd();
        b = bean("schueler1", "neu1", "neu2");
        b.changePwd();
        // The first call is refused because the new password equals the old one, the second
        // because the two new entries differ. Neither reaches the service, so no "refused"
        // appears.
        assertEquals(List.of("err.msg.user.pwdChange", "err.msg.user.pwdNotEqual"), shown);
    }

    @Test
    void successIsShownOnlyWhenTheServiceChangedIt() throws Exception {
        serviceOk = false;
        bean("schueler1", "neu1", "neu1").changePwd();
        assertEquals(List.of("refused"), shown);
        shown.clear();
        serviceOk = true;
        bean("schueler1", "schueler1x", "schueler1x").changePwd();
        // Setting the password back keeps the seed password valid for the login in bean() and for
        // other tests.
        bean("schueler1x", "schueler1", "schueler1").changePwd();   // back to the seed password
        assertEquals(List.of("info.msg.user.pwdChanged", "info.msg.user.pwdChanged"), shown);
    }
}
