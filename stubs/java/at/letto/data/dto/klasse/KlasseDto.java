// Stand-in for the outside library class at.letto.data.dto.klasse.KlasseDto (not available here).
package at.letto.data.dto.klasse;

import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.tools.enums.Semestrierung;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A class with its teacher classes (one per subject and teacher). */
@Data
@NoArgsConstructor
public class KlasseDto implements Serializable {
    private int id;
    private String name;
    private Semestrierung semester = Semestrierung.GanzesJahr;
    private List<LehrerKlasseDto> lehrerKlassen = new ArrayList<>();
}
