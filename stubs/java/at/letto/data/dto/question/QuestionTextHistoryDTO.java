// Stand-in for the outside library class at.letto.data.dto.question.QuestionTextHistoryDTO (not available here).
package at.letto.data.dto.question;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** An earlier version of a question text. */
@Data @NoArgsConstructor @AllArgsConstructor
public class QuestionTextHistoryDTO implements Serializable {
    private int id;
    private int idQuestion;
    private long datum;
    private String text;
}
