// Stand-in for the outside library class at.letto.data.dto.activity.InsertHtmlActivities (not available here).
package at.letto.data.dto.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Questions to insert as question activities into a folder of a teacher class. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertHtmlActivities implements Serializable {
    private List<Integer> idQuestions = new ArrayList<>();
    private Integer idLk;
    private int idParentFolder;
    private int idUser;
}
