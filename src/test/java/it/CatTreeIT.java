/*
 * Checks category selection in two separate logins of the same teacher. The first session selects
 * Mathematik, opens its subfolder Allgemein from the folder table, returns with the header button
 * and leaves Grundlagen selected. The second session checks that this last selection and its
 * question list come back right after login.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C1: show and select categories, subfolder list, parent folder, reload, selection restored at the next login. */
class CatTreeIT {

    @Test
    void selectNavigateAndRestore() throws Exception {
        try (Site s = new Site()) {
            CatUi u = new CatUi(s);
            s.login("l-muster", "lehrer1");
            assertTrue(u.tree().contains("Elektrotechnik") && u.tree().contains("Grundlagen"));
            u.node("Mathematik");
            assertTrue(u.header().startsWith("Mathematik"));
            // Clicks the Allgemein row of Mathematik's subfolder table, which shows Allgemein and
            // its questions.
            s.click(u.find("#questionListForm\\:catFolders_data td", "Allgemein"));
            assertTrue(u.header().startsWith("Allgemein"));
            assertTrue(u.list().contains("Primzahlen"));
            // The button in the question header leads back to the parent folder, so Mathematik is
            // shown again.
            s.click(u.find("#questionListForm\\:questionHeader button", ""));
            assertTrue(u.header().startsWith("Mathematik"));
            // Grundlagen is the last selection of this session, and the next login must restore
            // it.
            u.node("Grundlagen");
            s.click("toolbarForm:reload");
            assertTrue(u.tree().contains("Elektrotechnik"));
        }
        try (Site s = new Site()) {
            s.login("l-muster", "lehrer1");
            CatUi u = new CatUi(s);
            assertTrue(u.header().startsWith("Grundlagen"), u.header());
            assertTrue(u.list().contains("Ohmsches Gesetz"));
        }
    }
}
