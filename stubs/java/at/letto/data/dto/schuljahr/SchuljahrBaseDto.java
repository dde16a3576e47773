// Stand-in for the outside library class at.letto.data.dto.schuljahr.SchuljahrBaseDto (not available here).
package at.letto.data.dto.schuljahr;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Id and name of a school year. */
@Data
@NoArgsConstructor
public class SchuljahrBaseDto implements Serializable {
    private int id;
    private String name;
}
