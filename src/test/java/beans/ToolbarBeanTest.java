package beans;

import at.letto.security.LettoToken;
import beans.login.LoginEdit;
import beans.tools.dto.SelTree;
import org.junit.jupiter.api.Test;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The toolbar's user check: a student is logged out and nothing else runs on the ended session; its selection is kept with the session. */
class ToolbarBeanTest {

    @Test
    void studentIsLoggedOutAndNotReloaded() {
        LettoToken student = LettoToken.create("max.beispiel", "schule", 5, List.of("student"), "de", 60, "x");
        boolean[] out = {false};
        LoginEdit login = new LoginEdit() {
            @Override public LettoToken getToken() { return out[0] ? null : student; } // the session has ended
            @Override public String logout() { out[0] = true; return ""; }
            @Override public void reloadPage() { fail("reload after logout"); }
        };
        ToolbarBean tb = new ToolbarBean();
        tb.setLogin(login);
        tb.checkUser();
        assertTrue(out[0]);
    }

    @Test
    void selectionCanBeStoredWithTheSession() throws Exception {
        ToolbarBean tb = new ToolbarBean();
        tb.setSelection(tb.new Selection(SelTree.Kategorie, null));
        new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(tb);
    }
}
