// Stand-in for the outside library class at.letto.data.dto.activitytype.ActivitytypeBaseDto (not available here).
package at.letto.data.dto.activitytype;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Kind of an activity ("Folder", "InetLink", "Test", ...). */
@Data
@NoArgsConstructor
public class ActivitytypeBaseDto implements Serializable {
    private int id;
    private String description;
}
