// Stand-in for the outside library class at.letto.data.dto.question.SubQuestionDTO (not available here).
package at.letto.data.dto.question;

import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A subquestion ([Q0], [Q1], ...) of a question with its answers and competences. Equality is identity. */
@Getter @Setter @ToString @NoArgsConstructor
public class SubQuestionDTO implements Serializable {
    private long id;
    private String name = "Q0";
    private SQMODE mode = SQMODE.MULTICHOICE;
    /** Points of the subquestion. */
    private int grade = 1;
    private String pluginInfo = "";
    private Schwierigkeit schwierigkeit = Schwierigkeit.Normal;
    private AntwortenMischen antwortenMischen = AntwortenMischen.Nein;
    private List<AnswerDTO> answers = new ArrayList<>();
    private List<KompetenzSubquestionDTO> kompetenzen = new ArrayList<>();
    @ToString.Exclude @JsonIgnore
    private QuestionDTO parent;

    public SubQuestionDTO(QuestionDTO parent) {
        this.parent = parent;
    }

    /** A subquestion holding the given answers, which get it as their parent. */
    public SubQuestionDTO(QuestionDTO parent, AnswerDTO[] answers) {
        this.parent = parent;
        for (AnswerDTO a : answers) {
            a.setParent(this);
            this.answers.add(a);
        }
    }
}
