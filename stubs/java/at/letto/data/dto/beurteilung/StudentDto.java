// Stand-in for the outside library class at.letto.data.dto.beurteilung.StudentDto (not available here).
package at.letto.data.dto.beurteilung;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A student's assessments in one teacher class: grade, percentage and the result per kind of assessment. */
@Data
@NoArgsConstructor
public class StudentDto implements Serializable {
    private int idUser;
    private String username;
    private String vorname;
    private String nachname;
    private String note;
    private double prozent;
    private Map<String, String> beurteilungen = new LinkedHashMap<>();
}
