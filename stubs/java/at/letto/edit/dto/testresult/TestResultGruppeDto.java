// Stand-in for the outside library class at.letto.edit.dto.testresult.TestResultGruppeDto (not available here).
package at.letto.edit.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The attempts of one student group in a test. */
@Data @NoArgsConstructor @AllArgsConstructor
public class TestResultGruppeDto implements Serializable {
    private int idGruppe;
    private String name;
    private List<VersuchResultDto> versuche = new ArrayList<>();
}
