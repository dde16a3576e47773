// Stand-in for the outside library class at.letto.lehrplan.responsedto.LehrplanForThemenDto (not available here).
package at.letto.lehrplan.responsedto;

import at.letto.lehrplan.dto.gegenstand.GegenstandBaseDto;
import at.letto.lehrplan.dto.lehrplan.LehrplanBaseDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Curriculum, subject and school level (index, -1 if mixed) that a set of topics belongs to. */
@Data @NoArgsConstructor @AllArgsConstructor
public class LehrplanForThemenDto implements Serializable {
    private LehrplanBaseDto lehrplane;
    private GegenstandBaseDto gegenstand;
    private int schulstufe = -1;
}
