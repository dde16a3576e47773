// Stand-in for the outside library class at.letto.plugins.dto.PluginDatasetDto (not available here).
package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A dataset a plugin needs: name, value range and unit. */
@Data @NoArgsConstructor @AllArgsConstructor
public class PluginDatasetDto implements Serializable {
    private String name;
    private String bereich;
    private String einheit;
}
