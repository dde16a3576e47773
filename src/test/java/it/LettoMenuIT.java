package it;

import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S1: the student's menu tree switches the included view; breadcrumbs, back button and page reload follow it. */
class LettoMenuIT {

    @Test
    void menuSwitchesViewsWithBreadcrumbsBackAndReload() throws Exception {
        try (Site s = student()) {
            assertEquals("/letto.jsf", s.path());
            assertTrue(view(s).contains("Aktuelles Schuljahr"), view(s));

            node(s, "Schuljahre");
            assertTrue(view(s).contains("2026/27"), view(s));
            node(s, "1A");
            assertTrue(s.page.getHtmlElementById("form_breadcrumbs").asNormalizedText().contains("Akt. Schuljahr / 1A"));
            assertTrue(view(s).contains("Mathematik"), view(s));
            node(s, "Dashboard");
            assertTrue(view(s).contains("Noch nicht begonnen"), view(s));

            // a reload of the page keeps the dashboard (it no longer falls back to the start view)
            open(s, "letto.jsf");
            assertTrue(view(s).contains("Noch nicht begonnen"), view(s));

            node(s, "Mein Profil");
            assertTrue(view(s).contains("Benutzername"), view(s));
            s.click("form_breadcrumbs:back");
            assertTrue(view(s).contains("Noch nicht begonnen"), view(s));
            s.click("form_breadcrumbs:back");
            assertTrue(view(s).contains("Mathematik"), view(s));

            // breadcrumb link back to the current school year
            link(s, "Akt. Schuljahr");
            assertTrue(view(s).contains("Aktuelles Schuljahr"), view(s));
        }
    }
}
