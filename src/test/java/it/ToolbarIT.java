/*
 * Integration tests of the main page toolbar: delete acts on whichever item was selected last,
 * first a question row and then a category, while help, reload and the toggle must open the right
 * dialog or page. A student who opens the main page must land on the login page.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C10: toolbar routed by the last selection, help, reload, editor/console switch, students are logged out. */
class ToolbarIT {

    @Test
    void routingHelpReloadToggle() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            String cat = u.categoryWithQuestion("Tb", "MoodleEssay");
            u.row("Neue");
            s.click("toolbarForm:del");           // last selection: a question
            assertFalse(u.list().contains("MoodleEssay"));
            // Deleting the question must leave its category in the tree.
            assertTrue(u.tree().contains(cat));
            u.node(cat);
            s.click("toolbarForm:del");           // last selection: the category
            assertFalse(u.tree().contains(cat));
            s.click("toolbarForm:help");
            assertTrue(s.page.getElementById("helpDialog").asNormalizedText().contains("Kategorien"));
            s.click("toolbarForm:reload");
            assertEquals("/main.jsf", s.path());
            // The toggle switches between two pages, so two clicks must return to main.jsf.
            s.click("toolbarForm:toggle");
            assertEquals("/edit.jsf", s.path());
            s.click("toolbarForm:toggle");
            assertEquals("/main.jsf", s.path());
        }
    }

    @Test
    void studentIsLoggedOut() throws Exception {
        try (Site s = new Site()) {
            s.login("max.beispiel", "schueler1");
            s.open("main.jsf");
            assertEquals("/login.jsf", s.path());
        }
    }
}
