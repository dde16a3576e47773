/*
 * Builds tests in a new folder of a teacher-class through TestTreeUi and edits their question
 * lists. One test changes a question's points and checks the sum. It then groups and deletes two
 * questions selected with a ctrl-click. The other test creates a test with two parts, moves
 * questions into the second part and deletes one there. It checks that the deletion is still there
 * after switching parts.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A5: points, grouping and deleting of the questions of a test. */
class TestQuestionsIT {
    @Test
    void pointsGroupDelete() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String name = t.newTest(t.newFolder("1A MAT (MAT)"));
            t.insert("Grundlagen", "Ohmsches", "Einheiten");
            t.select(name);
            assertTrue(t.list().contains("Summe: 3.0"), t.list());
            // The points input is searched in the row's parent, next to the cell with the question
            // name.
            HtmlInput pts = t.row("questionListForm:testQuestions", "Ohmsches").getParentNode().getFirstByXPath(".//input[@type='text']");
            s.enter(pts, "5");
            // Setting one question to 5 raises the sum from 3.0 to 6.0, so that question had 2
            // points before.
            assertTrue(t.list().contains("Summe: 6.0"), t.list());
            t.s.click(t.row("questionListForm:testQuestions", "Ohmsches"));
            // click(false, true, false) is a ctrl-click that adds the second row to the selection.
            // Its page is stored directly, without Site.click's wait.
            s.page = (HtmlPage) t.row("questionListForm:testQuestions", "Einheiten").click(false, true, false);
            t.menu(t.row("questionListForm:testQuestions", "Einheiten"), "Gruppieren");
            t.button("gruppierungsDialog", "OK");
            // The group is shown under the first question's name with the marker [1], and the sum
            // changes from 6.0 to 5.0.
            assertTrue(t.list().contains("Ohmsches Gesetz [1]") && t.list().contains("Summe: 5.0"), t.list());
            t.s.click(t.row("questionListForm:testQuestions", "Ohmsches"));
            s.page = (HtmlPage) t.row("questionListForm:testQuestions", "Einheiten").click(false, true, false);
            t.menu(t.row("questionListForm:testQuestions", "Einheiten"), "Löschen");
            assertFalse(t.list().contains("Ohmsches"), t.list());
            // Deleting the selected group removes both questions, and the sum falls to 0.0.
            assertTrue(t.list().contains("Summe: 0.0"), t.list());
        }
    }

    @Test
    void deleteInSecondGroup() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            t.menu(t.newFolder("1A MAT (MAT)"), "Neuer Test");
            s.enter("actForm:gruppenzahl", "2");
            // The parts are given as a comma-separated list of name-number-number entries, one for
            // each of the two groups.
            s.enter("actForm:bereiche", "Teil A-60-50,Teil B-40-30");
            String name = ((HtmlInput) s.page.getHtmlElementById("actForm:testName")).getValue();
            s.click("actForm:saveTest");
            t.questions("Grundlagen", "Ohmsches", "Einheiten");
            // The toolbar button is matched by its exact text and moves the questions into group
            // 2, part Teil B.
            s.click((HtmlElement) s.page.getFirstByXPath("//*[@id='toolbarForm']//button[.='→ Gruppe 2/Teil B']"));
            t.select(name).select("Gruppe 2").select("Teil B");
            t.menu(t.row("questionListForm:testQuestions", "Ohmsches"), "Löschen");
            assertFalse(t.list().contains("Ohmsches"), t.list());
            assertTrue(t.list().contains("Einheiten"), t.list());
            // Switching to the other part and back reloads the list, which shows that the deletion
            // was stored.
            t.select("Teil A").select("Teil B");
            assertFalse(t.list().contains("Ohmsches"), t.list());
        }
    }
}
