// Stand-in for the outside library class at.letto.data.dto.tests.TestEigenschaftsDto (not available here).
package at.letto.data.dto.tests;

import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.gruppierung.GruppierungsDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The properties of a test. */
@Data
@NoArgsConstructor
public class TestEigenschaftsDto implements Serializable {
    private int id;
    private String name;
    /** name of the online test kind */
    private String mode;
    private String password;
    private String pathToDocuments;
    private Date testDatum;
    private int idGruppierungen;
    private GruppierungsDto gruppierungen;
    private int idLk;
    private int idAcitiviy;
    private double gewichtung = 1;
    private FeedbackMode feedback = FeedbackMode.NoFeedback;
    private ShowTestResults testResults = ShowTestResults.KEINE_ERGEBNISSE;
    /** duration in minutes, 0 = no time limit */
    private int dauer;
    private String ipRange;
    private boolean visible;
    private boolean fragenMischen;
    private boolean antwortMischen;
    private boolean fixReihenfolge;
    private boolean dontLeave;
    private boolean abzugBeiMehrfachantwort;
    private boolean onRamp;
    private boolean focuslostOnSizeChange;

    /** true when the test has a time limit */
    @JsonIgnore
    public boolean isBegrenzung() {
        return dauer > 0;
    }
}
