// Stand-in for the outside library class at.letto.data.dto.tests.testAnswer.TestAntwortDto (not available here).
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A student's answer to one question of a test attempt and its rating. */
@Data
@NoArgsConstructor
public class TestAntwortDto implements Serializable {
    private int idDetail;
    private int idVersuch;
    /** the answers by subquestion name */
    private Map<String, String> antwort = new LinkedHashMap<>();
    private double points;
    private double maxPoints;
    private Score bewertung = Score.NotScored;
    private String feedback;
}
