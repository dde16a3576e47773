// Stand-in for the outside library class at.letto.export.dto.tests.ExportTestV1 (not available here).
package at.letto.export.dto.tests;

import at.letto.data.dto.gruppierung.GruppierungsDto;
import at.letto.export.dto.ImportExportDto;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Export format (version 1) of a test; property names as in TestEigenschaftsDto, plus the students' attempts. */
@Data @NoArgsConstructor @EqualsAndHashCode(callSuper = true)
public class ExportTestV1 extends ImportExportDto {
    private int id;
    private String name;
    private String mode;
    private Date testDatum;
    private int dauer;
    private double gewichtung;
    private GruppierungsDto gruppierungen;
    private List<ExportTestStudentDto> students = new ArrayList<>();
}
