// Stand-in for the outside library class at.letto.edit.fremdservice.PluginQuestionDTOs (not available here).
package at.letto.edit.fremdservice;

import java.io.Serializable;

import at.letto.plugins.dto.PluginQuestionDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The question data for plugins: for mathematical plugins and for text plugins. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginQuestionDTOs implements Serializable {
    private PluginQuestionDto pluginDto_math;
    private PluginQuestionDto pluginDto_txt;
}
