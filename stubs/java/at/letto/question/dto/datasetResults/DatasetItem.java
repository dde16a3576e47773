// Stand-in for the outside library class at.letto.question.dto.datasetResults.DatasetItem (not available here).
package at.letto.question.dto.datasetResults;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** The value of one variable in dataset number i, as text and as TeX. */
@Data @NoArgsConstructor @AllArgsConstructor
public class DatasetItem implements Serializable {
    private int i;
    private String name;
    private String wert;
    private String tex;
}
