// Stand-in for the outside library class at.letto.data.dto.dashboard.DashboardDto (not available here).
package at.letto.data.dto.dashboard;

import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A test shown on the student dashboard. */
@Data
@NoArgsConstructor
public class DashboardDto implements Serializable {
    private int idTest;
    private int idLk;
    private String name;
    private String gegenstand;
    private String klasse;
    private Date testDatum;
    private int versuche;
    /** best percentage of the student's attempts so far (0 when not started) */
    private double prozent;
}
