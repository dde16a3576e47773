// Stand-in for the outside library class at.letto.data.dto.gruppierung.GruppierungsDto (not available here).
package at.letto.data.dto.gruppierung;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** A grouping with the names of its groups. */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GruppierungsDto extends GruppierungBaseDto {
    private List<String> gruppen = new ArrayList<>();
}
