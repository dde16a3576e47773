// Stand-in for the outside library class at.letto.data.dto.tests.TestInhaltDto (not available here).
package at.letto.data.dto.tests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A test with its properties and groups. Its id is the test id. */
@Data
@NoArgsConstructor
public class TestInhaltDto implements Serializable {
    private int idTest;
    private List<TestGruppeDto> testGruppen = new ArrayList<>();
    private TestEigenschaftsDto testEigenschaften;

    @JsonIgnore
    public int getId() {
        return idTest;
    }
}
