// Stand-in for the outside library class at.letto.data.dto.tests.TestVersuchDto (not available here).
package at.letto.data.dto.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A student's attempt at a test. */
@Data
@NoArgsConstructor
public class TestVersuchDto implements Serializable {
    private int id;
    private int idTest;
    private int idUser;
    private String username;
    private int idGruppe;
    private Date startDatum;
    private Date endDatum;
    private boolean finished;
    private boolean focusLost;
    private String focusLostProtokoll;
    private String indexStartQuestion;
    private List<TestBereichDetailsDto> bereiche = new ArrayList<>();
    private TestsBaseDto test;
}
