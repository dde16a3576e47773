// Stand-in for the outside library class at.letto.data.dto.tests.FragenGruppierung (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Test questions of a Bereich of which anz are drawn, each worth points. */
@Data
@NoArgsConstructor
public class FragenGruppierung implements Serializable {
    private int idGruppierung;
    private int anz;
    private double points;
    private List<TestFrageDto> testFragen = new ArrayList<>();
}
