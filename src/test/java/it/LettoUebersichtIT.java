package it;

import org.junit.jupiter.api.Test;

import static it.LettoUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** S3 and S5: the class overview has one widget per subject; a widget shows the student's own assessments. */
class LettoUebersichtIT {

    @Test
    void classOverviewAndAssessments() throws Exception {
        try (Site s = student()) {
            node(s, "1A", 1);                      // the class under "Schuljahre"
            assertNotNull(s.page.getElementById("uebersichtForm:MAT-20"), "widget of 1A MAT");
            assertNull(s.page.getElementById("uebersichtForm:PHY-21"), "1A PHY has no activities and no assessment");
            node(s, "1A", 0);                      // the same class under "Akt. Schuljahr"
            assertNotNull(s.page.getElementById("uebersichtForm:MAT-20"), "widget of 1A MAT");

            link(s, "Beurteilungen");
            String v = view(s);
            assertTrue(v.contains("Beurteilungen") && v.contains("Note") && v.contains("Prozent"), v);
        }
    }
}
