// Stand-in for the outside library class at.letto.lehrplan.dto.lehrplan.LehrplanBaseDto (not available here).
package at.letto.lehrplan.dto.lehrplan;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A curriculum; startJahrgang is the school level of its first year. */
@Data @NoArgsConstructor @AllArgsConstructor
public class LehrplanBaseDto implements Serializable {
    private int id;
    private String name;
    private int startJahrgang;
}
