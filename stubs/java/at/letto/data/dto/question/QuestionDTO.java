// Stand-in for the outside library class at.letto.data.dto.question.QuestionDTO (not available here).
package at.letto.data.dto.question;

import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.tools.enums.QuestionType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A complete question. moodleTexte holds the texts by index: 0 question text, 1 general feedback,
 * 2 correct, 3 partially correct, 4 incorrect feedback, 5 additional info.
 */
@Data @NoArgsConstructor
public class QuestionDTO implements Serializable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private int id;
    private String name = "";
    private int idCategory;
    private QuestionType questionType;
    /** Owner; for a LinkedQuestion the id of the source question. */
    private long idUser;
    private Boolean hidden = false;
    private String licenceKey = "";
    private QuestionCommentDTO questionComment;
    private int orderColumn;
    private List<SubQuestionDTO> subQuestions = new ArrayList<>();
    private List<MoodleTextDTO> moodleTexte = new ArrayList<>();
    private String plugins = "";
    private String maxima = "";
    private List<DatasetDefinitionDTO> datasetDefinitions = new ArrayList<>();
    private Map<String, String> jsonMap = new HashMap<>();
    private double punkte;
    private double unitPenalty;

    /** JSON of the question at the last resetChanged(). */
    @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) @EqualsAndHashCode.Exclude @ToString.Exclude @JsonIgnore
    private transient String snapshot;

    @JsonIgnore
    public SubQuestionDTO getFirstSubquestion() {
        return subQuestions.isEmpty() ? null : subQuestions.get(0);
    }

    @JsonIgnore
    public List<AnswerDTO> getFirstAnswers() {
        SubQuestionDTO sq = getFirstSubquestion();
        return sq == null ? new ArrayList<>() : sq.getAnswers();
    }

    @JsonIgnore
    public MoodleTextDTO getQuestionText() {
        return text(0);
    }

    @JsonIgnore
    public MoodleTextDTO getGeneralFeedback() {
        return text(1);
    }

    /** The additional info text (text 5), "" if there is none. */
    @JsonIgnore
    public String getQuestionInfo() {
        return moodleTexte.size() > 5 && moodleTexte.get(5).getText() != null ? moodleTexte.get(5).getText() : "";
    }

    /** Text nr i; missing texts up to i are added. */
    private MoodleTextDTO text(int i) {
        while (moodleTexte.size() <= i) moodleTexte.add(new MoodleTextDTO(this));
        return moodleTexte.get(i);
    }

    private String json() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the current state as unchanged. */
    public void resetChanged() {
        snapshot = json();
    }

    /** True if the question or one of its parts differs from the state at the last resetChanged(). */
    public boolean changed() {
        return snapshot == null || !snapshot.equals(json());
    }

    /** Sets the ids of the question and all its parts to 0, so it can be saved as a new question. */
    public static void clearIDs(QuestionDTO q) {
        q.setId(0);
        q.getSubQuestions().forEach(sq -> {
            sq.setId(0);
            sq.getAnswers().forEach(a -> a.setId(0));
            sq.getKompetenzen().forEach(k -> k.setId(0));
        });
        q.getMoodleTexte().forEach(t -> {
            t.setId(0);
            t.getFiles().forEach(f -> f.setId(0));
        });
        q.getDatasetDefinitions().forEach(d -> d.setId(0));
    }
}
