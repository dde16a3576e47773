// Stand-in for the outside library class at.letto.lehrplan.responsedto.LehrplanKompetenzenDto (not available here).
package at.letto.lehrplan.responsedto;

import at.letto.lehrplan.dto.kompetenz.KompetenzSchulstufeDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Competences (topics) with their school level. */
@Data @NoArgsConstructor @AllArgsConstructor
public class LehrplanKompetenzenDto implements Serializable {
    private List<KompetenzSchulstufeDto> themen = new ArrayList<>();
}
