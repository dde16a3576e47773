/*
 * Saves two versions of a new question's text, with feedback added before the first save. The
 * first version is then restored from the text history dialog. No save follows the restore, so the
 * second login checks that the restore itself stored the first text and that the feedback was
 * kept.
 */
package it;

import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E3: edit text and feedback, undo a text from the text history. */
class EditorTextIT {

    @Test
    void historyRestoresAnEarlierText() throws Exception {
        String name;
        try (Site s = openGrundlagen()) {
            name = newQuestion(s, "MoodleClozeCalc");
            change(s, "//textarea[@id='ckEditForm_qText']", "Erster Text [Q0]");
            change(s, "//textarea[@id='ckEditFeedbackForm_qText']", "Gut gemacht");
            // Each of the two saves adds a history entry, so both texts can be picked in the
            // dialog.
            click(s, "//button[@id='editHeaderForm:save']");
            change(s, "//textarea[@id='ckEditForm_qText']", "Zweiter Text [Q0]");
            click(s, "//button[@id='editHeaderForm:save']");
            click(s, "//button[contains(.,'Textverlauf')]");
            // The link in the history entry that contains "Erster Text" puts that text back into
            // the editor.
            click(s, "//div[@id='historyDialog']//div[contains(.,'Erster Text')]/a");
            assertEquals("Erster Text [Q0]", ((HtmlTextArea) s.page.getElementById("ckEditForm_qText")).getText());
        }
        // A new session reads the stored text after the restore, with no save in between.
        try (Site s = openGrundlagen()) {
            openQuestion(s, name);
            assertEquals("Erster Text [Q0]", ((HtmlTextArea) s.page.getElementById("ckEditForm_qText")).getText());
            assertEquals("Gut gemacht", ((HtmlTextArea) s.page.getElementById("ckEditFeedbackForm_qText")).getText());
        }
    }
}
