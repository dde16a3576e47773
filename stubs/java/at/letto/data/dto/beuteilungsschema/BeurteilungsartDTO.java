// Stand-in for the outside library class at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO (not available here).
package at.letto.data.dto.beuteilungsschema;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One kind of assessment in a schema. */
@Data
@NoArgsConstructor
public class BeurteilungsartDTO implements Serializable {
    private int id;
    private String name;
    private String kuerzel;
    private double gewichtung;
}
