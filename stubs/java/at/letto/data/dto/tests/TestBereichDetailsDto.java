// Stand-in for the outside library class at.letto.data.dto.tests.TestBereichDetailsDto (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The questions of one Bereich in a test attempt. */
@Data
@NoArgsConstructor
public class TestBereichDetailsDto implements Serializable {
    private int id;
    private String name;
    private List<TestDetailDto> testDetails = new ArrayList<>();
}
