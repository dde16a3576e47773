// Stand-in for the outside library class at.letto.lehrplan.dto.kompetenz.KompetenzBaseDto (not available here).
package at.letto.lehrplan.dto.kompetenz;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A competence (topic) of a curriculum. */
@Data @NoArgsConstructor @AllArgsConstructor
public class KompetenzBaseDto implements Serializable {
    private int id;
    private String kompetenz;
}
