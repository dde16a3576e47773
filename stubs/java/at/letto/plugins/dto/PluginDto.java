// Stand-in for the outside library class at.letto.plugins.dto.PluginDto (not available here).
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A plugin rendered for the page: its HTML, image and the display flags. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginDto implements Serializable {
    private String typ;
    private String name;
    private String config;
    private String html;
    private String imageUrl;
    private boolean pig;
    private boolean result;
}
