package it;

import org.htmlunit.html.HtmlElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L6: when a session ends (here by logout) the user's category selection is saved and restored at the next login. */
class LoginSessionIT {

    @Test
    void selectionOfTheEndedSessionIsRestored() throws Exception {
        for (String cat : new String[]{"Grundlagen", "Mathematik"}) {
            try (Site s = new Site()) {
                s.login("l-beisp", "lehrer2");
                s.click((HtmlElement) s.page.getFirstByXPath(label() + "[starts-with(normalize-space(.),'" + cat + "')]"));
                assertTrue(selected(s).startsWith(cat));
                s.click("toolbarForm:logout");
                s.login("l-beisp", "lehrer2");
                assertTrue(selected(s).startsWith(cat), selected(s));
            }
        }
    }

    /** A session ended in the test tree comes back there, and another test then shows its questions. */
    @Test
    void testTreeModeIsRestored() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            t.select("Test 1");
            s.click("toolbarForm:logout");
            TestTreeUi.teacher(s).select("Test 2");
            assertTrue(s.text("questionListForm:questionHeader").startsWith("Test 2"), t.list());
            // ends in the category tree again, as the other tests of l-muster expect
            t.select("2026/27");
            s.click(t.node("catForm:categ", "Exchange-Server"));
            s.click("toolbarForm:logout");
        }
    }

    private static String label() {
        return "//span[contains(@class,'ui-treenode-label')]";
    }

    private static String selected(Site s) {
        HtmlElement e = s.page.getFirstByXPath("//li[contains(@class,'ui-treenode-selected')]/div" + label().substring(1));
        return e == null ? "" : e.asNormalizedText();
    }
}
