// Stand-in for the outside library class at.letto.data.dto.tests.TestFrageDto (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** A question of a test. Two test questions are equal when their ids are. */
@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class TestFrageDto implements Serializable {
    @EqualsAndHashCode.Include
    private int id;
    private int idQuestion;
    private int idCategory;
    private String name;
    private double points;
    private int gruppierung;
    private String iconGruppe;
    private int anzahlInGruppe;
    private int posInGruppe;
}
