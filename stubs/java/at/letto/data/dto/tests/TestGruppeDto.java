// Stand-in for the outside library class at.letto.data.dto.tests.TestGruppeDto (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A group variant of a test with its Bereiche. */
@Data
@NoArgsConstructor
public class TestGruppeDto implements Serializable {
    private int id;
    private int idTest;
    private String gruppenName;
    private List<TestBereichDto> bereiche = new ArrayList<>();
}
