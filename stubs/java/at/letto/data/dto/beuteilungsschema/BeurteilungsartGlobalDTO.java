// Stand-in for the outside library class at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO (not available here).
package at.letto.data.dto.beuteilungsschema;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A kind of assessment known school-wide, e.g. an online test type. */
@Data
@NoArgsConstructor
public class BeurteilungsartGlobalDTO implements Serializable {
    private int id;
    private String name;
    private boolean visible;
}
