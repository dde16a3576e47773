// Stand-in for the outside library class at.letto.lehrplan.responsedto.LehrplaeneDto (not available here).
package at.letto.lehrplan.responsedto;

import at.letto.lehrplan.dto.lehrplan.LehrplanBaseDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** All curricula. */
@Data @NoArgsConstructor @AllArgsConstructor
public class LehrplaeneDto implements Serializable {
    private List<LehrplanBaseDto> lehrplaene = new ArrayList<>();
}
