// Stand-in for the outside library class at.letto.export.dto.tests.ExportTestStudentDto (not available here).
package at.letto.export.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One student's attempt in a test export. */
@Data @NoArgsConstructor @AllArgsConstructor
public class ExportTestStudentDto implements Serializable {
    private String fullname;
    private int idUser;
    private String gruppe;
    private Date startDatum;
    private List<TestFragenStudentDto> fragen = new ArrayList<>();
}
