// Stand-in for the outside library class at.letto.plugins.dto.PluginSubQuestionDto (not available here).
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Name and grade of a subquestion as a plugin sees it. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginSubQuestionDto implements Serializable {
    private String name;
    private int grade;
}
