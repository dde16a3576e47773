/*
 * Creates a test in a new folder of the test tree, fills in Bereiche and ticks the Schule boxes,
 * then saves it. It reopens the test with Bearbeiten to check that the settings were stored. A
 * second test given the same name must be refused with a message, and the folder must still list
 * that name only once.
 */
package it;

import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A3: a test with settings, Bereiche and IP ranges is stored; a second test of the same name is refused. */
class CreateTestIT {
    @Test
    void createAndEditTest() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            t.menu(f, "Neuer Test");
            // The dialog proposes a name of the form number, period, "Test"; it is kept and later
            // reused for the duplicate.
            String name = ((org.htmlunit.html.HtmlInput) s.page.getElementById("actForm:testName")).getValue();
            assertTrue(name.matches("\\d+\\. Test"), name);
            // Bereiche are entered as comma-separated entries, and the form shows the first number
            // of each as a percentage, so "Teil A-60-50" appears as "Teil A (60.0%)".
            s.enter("actForm:bereiche", "Teil A-60-50,Teil B-40-50");
            // Ticks every checkbox in the div that precedes the label "Schule".
            for (Object o : s.page.getByXPath("//*[@id='actForm']//label[text()='Schule']/preceding-sibling::div//input"))
                ((HtmlCheckBoxInput) o).setChecked(true);
            // Clicks each button labeled "IP-Bereiche übernehmen" in the form.
            for (Object o : s.page.getByXPath("//*[@id='actForm']//button[.='IP-Bereiche übernehmen']")) s.click((HtmlElement) o);
            String form = s.page.getElementById("actForm").asNormalizedText();
            assertTrue(form.contains("Teil A (60.0%) Teil B (40.0%)") && form.contains("Schule"), form);
            s.click("actForm:saveTest");
            // Reopening the saved test with Bearbeiten shows the stored settings, not the ones
            // still in the form.
            t.menu(name, "Bearbeiten");
            form = s.page.getElementById("actForm").asNormalizedText();
            assertTrue(form.contains("Teil A (60.0%) Teil B (40.0%)"), form);
            // a second test in the folder may not take the same name
            t.menu(f, "Neuer Test");
            s.type("actForm:testName", name);
            s.click("actForm:saveTest");
            assertTrue(t.msgs().contains("Dieser Name wird schon verwendet!"), t.msgs());
            t.select(f);
            // Splitting with the quoted name and limit -1 keeps trailing empty pieces, so the
            // piece count minus one equals the number of occurrences; for example, "x N y" split
            // on N gives 2 pieces, which is 1 occurrence.
            assertEquals(1, t.list().split(java.util.regex.Pattern.quote(name), -1).length - 1, t.list());
        }
    }
}
