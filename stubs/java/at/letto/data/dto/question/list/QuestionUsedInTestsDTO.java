// Stand-in for the outside library class at.letto.data.dto.question.list.QuestionUsedInTestsDTO (not available here).
package at.letto.data.dto.question.list;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Where a question is used: test, question group of the test and the question. */
@Data @NoArgsConstructor @AllArgsConstructor
public class QuestionUsedInTestsDTO implements Serializable {
    private int idTest;
    private int idTestGruppe;
    private int idQuestion;
    private String testName;
}
