/*
 * Tests the competence editor for one question and for several selected questions at once. The
 * category method builds the shared setup: a new category with two competences, n new questions,
 * the first row selected, and the competence panel open. The helpers row, komp, both and set click
 * list rows and read or set the two competence selects. The both helper joins their values, so
 * "10" means the first is set and the second is not.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** E8: competences of a whole question, and of several selected questions at once. */
class KompetenzQuestionIT {

    /** A new category with two competences and n new questions, the first open with its competences. */
    static Site category(int n) throws IOException {
        Site s = editor();
        competencesOfNewCategory(s, "KQ");
        clickText(s, "kompForm", "a", "HTL Elektrotechnik");
        clickText(s, "kompForm", "a", "Grundlagen der Elektrotechnik");
        s.click(find(s, "kompForm", "td", "Ohmsches Gesetz anwenden"));
        // This cell is clicked with Ctrl held, so it joins the selection and the category gets two
        // competences.
        find(s, "kompForm", "td", "Kirchhoffsche Regeln anwenden").click(false, true, false);
        clickText(s, "kompForm", "button", "OK");
        // Each click adds one question to the list, which gives n rows to select later.
        for (int i = 0; i < n; i++) clickText(s, "questionListForm:questionMenu", "a", "Neu: MoodleClozeCalc");
        row(s, 0, false);
        s.click("editHeaderForm:komp");
        return s;
    }

    /**
     * The index i is the 0-based row in the question list. With ctrl true the row is added to the
     * current selection instead of replacing it.
     */
    static void row(Site s, int i, boolean ctrl) throws IOException {
        ((HtmlElement) s.page.getByXPath("//tbody[contains(@id,'questionList_data')]/tr/td[1]").get(i)).click(false, ctrl, false);
        s.web.waitForBackgroundJavaScript(5000);
    }

    /** The competence selects of the editor: "0" not set, "1" set, "2" mixed. */
    static HtmlSelect komp(Site s, int i) {
        // Only the competence selects offer the value 2, which is how the XPath picks them out.
        // The index i follows page order.
        return (HtmlSelect) s.page.getByXPath("//form[@id='subquestForm']//select[option[@value='2']]").get(i);
    }

    static String both(Site s) {
        // For example, the first select on 1 and the second on 0 gives "10".
        return komp(s, 0).getSelectedOptions().get(0).getValueAttribute() + komp(s, 1).getSelectedOptions().get(0).getValueAttribute();
    }

    static void set(Site s, int i) {
        // setSelectedAttribute with true fires the select's change in HtmlUnit; the wait lets the
        // resulting request finish.
        komp(s, i).setSelectedAttribute("1", true);
        s.web.waitForBackgroundJavaScript(5000);
    }

    @Test
    void wholeQuestion() throws Exception {
        try (Site s = category(2)) {
            set(s, 0);
            clickText(s, "subquestForm", "button", "Übernehmen");
            s.click("editHeaderForm:save");
            row(s, 1, false);
            // The second question still shows both as unset, so the change was applied only to the
            // first.
            assertEquals("00", both(s));
            row(s, 0, false);
            assertEquals("10", both(s));
        }
    }

    @Test
    void severalQuestions() throws Exception {
        try (Site s = category(3)) {
            set(s, 0);
            clickText(s, "subquestForm", "button", "Übernehmen");
            // With the first question already set, Ctrl adds the other two, which have nothing
            // set.
            row(s, 1, true);
            row(s, 2, true);
            assertEquals("20", both(s));                       // set on one of three: mixed
            set(s, 0);
            set(s, 1);
            clickText(s, "subquestForm", "button", "Für alle gewählten Fragen");
            // Rows are visited in the order 1, 2, 0, so the first question is read only after
            // switching away from it.
            for (int i : new int[] {1, 2, 0}) {
                row(s, i, false);
                assertEquals("11", both(s), "question " + i);
            }
        }
    }
}
