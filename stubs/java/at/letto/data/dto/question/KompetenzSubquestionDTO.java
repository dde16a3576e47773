// Stand-in for the outside library class at.letto.data.dto.question.KompetenzSubquestionDTO (not available here).
package at.letto.data.dto.question;

import at.letto.tools.enums.Level;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

/** Link of a subquestion to a competence. Two links are equal when they name the same competence. */
@Data @NoArgsConstructor @AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class KompetenzSubquestionDTO implements Serializable {
    private int id;
    @ToString.Exclude @JsonIgnore
    private SubQuestionDTO parent;
    @EqualsAndHashCode.Include
    private int idKompetenz;
    private Level level;
    private String kompetenz;
}
