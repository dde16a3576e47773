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

    private static String label() {
        return "//span[contains(@class,'ui-treenode-label')]";
    }

    private static String selected(Site s) {
        HtmlElement e = s.page.getFirstByXPath("//li[contains(@class,'ui-treenode-selected')]/div" + label().substring(1));
        return e == null ? "" : e.asNormalizedText();
    }
}
