// Stand-in for the outside library class at.letto.data.dto.fragengruppe.FragengruppeBaseDto (not available here).
package at.letto.data.dto.fragengruppe;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A group of test questions of which anzahl are drawn. */
@Data
@NoArgsConstructor
public class FragengruppeBaseDto implements Serializable {
    private int id;
    private int anzahl;
}
