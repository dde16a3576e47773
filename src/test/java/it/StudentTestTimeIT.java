/*
 * Starts the timed, password-protected seed test and ends two attempts. The first ends on a window
 * blur event raised by script, the second when the one-minute limit runs out. The earlier attempt
 * then reports why it ended.
 */
package it;

import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job T7 on the seed test with a time limit of one minute that forbids leaving the window. */
class StudentTestTimeIT {

    @Test
    void leavingAndTimeLimitEndAttempts() throws Exception {
        try (Site s = StudentTestIT.start("Test 2", "geheim")) {
            assertTrue(s.text().contains("Restzeit"), s.text());
            // The blur raised from script stands for leaving the window; ajax waits for the
            // resulting request and takes the new page.
            s.page.executeJavaScript("window.dispatchEvent(new Event('blur'))");
            s.ajax();
            assertTrue(s.text().contains("Ein Versuch wurde wegen Verlassens des Fensters beendet."), s.text());
            assertTrue(StudentTestIT.lastAttempt(s).endsWith("(beendet) Ansehen"), s.text());

            s.type("testStartForm:testPassword", "geheim");
            s.click("testStartForm:startTest");
            StudentTestIT.openTest(s, "Test 1");
            s.click("testAbortForm:leave");
            StudentTestIT.openTest(s, "Test 2");
            s.type("testStartForm:testPassword", "geheim");
            s.click("testStartForm:startTest");
            // Waits a little past the one-minute limit. The page's own timer ends the attempt, and
            // because no click updated s.page, the page is taken from the window.
            Thread.sleep(62000);
            s.web.waitForBackgroundJavaScript(10000);
            s.page = (HtmlPage) s.web.getCurrentWindow().getEnclosedPage();
            assertTrue(s.text().contains("Ergebnis: Test 2"), s.text());

            StudentTestIT.openTest(s, "Test 2");
            // fromEnd 1 opens the attempt before the newest one.
            StudentTestIT.attempt(s, 1);
            assertTrue(s.text().contains("Die Zeit für diesen Versuch ist abgelaufen."), s.text());
        }
    }
}
