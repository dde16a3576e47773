/*
 * Works through the search dialog. An empty search must produce a growl message. A title fragment
 * finds a question together with its category path. Öffnen jumps to that category from another
 * one, and Kopieren puts the hit on the clipboard for a paste.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C9: search questions in the dialog, open a hit, copy a hit. */
class QuestionSearchIT {

    @Test
    void searchOpenCopy() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            s.click("searchForm:doSearch");
            assertTrue(u.growl().length() > 0, "an empty search is refused");
            s.type("searchForm:title", "Kreisfl");
            s.click("searchForm:doSearch");
            String res = s.page.getElementById("searchForm:result").asNormalizedText();
            assertTrue(res.contains("Kreisfläche") && res.contains("Kategorien/Elektrotechnik/Grundlagen"), res);
            // Another category is selected first, so the header check proves that opening the hit
            // switched categories.
            u.node("Allgemein");
            s.click(u.find("#searchForm\\:result button", "Öffnen"));
            assertTrue(u.header().startsWith("Grundlagen"));
            assertTrue(s.page.getElementById("mainQuestion").asNormalizedText().contains("Frage 106"));
            s.click(u.find("#searchForm\\:result button", "Kopieren"));
            u.node("Mathematik");
            u.newCategory("Such");
            s.click("toolbarForm:paste");
            assertTrue(u.list().contains("Kreisfläche"), u.list());
        }
    }
}
