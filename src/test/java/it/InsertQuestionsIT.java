/*
 * Checks both ways a teacher inserts catalogue questions: into a new test through the tree UI,
 * then into a folder marked as the target, through the toolbar button. The test is verified by the
 * insert message and its question list, the folder by its list after it is selected.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A6: catalogue questions into a test (toolbar) and as HTML-question activities into a folder. */
class InsertQuestionsIT {
    @Test
    void intoTestAndFolder() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            String name = t.newTest(f);
            t.insert("Grundlagen", "Ohmsches", "Einheiten");
            // Two questions were chosen, so the message must report 2.
            assertTrue(t.msgs().contains("2 Frage(n) in den Test eingefügt"), t.msgs());
            t.select(name);
            assertTrue(t.list().contains("Ohmsches Gesetz") && t.list().contains("Einheiten zuordnen"), t.list());
            // The folder has to be marked as the target before questions are chosen, so that the
            // toolbar insert places them there.
            t.menu(f, "Ordner als Ziel für Fragen");
            t.questions("Grundlagen", "Kreisfläche");
            s.click((HtmlElement) s.page.getFirstByXPath("//*[@id='toolbarForm']//button[.='Fragen einfügen']"));
            t.select(f);
            assertTrue(t.list().contains("Kreisfläche"), t.list());
        }
    }
}
