// Stand-in for the outside library class at.letto.data.dto.activity.ActivityDto (not available here).
package at.letto.data.dto.activity;

import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.tests.TestsBaseDto;
import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An entry of a teacher class: folder, test, link, question or document ("typ"). */
@Data
@NoArgsConstructor
public class ActivityDto implements Serializable {
    private Integer id = 0;
    private String name;
    private String typ;
    private Integer IDLK = 0;
    private Integer idParentFolder = 0;
    private Integer idTest = 0;
    private Integer idQuestion = 0;
    private Integer idLink = 0;
    private Boolean visible;
    private InetlinksBaseDto link;
    private TestsBaseDto test;
    private String dokument;
    private int position;
}
