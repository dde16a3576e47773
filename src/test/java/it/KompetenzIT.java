/*
 * Assigns competences to a new category in the editor's competence dialog and checks that they are
 * saved, in multiple and in single mode. In multiple mode the test walks curriculum, subject and
 * row, then confirms with OK. After the dialog is reopened, the row's aria-selected attribute
 * shows the stored choice. Ticking the checkbox switches to single mode, where Setzen stores one
 * competence and a load button shows it again.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.junit.jupiter.api.Test;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** D6: competences of a category from the curriculum, multiple and single mode. */
class KompetenzIT {

    @Test
    void assignCompetencesToCategory() throws Exception {
        try (Site s = editor()) {
            competencesOfNewCategory(s, "Komp");

            clickText(s, "kompForm", "a", "HTL Elektrotechnik");           // multiple mode: curriculum, subject, rows
            clickText(s, "kompForm", "a", "Grundlagen der Elektrotechnik");
            s.click(find(s, "kompForm", "td", "Ohmsches Gesetz anwenden"));
            clickText(s, "kompForm", "button", "OK");

            clickText(s, "catForm:catMenu", "a", "Kompetenzen");                    // reopened: the saved competence is selected
            assertEquals("true", row(s, "Ohmsches Gesetz anwenden").getAttribute("aria-selected"));

            // Ticking the first checkbox in the dialog turns on single mode.
            s.click((HtmlElement) s.page.querySelector("[id='kompForm'] .ui-chkbox-box"));
            s.click(find(s, "kompForm", "td", "Kirchhoffsche Regeln anwenden"));   // single mode
            clickText(s, "kompForm", "button", "Setzen");

            clickText(s, "catForm:catMenu", "a", "Kompetenzen");
            s.click((HtmlElement) s.page.querySelector("[id='kompForm'] .ui-chkbox-box"));
            clickText(s, "kompForm", "button", "Einzel-Kompetenz laden");
            assertEquals("true", row(s, "Kirchhoffsche Regeln anwenden").getAttribute("aria-selected"));
        }
    }

    /**
     * Selection state is kept on the table row, so the parent of the matching cell is returned.
     */
    private static HtmlElement row(Site s, String text) {
        return (HtmlElement) find(s, "kompForm", "td", text).getParentNode();
    }
}
