/*
 * Holds one preview row: the subquestion mode, its dataset result, whether to render it as TeX,
 * and the subquestion name.
 */
package beans;

import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.tools.enums.SQMODE;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class QuestionPreviewResult {
    private SQMODE sqmode;
    private DatasetItem result;
    private boolean showTex;
    private String sqName;
}
