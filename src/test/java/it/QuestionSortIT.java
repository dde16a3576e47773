/*
 * Edits questions in a fresh category. One test switches to the edit view, sorts two new
 * questions, sets a penalty and changes a question's type; the penalty is checked in the exported
 * question. The other test moves a question with the toolbar's up and down buttons and checks that
 * the order is still there after a reload. Order is judged by where each name first appears in the
 * list text.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C7: sort questions, set the penalty, change the question type; move a question with the toolbar. */
class QuestionSortIT {

    @Test
    void sortPenaltyType() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            s.click("toolbarForm:toggle");
            assertEquals("/edit.jsf", s.path());
            u.categoryWithQuestion("Sort", "MoodleMultichoice");
            u.menu("questionMenu", "Neu: MoodleEssay");
            u.menu("questionMenu", "Sortieren");
            // After sorting, the essay question (shown as Freitext) comes before the multichoice
            // one.
            assertTrue(u.list().indexOf("Freitext") < u.list().indexOf("Multiple"), u.list());
            u.row("Neue Freitext");
            s.type("penaltyForm:penalty", "0.5");
            s.click("penaltyForm:penOk");
            assertTrue(CatExportIT.download(u, "Frage exportieren").contains("0.5"));
            u.row("Neue Freitext");
            s.click(u.find("#typeForm button", "MoodleCloze"));
            assertTrue(u.list().contains("MoodleCloze"), u.list());
        }
    }

    @Test
    void moveWithToolbar() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            String cat = u.categoryWithQuestion("Move", "MoodleMultichoice");
            u.menu("questionMenu", "Neu: MoodleEssay");
            u.menu("questionMenu", "Neu: MoodleClozeCalc");
            String[] q = {"Multiple", "Freitext", "Cloze"};
            // The creation order is not assumed: the three labels are sorted by their position in
            // the list, so q[0] is at the top and q[2] at the bottom.
            java.util.Arrays.sort(q, java.util.Comparator.comparingInt(u.list()::indexOf));
            // Example: with Multiple, Freitext, Cloze, the bottom entry moves up and the list
            // becomes Multiple, Cloze, Freitext.
            u.row("Neue " + q[2]);
            s.click("toolbarForm:up");
            assertOrder(u, q[0], q[2], q[1]);
            s.click("toolbarForm:down");                        // the moved question stays selected
            s.click("toolbarForm:down");                        // already last: nothing moves
            assertOrder(u, q[0], q[1], q[2]);
            s.click("toolbarForm:up");
            s.click("toolbarForm:reload");
            u.node(cat);
            // The order from the last up click, read again after the reload, shows that the move
            // was stored.
            assertOrder(u, q[0], q[2], q[1]);
        }
    }

    /**
     * Checks each adjacent pair of names. A name missing from the list gives indexOf -1 and so
     * counts as coming before any name that is found.
     */
    private static void assertOrder(CatUi u, String... names) {
        for (int i = 1; i < names.length; i++)
            assertTrue(u.list().indexOf(names[i - 1]) < u.list().indexOf(names[i]), u.list());
    }
}
