/*
 * Checks that the error-stack dialog works on the login page, a student page and a teacher page.
 * Each case opens its page in a fresh Site, logging in when a name is given. It then calls
 * showErrStack with a header, a stack and a type, and checks that the dialog is shown with those
 * values.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L7: the error-stack dialog on every page, filled through errMsg.define from the page script. */
class LoginErrMsgIT {

    @Test
    void errorStackDialogOpensOnLoginStudentAndTeacherPages() throws Exception {
        // A null name means the case stays on login.jsf without logging in.
        String[][] cases = {{null, null}, {"max.beispiel", "schueler1"}, {"l-muster", "lehrer1"}};
        for (String[] c : cases) {
            try (Site s = new Site()) {
                if (c[0] == null) s.open("login.jsf"); else s.login(c[0], c[1]);
                assertFalse(visible(s));
                // The stack value holds CR LF and tab escapes. The check for a br element below
                // expects these line breaks to appear as breaks in the dialog.
                s.page.executeJavaScript("showErrStack([{name:'header',value:'Dienstfehler'},"
                        + "{name:'stack',value:'at a.B\\r\\n\\tat c.D'},{name:'typ',value:'ERROR'}])");
                s.web.waitForBackgroundJavaScript(5000);
                assertTrue(visible(s), s.path());
                HtmlElement dialog = s.page.getHtmlElementById("errStack");
                String t = dialog.getTextContent();
                assertTrue(t.contains("Dienstfehler") && t.contains("ERROR"), t);
                assertTrue(dialog.asXml().contains("<br"), dialog.asXml());
            }
        }
    }

    /**
     * Fails the test when no errStack widget object exists on the page; otherwise returns its
     * visibility. Any result other than Boolean true counts as hidden.
     */
    private static boolean visible(Site s) {
        Object widget = s.page.executeJavaScript("typeof PF('errStack')").getJavaScriptResult();
        assertEquals("object", widget, s.path());
        return Boolean.TRUE.equals(s.page.executeJavaScript("PF('errStack').isVisible()").getJavaScriptResult());
    }
}
