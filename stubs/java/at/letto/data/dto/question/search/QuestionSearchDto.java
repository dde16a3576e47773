// Stand-in for the outside library class at.letto.data.dto.question.search.QuestionSearchDto (not available here).
package at.letto.data.dto.question.search;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Criteria of a question search; empty strings mean "no restriction". */
@Data @NoArgsConstructor
public class QuestionSearchDto implements Serializable {
    private String kompetenz = "";
    private String text = "";
    private String title = "";
    private String markierung = "Keine Einschränkung";
    private String user = "";
    private String category = "";
    private Logik logik = Logik.UND;
}
