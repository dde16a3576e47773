package beans;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The points sum of a test Bereich. */
class TestTreeBeanTest {

    static TestFrageDto tf(double points) {
        TestFrageDto t = new TestFrageDto();
        t.setPoints(points);
        return t;
    }

    @Test
    void groupingsCountDrawnQuestionsSinglesTheirOwnPoints() {
        TestBereichDto b = new TestBereichDto();
        assertEquals(0, TestTreeBean.calcTestSum(b));
        FragenGruppierung singles = new FragenGruppierung(), drawn = new FragenGruppierung();
        singles.getTestFragen().add(tf(1.5));
        singles.getTestFragen().add(tf(2));
        drawn.setIdGruppierung(9);
        drawn.setAnz(2);
        drawn.setPoints(3);
        for (int i = 0; i < 3; i++) drawn.getTestFragen().add(tf(3));
        b.getGruppierungen().add(singles);
        b.getGruppierungen().add(drawn);
        assertEquals(9.5, TestTreeBean.calcTestSum(b));
    }
}
