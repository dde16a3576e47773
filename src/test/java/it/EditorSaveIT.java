/*
 * Opens a stored question to check that its text is shown, then creates a question with a random
 * name, changes its text and saves. A fresh login opens that question by name and checks the
 * header and the exact text, so the check reads saved data, not the state of the first session.
 */
package it;

import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E1, E2: show a question in the editor, rename it, change its text and save. */
class EditorSaveIT {

    @Test
    void renameAndSaveTextArePersisted() throws Exception {
        String name;
        try (Site s = openGrundlagen()) {
            openQuestion(s, "Ohmsches Gesetz");
            assertTrue(s.text("questionFormEdit").contains("Berechne den Strom"), s.text());
            // newQuestion also renames the question, and the list must show that new name at once.
            name = newQuestion(s, "MoodleClozeCalc");
            assertTrue(s.text("questionListForm").contains(name), "renamed in the list");
            change(s, "//textarea[@id='ckEditForm_qText']", "Der Strom ist [Q0] A");
            click(s, "//button[@id='editHeaderForm:save']");
        }
        // A new session reads the question from the server, not from the first page.
        try (Site s = openGrundlagen()) {
            openQuestion(s, name);
            assertTrue(s.text("editHeader").contains(name));
            assertEquals("Der Strom ist [Q0] A", ((HtmlTextArea) s.page.getElementById("ckEditForm_qText")).getText());
        }
    }
}
