/*
 * Holds the student-side steps shared with the other test classes, plus two scenarios. start logs
 * in as the seed student, opens a test in the menu tree, types the password if one is given and
 * presses start. It returns the Site on the first question, and the caller must close it. The
 * other helpers find attempt rows in testStartForm, the Q0 answer field and the checkboxes of the
 * current question. The scenarios cover wrong and right passwords, answering, finishing with
 * points, and leaving, resuming and reviewing an attempt.
 */
package it;

import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs T1-T5: the seed student opens a test, starts, answers, resumes and finishes attempts. */
class StudentTestIT {

    /** Selects the test in the menu tree (current school year). */
    static void openTest(Site s, String name) throws Exception {
        // Only test nodes whose row key starts with '1_' are searched, so a test of the same name
        // under another top-level node is not picked. The name goes into the XPath as it is, so it
        // must not contain a single quote.
        s.click((HtmlElement) s.page.getFirstByXPath("//li[@data-nodetype='test' and starts-with(@data-rowkey,'1_')]//span[text()='" + name + "']"));
    }

    /** Presses the button of the attempt row, counted from the last row (0 = newest). */
    static void attempt(Site s, int fromEnd) throws Exception {
        // The buttons are in document order, so the index size-1-fromEnd counts from the last row.
        // With three rows, fromEnd 0 picks index 2 and fromEnd 1 picks index 1.
        List<HtmlElement> b = s.page.getByXPath("//form[@id='testStartForm']/div/button");
        s.click(b.get(b.size() - 1 - fromEnd));
    }

    static String lastAttempt(Site s) {
        // Only divs that contain a button are attempt rows; the last row's text ends with its
        // state and its button label.
        List<HtmlElement> d = s.page.getByXPath("//form[@id='testStartForm']/div[button]");
        return d.get(d.size() - 1).asNormalizedText();
    }

    static HtmlInput field(Site s) {
        return s.page.querySelector("#question input[name=Q0]");
    }

    static void tick(Site s, String... values) {
        // Values are matched against the inputs' value attribute; called with no values, it ticks
        // nothing.
        for (String v : values) ((HtmlCheckBoxInput) s.page.querySelector("#question input[value='" + v + "']")).setChecked(true);
    }

    static Site start(String test, String pwd) throws Exception {
        Site s = new Site();
        s.login("max.beispiel", "schueler1");
        openTest(s, test);
        // A null password skips typing, for tests without one.
        if (pwd != null) s.type("testStartForm:testPassword", pwd);
        s.click("testStartForm:startTest");
        return s;
    }

    @Test
    void passwordAnswersFinishAndPoints() throws Exception {
        try (Site s = new Site()) {
            s.login("max.beispiel", "schueler1");
            openTest(s, "Test 2");
            assertTrue(s.text().contains("Meine Versuche"), s.text());
            s.type("testStartForm:testPassword", "falsch");
            s.click("testStartForm:startTest");
            assertTrue(s.text().contains("Das Passwort für den Test ist falsch."), s.text());
            s.type("testStartForm:testPassword", "geheim");
            s.click("testStartForm:startTest");
            assertTrue(s.text().contains("Berechne den Strom bei U=12 V und R=4 Ohm"), s.text());
            field(s).setValue("3");
            s.click("testfrageForm:next");
            assertTrue(s.text().contains("Welche Zahlen sind Primzahlen?"), s.text());
            tick(s, "2", "3");
            s.click("testfrageForm:finish");
            assertTrue(s.text().contains("Wollen Sie den Test jetzt abgeben?"), s.text());
            s.click("testFinishForm:closeTest");
            // Full points need I = 12 V / 4 Ohm = 3 A, and both primes, 2 and 3, ticked.
            assertTrue(s.text().contains("Ohmsches Gesetz: 2.0 / 2.0 Punkte"), s.text());
            assertTrue(s.text().contains("Primzahlen: 1.0 / 1.0 Punkte"), s.text());
        }
    }

    @Test
    void leaveResumeAndReopenFinished() throws Exception {
        try (Site s = start("Test 1", null)) {
            field(s).setValue("3");
            s.click("testfrageForm:save");
            // The saved question's button in the question list turns grey, which shows the answer
            // was stored before the test is left.
            assertTrue(((HtmlElement) s.page.querySelector("#form_questListDto button")).getAttribute("style").contains("#d9d9d9"), "answered in the list");
            openTest(s, "Test 2");
            // Opening another test during a running attempt asks for confirmation first.
            assertTrue(s.text().contains("Test verlassen?"), s.text());
            s.click("testAbortForm:leave");
            openTest(s, "Test 1");
            attempt(s, 0);
            assertEquals("3", field(s).getValue());
            // Called with no values, this leaves the second question unanswered.
            tick(s);
            s.click("testfrageForm:finish");
            s.click("testFinishForm:closeTest");
            assertTrue(s.text().contains("Die Ergebnisse werden nicht angezeigt"), s.text());
            openTest(s, "Test 1");
            assertTrue(lastAttempt(s).endsWith("(beendet) Ansehen"), s.text());
            attempt(s, 0);
            assertEquals("3", field(s).getValue());
            // The finished attempt opens read-only: the answer is shown, but no Speichern control
            // is offered.
            assertFalse(s.text().contains("Speichern"), s.text());
        }
    }
}
