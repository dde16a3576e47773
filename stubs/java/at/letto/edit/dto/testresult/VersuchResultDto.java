// Stand-in for the outside library class at.letto.edit.dto.testresult.VersuchResultDto (not available here).
package at.letto.edit.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Result of one test attempt of a student. */
@Data @NoArgsConstructor @AllArgsConstructor
public class VersuchResultDto implements Serializable {
    private int id;
    private int idGruppe;
    private int idUser;
    private String fullname;
    private Date startDatum;
    private double points;
    private List<VersuchDetailResultDto> details = new ArrayList<>();
}
