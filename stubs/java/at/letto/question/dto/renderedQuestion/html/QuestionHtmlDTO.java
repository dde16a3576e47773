// Stand-in for the outside library class at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO (not available here).
package at.letto.question.dto.renderedQuestion.html;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A question rendered as HTML. */
@Data @NoArgsConstructor @AllArgsConstructor
public class QuestionHtmlDTO implements Serializable {
    private int id;
    private String name;
    private String html;
}
