// Stand-in for the outside library class at.letto.plugins.dto.PluginConfigurationInfoDto (not available here).
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * How a plugin is configured: which variable sets it needs, the configuration mode (2: string
 * edited in the dialog, 3: fetched from the plugin by configurationID) and its JavaScript method.
 */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginConfigurationInfoDto implements Serializable {
    private String configurationID;
    private boolean useQuestion;
    private boolean useVars;
    private boolean useCVars;
    private boolean useMVars;
    private boolean useMaximaVars;
    private int configurationMode;
    private String javaScriptMethode;
}
