// Stand-in for the outside library class at.letto.export.dto.tests.TestFragenStudentDto (not available here).
package at.letto.export.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** One answered question of a student's attempt: user, test question and attempt detail. */
@Data @NoArgsConstructor @AllArgsConstructor
public class TestFragenStudentDto implements Serializable {
    private int idUser;
    private int idTestFrage;
    private int idDetail;
}
