// Stand-in for the outside library class at.letto.data.dto.question.MoodleTextDTO (not available here).
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A text of a question (question text, feedbacks, info) with its files. Equality is identity. */
@Getter @Setter @ToString @NoArgsConstructor
public class MoodleTextDTO implements Serializable {
    private int id;
    private String text = "";
    private List<MoodleFileDTO> files = new ArrayList<>();
    @ToString.Exclude @JsonIgnore
    private QuestionDTO parent;

    public MoodleTextDTO(QuestionDTO parent) {
        this.parent = parent;
    }

    /** Same as setText. */
    @JsonIgnore
    public void setQuestionText(String text) {
        this.text = text;
    }
}
