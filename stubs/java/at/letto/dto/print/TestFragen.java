// Stand-in for the outside library class at.letto.dto.print.TestFragen (not available here).
package at.letto.dto.print;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import java.util.ArrayList;
import java.util.List;

/** Reads the test questions of a Bereich. */
public class TestFragen {

    /** all test questions of the Bereich's Gruppierungen in order, as a new list */
    public static List<TestFrageDto> loadTestfragen(TestBereichDto b) {
        List<TestFrageDto> ret = new ArrayList<>();
        for (FragenGruppierung g : b.getGruppierungen()) ret.addAll(g.getTestFragen());
        return ret;
    }
}
