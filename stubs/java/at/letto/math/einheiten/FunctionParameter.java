// Stand-in for the outside library class at.letto.math.einheiten.FunctionParameter (not available here).
package at.letto.math.einheiten;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A parameter of a function-valued answer, with its unit. */
@Data @NoArgsConstructor @AllArgsConstructor
public class FunctionParameter implements Serializable {
    private String name;
    private String einheit;
}
