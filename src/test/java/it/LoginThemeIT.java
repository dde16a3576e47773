/*
 * Drives the login page in a fresh HtmlUnit browser per test and checks what it renders. The
 * 'hell' and 'dunkel' links switch the stylesheet resource between two PrimeFaces themes, and the
 * choice survives a login. School and version texts and an inline data-URL image are shown. A
 * browser warning appears only for the user agents in the case table.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L5: theme, school and version texts on the login page, and the warning for old browsers. */
class LoginThemeIT {

    @Test
    void themeChoiceChangesTheStylesheet() throws Exception {
        try (Site s = new Site()) {
            s.open("login.jsf");
            // The default theme is checked first, so the later check proves that the link switched
            // it.
            assertTrue(s.page.asXml().contains("ln=primefaces-saga"));
            s.click(s.page.getAnchorByText("dunkel"));
            assertTrue(s.path().startsWith("/login.jsf"), s.path());
            assertTrue(s.page.asXml().contains("ln=primefaces-vela"));
            s.login("l-muster", "lehrer1");
            assertTrue(s.page.asXml().contains("ln=primefaces-vela"), "kept after login");
            s.open("login.jsf");
            s.click(s.page.getAnchorByText("hell"));
            assertTrue(s.page.asXml().contains("ln=primefaces-saga"));
        }
    }

    @Test
    void schoolAndVersionAreShownAndACurrentBrowserIsNotWarned() throws Exception {
        try (Site s = new Site()) {
            s.open("login.jsf?school=schule");
            String t = s.text();
            assertTrue(t.contains("Demo-Schule"));
            // The whole page text is the failure message, so a missing word can be seen in
            // context.
            assertTrue(t.contains("Revision") && t.contains("Mojarra"), t);
            assertNotNull(s.page.getFirstByXPath("//img[starts-with(@src,'data:image')]"));
            assertFalse(t.contains("Achtung"), t);
        }
    }

    @Test
    void oldOrOtherBrowsersAreWarned() throws Exception {
        // Each row pairs a User-Agent string with a fragment of the expected warning: an old
        // Chrome, an old Firefox, and a browser that is neither.
        String[][] cases = {{"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/86.0.4240 Safari/537.36", "Chrome-Version: 86"},
                {"Mozilla/5.0 (X11; Linux x86_64; rv:87.0) Gecko/20100101 Firefox/87.0", "Firefox: Version 87"},
                {"Mozilla/5.0 (compatible; Other/1.0)", "nicht auf Chrome oder Firefox"}};
        for (String[] c : cases) {
            // A new Site for each case keeps the header set on one WebClient out of the next case.
            try (Site s = new Site()) {
                s.web.addRequestHeader("User-Agent", c[0]);
                s.open("login.jsf");
                assertTrue(s.text().contains(c[1]), s.text());
            }
        }
    }
}
