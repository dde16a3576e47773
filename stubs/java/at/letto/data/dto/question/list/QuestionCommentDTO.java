// Stand-in for the outside library class at.letto.data.dto.question.list.QuestionCommentDTO (not available here).
package at.letto.data.dto.question.list;

import at.letto.tools.enums.IconType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A comment on a question, shown with an icon in the question list; BLOCKED marks it write-protected. */
@Data @NoArgsConstructor @AllArgsConstructor
public class QuestionCommentDTO implements Serializable {
    private int id;
    private int idQuestion;
    private String message = "";
    private IconType icon;
}
