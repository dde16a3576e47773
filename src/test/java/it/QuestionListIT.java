/*
 * Selects questions from two categories and checks the main question view and the history line.
 * The history lists the latest question first, and a click on an entry returns to its category and
 * question.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C4: load the question list of a category, select and show a question, history of shown questions. */
class QuestionListIT {

    @Test
    void selectShowAndHistory() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            u.node("Allgemein");
            assertTrue(u.list().contains("Primzahlen") && u.list().contains("Hauptstadt"));
            u.row("Hauptstadt");
            assertTrue(s.page.getElementById("mainQuestion").asNormalizedText().contains("Frage 105"));
            u.node("Grundlagen");
            u.row("Kreisfläche");
            assertTrue(s.page.getElementById("mainQuestion").asNormalizedText().contains("Frage 106"));
            String hist = s.page.getElementById("questionListForm:history").asNormalizedText();
            // matches must cover the whole text, so only these two entries in this order pass;
            // \\s* allows trailing space.
            assertTrue(hist.matches("Verlauf: Kreisfläche\\s+Hauptstadt\\s*"), hist);
            // The colon of the JSF id is escaped for the CSS selector, where it would otherwise
            // start a pseudo-class.
            s.click(u.find("#questionListForm\\:history a", "Hauptstadt"));
            assertTrue(u.header().startsWith("Allgemein"), u.header());
            assertTrue(s.page.getElementById("mainQuestion").asNormalizedText().contains("Frage 105"));
        }
    }
}
