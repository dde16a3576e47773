// Stand-in for the outside library class at.letto.edit.dto.testresult.TestResultsDto (not available here).
package at.letto.edit.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Results of a test, grouped by student group. */
@Data @NoArgsConstructor @AllArgsConstructor
public class TestResultsDto implements Serializable {
    private int idTest;
    private String name;
    private List<TestResultGruppeDto> gruppen = new ArrayList<>();
}
