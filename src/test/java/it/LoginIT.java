/*
 * Covers the login page: the landing page for a student, a teacher and edit mode, a wrong
 * password, choosing a school, and the url parameter naming a page to open after login.
 * loginWithUrl opens the login page with that parameter and signs in as the student, so every url
 * case ends on the student page. An accepted local url keeps its query; refused ones land on
 * letto.jsf without a query.
 */
package it;

import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** L1: log in with name and password; the stored url is followed only when it is on this server. */
class LoginIT {

    @Test
    void studentLandsOnLetto() throws Exception {
        try (Site s = new Site()) {
            s.login("max.beispiel", "schueler1");
            assertEquals("/letto.jsf", s.path());
            // The page text shows the logged-in name, so the session knows the user.
            assertTrue(s.text().contains("max.beispiel"));
        }
    }

    @Test
    void teacherLandsOnMain() throws Exception {
        try (Site s = new Site()) {
            s.login("l-muster", "lehrer1");
            assertEquals("/main.jsf", s.path());
            assertTrue(s.text().contains("l-muster"));
        }
    }

    @Test
    void teacherInEditModeLandsOnEdit() throws Exception {
        try (Site s = new Site()) {
            // With mode=edit the teacher lands on the editor instead of main.jsf.
            s.open("login.jsf?mode=edit");
            s.type("loginForm:userName", "l-beisp");
            s.type("loginForm:pwd", "lehrer2");
            s.click("loginForm:loginButton");
            assertEquals("/edit.jsf", s.path());
        }
    }

    @Test
    void wrongPasswordStaysWithTheMessage() throws Exception {
        try (Site s = new Site()) {
            s.login("l-muster", "falsch");
            assertEquals("/login.jsf", s.path());
            assertTrue(s.text().contains("Login nicht erfolgreich!"), s.text());
            // A failed login leaves no session, so a protected page asks the user to sign in.
            s.open("main.jsf");
            assertTrue(s.text().contains("Bitte anmelden"));
        }
    }

    @Test
    void schoolChosenFromTheListNamesItAndSignsInThere() throws Exception {
        try (Site s = new Site()) {
            s.open("login.jsf?school=schule");
            // When the school is given in the URL, the school select is not rendered.
            assertNull(s.page.getElementById("loginForm:schule"));
        }
        try (Site s = new Site()) {
            s.open("login.jsf");
            // setSelectedAttribute returns the page after the change, which replaces s.page;
            // settle then waits before the panel is read.
            s.page = s.page.<HtmlSelect>getHtmlElementById("loginForm:schule_input").setSelectedAttribute("nord", true);
            s.settle();
            assertTrue(s.page.getElementById("loginForm:schoolPanel").asNormalizedText().contains("Schule Nord"));
            s.type("loginForm:userName", "l-nord");
            s.type("loginForm:pwd", "lehrer3");
            s.click("loginForm:loginButton");
            assertEquals("/main.jsf", s.path());
            assertTrue(s.text().contains("l-nord (Rev. 1.0)"), s.text());
        }
    }

    @Test
    void storedLocalUrlIsFollowedAndTheUserIsKnownThere() throws Exception {
        try (Site s = new Site()) {
            // The url value is percent-encoded: letto.jsf%3Ffrom%3Dmail decodes to
            // letto.jsf?from=mail, whose query must survive the redirect.
            loginWithUrl(s, "letto.jsf%3Ffrom%3Dmail");
            assertEquals("/letto.jsf", s.path());
            assertEquals("from=mail", s.page.getUrl().getQuery());
            assertTrue(s.text().contains("schule · max.beispiel"), s.text());
        }
    }

    @Test
    void storedUrlOfAnotherHostIsRefused() throws Exception {
        // The cases are an absolute URL with another host, a protocol-relative URL, and a
        // javascript: URL. Each carries an encoded query, so a followed URL would leave a query
        // behind.
        for (String url : new String[]{"http://evil.example/x%3Fa%3D1", "//evil.example/x%3Fa%3D1", "javascript:alert(1)%3F"}) {
            try (Site s = new Site()) {
                loginWithUrl(s, url);
                // A refused URL falls back to the student's normal landing page on this host, with
                // no query.
                assertEquals("localhost", s.page.getUrl().getHost(), url);
                assertEquals("/letto.jsf", s.path(), url);
                assertNull(s.page.getUrl().getQuery(), url);
            }
        }
    }

    private static void loginWithUrl(Site s, String url) throws Exception {
        s.open("login.jsf?url=" + url);
        s.type("loginForm:userName", "max.beispiel");
        s.type("loginForm:pwd", "schueler1");
        s.click("loginForm:loginButton");
    }
}
