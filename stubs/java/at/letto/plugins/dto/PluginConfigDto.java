// Stand-in for the outside library class at.letto.plugins.dto.PluginConfigDto (not available here).
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Data handed to the JavaScript configuration dialog of a plugin. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginConfigDto implements Serializable {
    private String typ;
    private String configurationID;
    private String config;
    private PluginQuestionDto question;
}
