// Stand-in for the outside library class at.letto.data.dto.question.list.QuestionSearchResultDto (not available here).
package at.letto.data.dto.question.list;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** A hit of the question search: a question list row plus the path of its category. Equality as QuestionListDTO (id). */
@Getter @Setter @NoArgsConstructor @ToString(callSuper = true)
public class QuestionSearchResultDto extends QuestionListDTO {
    private String path = "";
}
