// Stand-in for the outside library class at.letto.data.dto.activity.ActivityChangeDto (not available here).
package at.letto.data.dto.activity;

import at.letto.data.dto.tests.TestInhaltDto;
import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A request to create or change a folder, link or test activity; the server returns the saved activity in retVal. */
@Data
@NoArgsConstructor
public class ActivityChangeDto implements Serializable {
    public enum CHANGE_MODE { FOLDER, LINK, TEST }
    private int idLk;
    private int idParentFolder;
    private Integer idAct;
    private String name;
    private boolean visible;
    private String link;
    private TestInhaltDto testInhalt;
    private CHANGE_MODE mode;
    private ActivityDto retVal;
}
