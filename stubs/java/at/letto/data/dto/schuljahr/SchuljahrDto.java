// Stand-in for the outside library class at.letto.data.dto.schuljahr.SchuljahrDto (not available here).
package at.letto.data.dto.schuljahr;

import at.letto.data.dto.klasse.KlasseDto;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** A school year with its classes. */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SchuljahrDto extends SchuljahrBaseDto {
    private Date von;
    private Date bis;
    private Boolean immerGueltig = false;
    private List<KlasseDto> klassen = new ArrayList<>();
}
