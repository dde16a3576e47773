/*
 * Logs out a student and a teacher with their own logout buttons and checks that each lands on the
 * login page for school=schule, which shows the school's name. Opening the former page afterwards
 * must ask the user to sign in, which shows the session ended.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L4: log out goes back to the school's login page and ends the session. */
class LoginLogoutIT {

    @Test
    void studentAndTeacherLogOut() throws Exception {
        // Each row holds the user, the password, the id of the logout button, and the page opened
        // afterwards.
        String[][] cases = {{"max.beispiel", "schueler1", "form_breadcrumbs:logout", "letto.jsf"},
                {"l-muster", "lehrer1", "toolbarForm:logout", "main.jsf"}};
        for (String[] c : cases) {
            try (Site s = new Site()) {
                s.login(c[0], c[1]);
                s.click(c[2]);
                assertEquals("/login.jsf", s.path());
                assertEquals("school=schule", s.page.getUrl().getQuery());
                assertTrue(s.text().contains("Demo-Schule"));
                s.open(c[3]);
                assertTrue(s.text().contains("Bitte anmelden"), c[0]);
            }
        }
    }
}
