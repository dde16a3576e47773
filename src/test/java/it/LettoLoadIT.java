package it;

import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S7: a link load.jsf?testId=… opens the test's start view; back and reload return to it. */
class LettoLoadIT {

    @Test
    void linkOpensTestAndHistoryReturnsToIt() throws Exception {
        try (Site s = student()) {
            open(s, "load.jsf?testId=40");
            assertEquals("/letto.jsf", s.path());
            assertTrue(view(s).contains("Test 1"), view(s));

            node(s, "Mein Profil");
            assertTrue(view(s).contains("Benutzername"), view(s));
            s.click("form_breadcrumbs:back");
            assertEquals("/letto.jsf", s.path());
            assertTrue(view(s).contains("Test 1") && !view(s).contains("Benutzername"), view(s));
        }
        try (Site s = new Site()) {
            open(s, "load.jsf?testId=40");               // not logged in: a link to the login page
            assertTrue(s.text().contains("Weiter"), s.text());
        }
    }
}
