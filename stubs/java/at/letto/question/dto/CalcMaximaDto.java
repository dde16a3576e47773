// Stand-in for the outside library class at.letto.question.dto.CalcMaximaDto (not available here).
package at.letto.question.dto;

import at.letto.data.dto.question.QuestionDTO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Result of saving a question in the question service: the recalculated question and the maxima output ("" if none). */
@Data @NoArgsConstructor @AllArgsConstructor
public class CalcMaximaDto implements Serializable {
    private QuestionDTO q;
    private String msg = "";
}
