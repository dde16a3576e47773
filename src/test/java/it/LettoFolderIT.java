/*
 * Logs in as the student and opens the Übungen folder in the menu tree. It then checks that the
 * view lists a question's title and its text, and that the breadcrumbs show the class and folder
 * path.
 */
package it;

import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S4: an exercise folder shows its HTML questions. */
class LettoFolderIT {

    @Test
    void folderShowsItsHtmlQuestions() throws Exception {
        try (Site s = student()) {
            node(s, "Übungen");
            String v = view(s);
            assertTrue(v.contains("Primzahlen"), v);
            assertTrue(v.contains("Welche Zahlen sind Primzahlen?"), v);
            assertTrue(s.page.getHtmlElementById("form_breadcrumbs").asNormalizedText().contains("1A MAT / Übungen"));
        }
    }
}
