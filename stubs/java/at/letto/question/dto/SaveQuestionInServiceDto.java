// Stand-in for the outside library class at.letto.question.dto.SaveQuestionInServiceDto (not available here).
package at.letto.question.dto;

import at.letto.data.dto.question.QuestionDTO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A question sent to the question service, with whether to recalculate and to return the maxima output. */
@Data @NoArgsConstructor @AllArgsConstructor
public class SaveQuestionInServiceDto implements Serializable {
    private QuestionDTO q;
    private boolean recalc;
    private boolean showMaximaErg;
}
