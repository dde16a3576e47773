/*
 * Browser tests through Site and TestTreeUi, signed in as a teacher. Each test works in a new
 * folder under class 1A MAT and closes its Site through try-with-resources. Activities are edited
 * through the tree's context menu and dialogs, then checked in the tree and in the folder's list.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A4: rename, hide, clone by copy and paste, delete a test activity. */
class ActivityEditIT {
    @Test
    void renameHideCloneDelete() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            String name = t.newTest(f);
            t.menu(name, "Umbenennen");
            s.type("renameActForm:actNewName", "Prüfung " + f);
            t.button("renameActDialog", "OK");
            t.menu("Prüfung " + f, "Sichtbar ein/aus");
            // A hidden activity shows in the tree with " (versteckt)" appended to its name.
            assertTrue(t.node("Prüfung " + f + " (versteckt)") != null);
            t.menu("Prüfung " + f + " (versteckt)", "Kopieren");
            t.menu(f, "Einfügen");
            t.select(f);
            // Counts occurrences: split with limit -1 keeps trailing empty parts, so parts minus
            // one is the count. For example, "a X b X" split on "X" gives 3 parts, meaning 2
            // activities.
            assertEquals(2, t.list().split("Prüfung " + f, -1).length - 1, t.list());
            t.menu("Prüfung " + f + " (versteckt)", "Löschen");
            t.select(f);
            assertEquals(1, t.list().split("Prüfung " + f, -1).length - 1, t.list());
            // The generated name from newTest must be gone, since the activity was renamed before
            // being copied.
            assertFalse(t.tree().contains(name), t.tree());
        }
    }

    @Test
    void renameFromFolderList() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            t.select("1A MAT (MAT)");
            t.menu(t.row("questionListForm:testFolders", f), "Umbenennen");
            s.type("renameActForm:actNewName", "Neu " + f);
            t.button("renameActDialog", "OK");
            // Reloading shows the tree as stored on the server, so the renamed node proves the
            // rename was saved.
            s.click("toolbarForm:reload");
            assertTrue(t.node("Neu " + f) != null);
        }
    }
}
