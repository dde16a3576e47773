// Stand-in for the outside library class at.letto.export.dto.ImportExportDto (not available here).
package at.letto.export.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Base of every export payload. The JSON carries the concrete class in "@class", so an imported
 * file is read back as the subclass it was written from.
 */
@Data @NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public class ImportExportDto implements Serializable {
}
