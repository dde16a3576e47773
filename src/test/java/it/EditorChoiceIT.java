/*
 * Covers the answer rows of choice questions. For a new multiple-choice question, three input rows
 * are filled in and two of them are ticked. After saving, these rows must be answers with
 * fractions spread over the ticked and unticked rows. The test then checks that an invalid unit is
 * cleared. For a matching question, a filled row becomes an answer pair, and the results panel
 * shows it as "left → right".
 */
package it;

import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlInput;
import org.junit.jupiter.api.Test;

import java.util.List;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E6: multiple-choice input rows become answers with spread fractions; a bad unit is removed; matching rows are pairs of the solution. */
class EditorChoiceIT {

    @Test
    void inputRowsBecomeAnswers() throws Exception {
        try (Site s = openGrundlagen()) {
            newQuestion(s, "MoodleMultichoice");
            // These are the input rows of the new, still empty question, each with a checkbox and
            // a text field; at least three are needed.
            List<HtmlCheckBoxInput> checks = s.page.getByXPath("//form[@id='subquestForm']//div[./input[@type='checkbox']]/input[@type='checkbox']");
            assertTrue(checks.size() >= 3, "20 input rows");
            // Rows 1 to 3 get "Zahl 2" to "Zahl 4", and only the first two are ticked.
            for (int i = 0; i < 3; i++) {
                change(s, "(//form[@id='subquestForm']//div[./input[@type='checkbox']])[" + (i + 1) + "]/input[@type='text']", "Zahl " + (i + 2));
                if (i < 2) click(s, "(//form[@id='subquestForm']//div[./input[@type='checkbox']])[" + (i + 1) + "]/input[@type='checkbox']");
            }
            // Saving turns the filled input rows into answers below the question's own empty
            // answer.
            click(s, "//button[@id='editHeaderForm:save']");
            List<HtmlInput> answers = s.page.getByXPath("//form[@id='subquestForm']//div[a[@title='Antwort auswählen']]/input[1]");
            assertEquals(List.of("", "Zahl 2", "Zahl 3", "Zahl 4"), answers.stream().map(HtmlInput::getValue).toList());
            // The first size-4 input of each answer row holds its fraction.
            List<HtmlInput> fractions = s.page.getByXPath("//form[@id='subquestForm']//div[a[@title='Antwort auswählen']]/input[@size='4'][1]");
            // the new question's answer and the two ticked rows share 100 %, the unticked row gets -100 %
            assertEquals(List.of("34.0", "33.0", "33.0", "-100.0"), fractions.stream().map(HtmlInput::getValue).toList());
            // The first size-6 field of an answer row is its unit; "A#" is not accepted, and the
            // field must be empty afterwards.
            change(s, "(//form[@id='subquestForm']//div[a[@title='Antwort auswählen']]/input[@size='6'])[1]", "A#");
            assertEquals("", ((HtmlInput) s.page.getFirstByXPath("(//form[@id='subquestForm']//div[a[@title='Antwort auswählen']]/input[@size='6'])[1]")).getValue());
        }
    }

    @Test
    void matchingRowsArePairs() throws Exception {
        try (Site s = openGrundlagen()) {
            newQuestion(s, "MoodleMatching");
            // In a matching row, the first text field is the left side and the second the right
            // side.
            change(s, "(//form[@id='subquestForm']//div[./input[@type='checkbox']])[1]/input[@type='text'][1]", "Leistung");
            change(s, "(//form[@id='subquestForm']//div[./input[@type='checkbox']])[1]/input[@type='text'][2]", "W");
            click(s, "//button[@id='editHeaderForm:save']");
            change(s, "(//form[@id='subquestForm']//div[a[@title='Antwort auswählen']])[2]/input[2]", "Watt");   // its partner, in the row
            // The results panel lists the pair with the changed partner, "Leistung → Watt".
            click(s, "//button[contains(.,'Ergebnisse')]");
            assertTrue(s.text("previewDetailsForm").contains("Leistung \u2192 Watt"), s.text("previewDetailsForm"));
        }
    }
}
