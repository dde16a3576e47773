// Stand-in for the outside library class at.letto.data.dto.PairIntString (not available here).
package at.letto.data.dto;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A number with a text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PairIntString implements Serializable {
    private int val1;
    private String val2;
}
