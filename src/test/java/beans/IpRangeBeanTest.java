/*
 * Merges the selected IP ranges into a test's ";" separated range list and checks the result.
 * merge puts the given list into a new test inside a CreateActivityBean and gives an IpRangeBean a
 * "name:prefix" configuration. It selects the parsed ranges whose names match the arguments, runs
 * addIpRanges and returns the list stored back on the test.
 */
package beans;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestInhaltDto;
import beans.ip.IpRange;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Merging the selected IP ranges into the test's ";" list. */
class IpRangeBeanTest {

    static String merge(String config, String testRanges, String... selected) {
        CreateActivityBean c = new CreateActivityBean();
        c.setTest(new TestInhaltDto());
        c.getTest().setTestEigenschaften(new TestEigenschaftsDto());
        c.getTest().getTestEigenschaften().setIpRange(testRanges);
        IpRangeBean b = new IpRangeBean();
        b.setCreateActivity(c);
        b.setIpRangesConfiguration(config);
        List<IpRange> sel = new Vector<>();
        // Ranges are matched by exact name, so "Lab1" never picks "Lab10"; a name passed twice is
        // added to the selection twice.
        for (String s : selected) b.getIpRanges().stream().filter(r -> r.getName().equals(s)).forEach(sel::add);
        b.setSelectedIpRanges(sel);
        b.addIpRanges();
        return c.getTest().getTestEigenschaften().getIpRange();
    }

    @Test
    void selectedAddedUnselectedRemovedUnknownKept() {
        // "A;X" with only B selected: A is configured but unselected and is removed, X is unknown
        // and kept, B is appended, giving "X;B".
        assertEquals("X;B", merge("A:10.0.0.;B:10.0.1.", "A;X", "B"));
        // A null range list behaves like an empty one: both selected names are simply added in
        // order.
        assertEquals("A;B", merge("A:10.0.0.;B:10.0.1.", null, "A", "B"));
        assertEquals("", merge("A:10.0.0.;B:10.0.1.", "A;B"));
        // a name that is part of another one already set is still added
        assertEquals("Lab10;Lab1", merge("Lab1:10.0.1.;Lab10:10.0.10.", "Lab10", "Lab1", "Lab10"));
    }
}
