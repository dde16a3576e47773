// Stand-in for the outside library class at.letto.edit.dto.testresult.VersuchDetailResultDto (not available here).
package at.letto.edit.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Result of one question within a test attempt. */
@Data @NoArgsConstructor @AllArgsConstructor
public class VersuchDetailResultDto implements Serializable {
    private int id;
    private int idTestFrage;
    private double points;
}
