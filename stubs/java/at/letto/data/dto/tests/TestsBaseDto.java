// Stand-in for the outside library class at.letto.data.dto.tests.TestsBaseDto (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Id and name of a test. */
@Data
@NoArgsConstructor
public class TestsBaseDto implements Serializable {
    private int id;
    private String name;
}
