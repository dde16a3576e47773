/*
 * Tests three features on a new cloze question. The unit dialog of the first answer writes its
 * value back into the unit field. The extra-info dialog keeps its text after OK. The komp button
 * switches into competence mode, where Übernehmen is offered, and a second click switches back to
 * the normal subquestion buttons.
 */
package it;

import org.htmlunit.html.HtmlInput;
import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E11 and E8: unit editor of an answer, extra-info text, competence mode. */
class EditorUnitIT {

    /**
     * XPath of the first answer row's unit field, the first size-6 input.
     */
    static final String UNIT = "(//form[@id='subquestForm']//div[a[@title='Antwort auswählen']]/input[@size='6'])[1]";

    @Test
    void unitDialogWritesTheUnitBack() throws Exception {
        try (Site s = openGrundlagen()) {
            newQuestion(s, "MoodleClozeCalc");
            // The field first holds V, and the dialog must replace it with mA.
            change(s, UNIT, "V");
            click(s, "//a[@title='Einheit bearbeiten']");
            change(s, "//div[@id='einheitDialog']//input[@type='text']", "mA");
            click(s, "//div[@id='einheitDialog']//button[contains(.,'OK')]");
            assertEquals("mA", ((HtmlInput) s.page.getFirstByXPath(UNIT)).getValue());

            click(s, "//button[contains(.,'Zusatzinfo')]");
            change(s, "//div[@id='zusInfoDialog']//textarea", "Nur für Profis");
            click(s, "//div[@id='zusInfoDialog']//button[contains(.,'OK')]");
            assertEquals("Nur für Profis", ((org.htmlunit.html.HtmlTextArea) s.page.getFirstByXPath("//div[@id='zusInfoDialog']//textarea")).getText());

            // The first click shows competence mode, and the second returns to the view with
            // "Teilfrage +".
            click(s, "//button[@id='editHeaderForm:komp']");
            assertTrue(s.text("subquestForm").contains("Übernehmen"), "competence mode");
            assertTrue(s.text("editHeader").contains("Bearbeiten"));
            click(s, "//button[@id='editHeaderForm:komp']");
            assertTrue(s.text("subquestForm").contains("Teilfrage +"));
        }
    }
}
