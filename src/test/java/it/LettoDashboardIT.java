package it;

import org.htmlunit.html.DomNode;
import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S2: the dashboard lists the tests of the current year, each with its progress bar, and links to them. */
class LettoDashboardIT {

    @Test
    void dashboardShowsTestsWithBars() throws Exception {
        try (Site s = student()) {
            node(s, "Dashboard");
            String v = view(s);
            assertTrue(v.contains("Begonnene Tests") && v.contains("Noch nicht begonnen"), v);
            assertTrue(v.contains("Test 1 (1A Mathematik"), v);
            DomNode bar = s.page.getFirstByXPath("//*[@id='main']//div[@class='balken']");
            assertNotNull(bar, "progress bar");
            assertTrue(bar.asNormalizedText().endsWith("%"), bar.asNormalizedText());

            s.click(s.page.getAnchorByText("Test 1"));
            assertEquals("/letto.jsf", s.path());
            assertTrue(view(s).contains("Test 1"), view(s));
        }
    }
}
