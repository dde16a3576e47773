// Stand-in for the outside library class at.letto.data.dto.question.list.QuestionListDTO (not available here).
package at.letto.data.dto.question.list;

import at.letto.tools.enums.QuestionType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One row of the question list. Rows are equal when their ids are equal. */
@Data @NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class QuestionListDTO implements Serializable {
    @EqualsAndHashCode.Include
    private int id;
    private String name = "";
    private QuestionType questionType;
    private long idUser;
    private Boolean hidden = false;
    private String licenceKey = "";
    private int idCategory;
    private QuestionCommentDTO questionComment;
    private List<QuestionKompetenzDTO> kompetenzen = new ArrayList<>();
    private List<QuestionUsedInTestsDTO> usedInTests = new ArrayList<>();
}
