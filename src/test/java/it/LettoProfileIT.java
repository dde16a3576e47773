/*
 * Checks the student's profile view and a full password change round trip. The change helper fills
 * the old, new and repeated password and submits. The test first submits a mismatch, then a valid
 * change, then signs in anew to confirm that only the new password works, and changes it back.
 */
package it;

import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S6: the student's own profile and the password change (a refused change shows no success message). */
class LettoProfileIT {

    private static void change(Site s, String old, String pwd, String repeat) throws Exception {
        s.type("profileForm:pwdOld", old);
        s.type("profileForm:pwd", pwd);
        s.type("profileForm:pwdRepeat", repeat);
        s.click("profileForm:changePwd");
    }

    @Test
    void profileAndPasswordChange() throws Exception {
        // Gives a new password that varies per run, from at most five digits of the clock. For
        // example, a nanoTime ending in 12345 gives neu12345.
        String neu = "neu" + System.nanoTime() % 100000;
        try (Site s = student()) {
            node(s, "Mein Profil");
            String v = view(s);
            assertTrue(v.contains("max.beispiel") && v.contains("Beispiel") && v.contains("max@schule.at"), v);

            change(s, "schueler1", neu, neu + "x");
            // A mismatched repeat must show the mismatch message and no success text.
            assertTrue(s.text().contains("stimmen nicht überein") && !s.text().contains("wurde geändert"), s.text());
            change(s, "schueler1", neu, neu);
            assertTrue(s.text().contains("wurde geändert"), s.text());
        }
        // A fresh Site, so the next logins do not reuse the first session.
        try (Site s = new Site()) {
            s.login("max.beispiel", "schueler1");
            // A refused login stays on the login page.
            assertEquals("/login.jsf", s.path(), "old password refused");
            s.login("max.beispiel", neu);
            assertEquals("/letto.jsf", s.path());
            node(s, "Mein Profil");
            change(s, neu, "schueler1", "schueler1");   // restore the seed password
            assertTrue(s.text().contains("wurde geändert"), s.text());
        }
    }
}
