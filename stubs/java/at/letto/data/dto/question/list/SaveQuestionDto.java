// Stand-in for the outside library class at.letto.data.dto.question.list.SaveQuestionDto (not available here).
package at.letto.data.dto.question.list;

import at.letto.data.dto.question.QuestionDTO;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * A question to save, with the test and test question it is edited for (0 when edited in its category).
 * confirmed: the user has confirmed saving a question that is used in a test.
 */
@Data @NoArgsConstructor
public class SaveQuestionDto implements Serializable {
    private QuestionDTO questionDto;
    private int idTest;
    private int idTestfrage;
    private boolean confirmed;

    public SaveQuestionDto(QuestionDTO questionDto, int idTest, int idTestfrage) {
        this.questionDto = questionDto;
        this.idTest = idTest;
        this.idTestfrage = idTestfrage;
    }
}
