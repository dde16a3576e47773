// Stand-in for the outside library class at.letto.data.dto.question.list.QuestionKompetenzDTO (not available here).
package at.letto.data.dto.question.list;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A competence covered by a question, as shown in the question list. */
@Data @NoArgsConstructor @AllArgsConstructor
public class QuestionKompetenzDTO implements Serializable {
    private int id;
    private int idQuestion;
    /** Id of the competence (the "Thema"). */
    private int idKompetenz;
    private String kompetenz;
    private Level level;

    public int getIdThema() {
        return idKompetenz;
    }
}
