/*
 * Adds two subquestions to a new cloze question, selects an answer of Q1 and deletes Q1, then adds
 * an answer, which goes to Q2. Renumbering closes the gap so that Q2 becomes Q1. A second login
 * checks that the answer count and the numbering were saved.
 */
package it;

import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E5, E6: add, delete and renumber subquestions; add an answer to the subquestion selected after a delete. */
class EditorSubquestionIT {

    /**
     * Number of nodes that match the XPath.
     */
    static int count(Site s, String xpath) {
        return s.page.getByXPath(xpath).size();
    }

    @Test
    void addDeleteRenumberAndAnswer() throws Exception {
        String name;
        try (Site s = openGrundlagen()) {
            name = newQuestion(s, "MoodleClozeCalc");
            click(s, "//button[contains(.,'Teilfrage +')]");
            click(s, "//button[contains(.,'Teilfrage +')]");
            assertTrue(s.text("subquestForm").contains("Q2"));
            // After two additions, the points in the title details read 3.
            assertTrue(s.text("titelDetails").contains("Punkte 3"), s.text("titelDetails"));
            click(s, "(//a[@title='Antwort auswählen'])[2]");          // answer of Q1
            // Deletes the subquestion of the selected answer, Q1, so Q1 must be gone from the
            // form.
            click(s, "//button[contains(.,'Teilfrage −')]");
            assertFalse(s.text("subquestForm").contains("Q1"));
            click(s, "//button[contains(.,'Antwort +')]");             // goes to Q2, now selected
            // Three answer links in all, including the new one.
            assertEquals(3, count(s, "//a[@title='Antwort auswählen']"));
            // Renumbering must close the gap: afterwards Q1 exists and Q2 does not.
            click(s, "//button[contains(.,'Neu nummerieren')]");
            assertTrue(s.text("subquestForm").contains("Q1"));
            assertFalse(s.text("subquestForm").contains("Q2"));
            click(s, "//button[@id='editHeaderForm:save']");
        }
        try (Site s = openGrundlagen()) {
            openQuestion(s, name);
            assertEquals(3, count(s, "//a[@title='Antwort auswählen']"));
            assertTrue(s.text("subquestForm").contains("Q1"));
        }
    }
}
