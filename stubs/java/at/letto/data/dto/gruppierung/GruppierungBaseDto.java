// Stand-in for the outside library class at.letto.data.dto.gruppierung.GruppierungBaseDto (not available here).
package at.letto.data.dto.gruppierung;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A grouping of the students of a class. */
@Data
@NoArgsConstructor
public class GruppierungBaseDto implements Serializable {
    private int id;
    private String name;
}
