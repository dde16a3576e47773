// Stand-in for the outside library class at.letto.plugins.dto.PluginGeneralInfo (not available here).
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** General data of a plugin type: whether it is mathematical and which variable sets it uses. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginGeneralInfo implements Serializable {
    private String typ;
    private String version;
    private boolean math;
    private boolean useVars;
    private boolean useCVars;
    private boolean useMVars;
    private boolean useVarsMaxima;
}
