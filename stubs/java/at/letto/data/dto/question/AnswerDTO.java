// Stand-in for the outside library class at.letto.data.dto.question.AnswerDTO (not available here).
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/** One answer of a subquestion. Equality is identity: several answers may hold the same values. */
@Getter @Setter @ToString @NoArgsConstructor
public class AnswerDTO implements Serializable {
    private int id;
    private String text = "";
    private String einheit = "";
    private String maxima = "";
    /** Right-hand side of a matching. */
    private String answer = "";
    private String feedback = "";
    private String tolerance = "";
    private double fraction;
    @ToString.Exclude @JsonIgnore
    private SubQuestionDTO parent;

    public AnswerDTO(SubQuestionDTO parent) {
        this.parent = parent;
    }

    /** Ticks (fraction 100 unless already positive) or unticks (fraction 0) the answer. */
    @JsonIgnore
    public void setCheck(boolean check) {
        if (!check) fraction = 0;
        else if (fraction <= 0) fraction = 100;
    }
}
