// Stand-in for the outside library class at.letto.data.dto.testFrage.InsertTestFrageDto (not available here).
package at.letto.data.dto.testFrage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Questions to insert into a Bereich of a test. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertTestFrageDto implements Serializable {
    private int idBereich;
    private int idTest;
    private List<Integer> idQuestions = new ArrayList<>();
}
