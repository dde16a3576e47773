// Stand-in for the outside library class at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO (not available here).
package at.letto.data.dto.beuteilungsschema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An assessment schema: its kinds of assessment by name. */
@Data
@NoArgsConstructor
public class BeurteilungsconfigDTO implements Serializable {
    private int id;
    private String name;
    private Map<String, BeurteilungsartDTO> beurteilungsartHash = new LinkedHashMap<>();
}
