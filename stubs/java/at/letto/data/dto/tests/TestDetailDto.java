// Stand-in for the outside library class at.letto.data.dto.tests.TestDetailDto (not available here).
package at.letto.data.dto.tests;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One question of a test attempt with the student's answer and uploaded files. */
@Data
@NoArgsConstructor
public class TestDetailDto implements Serializable {
    private int id;
    private int idTestFrage;
    private int idQuestion;
    private int nextDetailId;
    private String fragenname;
    private double points;
    private double maxPoints;
    private String testAntwortJson;
    private TestAntwortDto testAntwort;
    private List<String> files = new ArrayList<>();
    private String html;

    /** the list as one comma-separated string */
    public static String getAsString(List<String> list) {
        return String.join(",", list);
    }
}
