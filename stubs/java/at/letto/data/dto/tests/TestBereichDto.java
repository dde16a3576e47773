// Stand-in for the outside library class at.letto.data.dto.tests.TestBereichDto (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A section (Bereich) of a test group. */
@Data
@NoArgsConstructor
public class TestBereichDto implements Serializable {
    private int id;
    private String name;
    private int idGruppe;
    private double prozentBereich;
    private double prozentForPositiv;
    private List<FragenGruppierung> gruppierungen = new ArrayList<>();
}
