/*
 * Runs a first login with a temporary password through three fresh sessions. Reusing the old
 * password is refused in English. After a switch to German, a mismatch is refused there, and a
 * matching new password leads to the student page. The last session checks that only the new
 * password still works. setPwd always enters start1 as the old password.
 */
package it;

import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L2: first login with a temporary password; reuse and mismatch are refused in the chosen language. */
class LoginNewPwdIT {

    @Test
    void temporaryPasswordLeadsToANewOne() throws Exception {
        try (Site s = new Site()) {            // the login page starts in English
            s.login("neu.schueler", "start1");
            assertEquals("/loginCreatePwd.jsf", s.path());
            setPwd(s, "start1", "start1");
            // Reusing the old password keeps the user on the password page.
            assertEquals("/loginCreatePwd.jsf", s.path());
            assertTrue(s.text().contains("The new password must differ from the old one."), s.text());
        }
        try (Site s = new Site()) {
            s.open("login.jsf");
            HtmlSelect lang = s.page.getHtmlElementById("loginForm:language_input");
            // Selecting a language returns a new page, so s.page is replaced before typing.
            s.page = lang.setSelectedAttribute("de", true);
            s.web.waitForBackgroundJavaScript(5000);
            s.type("loginForm:userName", "neu.schueler");
            s.type("loginForm:pwd", "start1");
            s.click("loginForm:loginButton");
            setPwd(s, "neu-1", "neu-2");
            assertTrue(s.text().contains("Die Passwörter stimmen nicht überein."), s.text());

            setPwd(s, "neu-1", "neu-1");
            assertEquals("/letto.jsf", s.path());
            assertTrue(s.text().contains("neu.schueler"));
        }
        try (Site s = new Site()) {
            // Once it has been replaced, the temporary password no longer signs in.
            s.login("neu.schueler", "start1");
            assertEquals("/login.jsf", s.path());
            s.login("neu.schueler", "neu-1");
            assertEquals("/letto.jsf", s.path());
        }
    }

    private static void setPwd(Site s, String pwd, String repeat) throws Exception {
        s.type("pwdForm:pwdOld", "start1");
        s.type("pwdForm:pwd", pwd);
        s.type("pwdForm:pwdRepeat", repeat);
        s.click("pwdForm:savePwd");
    }
}
