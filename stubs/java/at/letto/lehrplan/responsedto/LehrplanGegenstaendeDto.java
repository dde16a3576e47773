// Stand-in for the outside library class at.letto.lehrplan.responsedto.LehrplanGegenstaendeDto (not available here).
package at.letto.lehrplan.responsedto;

import at.letto.lehrplan.dto.gegenstand.GegenstandBaseDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The subjects of a curriculum. */
@Data @NoArgsConstructor @AllArgsConstructor
public class LehrplanGegenstaendeDto implements Serializable {
    private List<GegenstandBaseDto> gegenstaende = new ArrayList<>();
}
