// Stand-in for the outside library class at.letto.question.dto.VarHashes (not available here).
package at.letto.question.dto;

import at.letto.math.VarHash;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** The variable sets of a question for one dataset. */
@Data @NoArgsConstructor @AllArgsConstructor
public class VarHashes implements Serializable {
    private VarHash vars;
    private VarHash cvars;
    private VarHash varsMaxima;
    private VarHash mvars;
}
