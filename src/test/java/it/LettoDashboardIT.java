package it;

import org.htmlunit.html.DomNode;
import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S2: the dashboard lists the tests of the current year, each with its progress bar, and links to them. */
class LettoDashboardIT {

    @Test
    void dashboardShowsTestsWithBars() throws Exception {
        String test;
        try (Site t = new Site()) {             // the teacher gives the class a new test
            TestTreeUi tree = TestTreeUi.teacher(t);
            test = tree.newTest(tree.newFolder("1A MAT (MAT)"));
        }
        try (Site s = student()) {
            node(s, "Dashboard");
            String v = view(s);
            assertTrue(v.contains("Begonnene Tests") && v.contains("Noch nicht begonnen"), v);
            assertTrue(v.substring(v.indexOf("Noch nicht begonnen")).contains(test + " (1A Mathematik"), v);
            DomNode bar = s.page.getFirstByXPath("//*[@id='main']//div[@class='balken']");
            assertNotNull(bar, "progress bar");
            assertTrue(bar.asNormalizedText().endsWith("%"), bar.asNormalizedText());

            s.click(s.page.getAnchorByText(test));
            assertEquals("/letto.jsf", s.path());
            assertTrue(view(s).contains(test), view(s));
        }
    }
}
