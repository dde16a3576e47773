/*
 * Creates a multichoice question in a new category, clones it, deletes one copy and restores it
 * from the bin. After each step it counts the matches of the type name with the split-with-limit
 * -1 idiom.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C5: new question of a type, clone, delete, restore from the bin. */
class QuestionNewIT {

    @Test
    void newCloneDeleteRestore() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            u.categoryWithQuestion("Q", "MoodleMultichoice");
            assertTrue(u.list().contains("MoodleMultichoice"), u.list());
            u.row("Neue");
            u.menu("questionMenu", "Klonen");
            assertEquals(2, u.list().split("MoodleMultichoice", -1).length - 1);
            u.row("Neue");
            s.click("toolbarForm:del");
            assertEquals(1, u.list().split("MoodleMultichoice", -1).length - 1);
            // The bin link is found with an empty text filter; restoring brings the count back to
            // two.
            s.click(u.find("#toolbarForm\\:bin a", ""));
            assertEquals(2, u.list().split("MoodleMultichoice", -1).length - 1);
        }
    }
}
