/*
 * Tests comments on questions, which are opened from a link in the question's row. A BLOCKED
 * comment makes the open question read-only: a rename is not saved, and the row keeps the BLOCKED
 * mark until the comment is deleted. Deleting the INFO comment of another question must not change
 * which question the editor shows. ROW builds the row XPath from a name.
 */
package it;

import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E10 (and E1 read-only): a lock comment blocks the open question; removing it frees it again. */
class EditorWarningIT {

    /**
     * Matches the row whose text contains the name, so a longer name that contains it also
     * matches; "//a" is appended to reach the link that opens the comment dialog.
     */
    static final String ROW = "//tbody[contains(@id,'questionList_data')]/tr[contains(.,'%s')]";

    @Test
    void blockedQuestionIsReadOnlyUntilTheCommentIsRemoved() throws Exception {
        try (Site s = openGrundlagen()) {
            String name = newQuestion(s, "MoodleClozeCalc");
            click(s, String.format(ROW, name) + "//a");
            change(s, "//textarea[@id='warnForm:warnMsg']", "gesperrt");
            // The BLOCKED button saves the comment with that level and makes the open question
            // read-only.
            click(s, "//div[@id='warningDialog']//button[contains(.,'BLOCKED')]");
            assertTrue(s.text("titelDetails").contains("schreibgeschützt"), s.text("titelDetails"));
            // a rename is not saved while the question is blocked, and the lock stays
            change(s, "//input[@id='questionFormEdit:qName']", name + "x");
            // No row contains the renamed name, so the rename was not saved.
            assertTrue(s.page.getByXPath(String.format(ROW, name + "x")).isEmpty());
            assertTrue(s.page.<org.htmlunit.html.HtmlElement>getFirstByXPath(String.format(ROW, name)).asNormalizedText().contains("BLOCKED"));

            // Opens the comment dialog again and deletes the comment; the read-only mark must
            // disappear while the same question stays in the editor.
            click(s, String.format(ROW, name) + "//a");
            click(s, "//button[@id='warnForm:warnDel']");
            assertFalse(s.text("titelDetails").contains("schreibgeschützt"));
            assertTrue(s.text("editHeader").contains(name), "the open question stays open");
        }
    }

    @Test
    void removingTheCommentOfAnotherQuestionKeepsTheOpenOne() throws Exception {
        try (Site s = openGrundlagen()) {
            // This question gets an INFO comment before a second question is created and opened.
            String other = newQuestion(s, "MoodleMultichoice");
            click(s, String.format(ROW, other) + "//a");
            change(s, "//textarea[@id='warnForm:warnMsg']", "Hinweis");
            click(s, "//div[@id='warningDialog']//button[contains(.,'INFO')]");
            String open = newQuestion(s, "MoodleClozeCalc");
            // Deletes the other question's comment while the second question is open.
            click(s, String.format(ROW, other) + "//a");
            click(s, "//button[@id='warnForm:warnDel']");
            click(s, "//button[contains(.,'Detailansicht')]");
            // The detail view still shows a CALCULATED subquestion, the type of the open cloze
            // question, not of the multiple-choice one.
            assertTrue(s.text("subquestForm").contains("CALCULATED"), "editor still shows " + open);
            assertFalse(s.page.<org.htmlunit.html.HtmlElement>getFirstByXPath(String.format(ROW, other)).asNormalizedText().contains("INFO"));
        }
    }
}
