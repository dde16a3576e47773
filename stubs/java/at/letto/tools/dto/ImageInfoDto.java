// Stand-in for the outside library class at.letto.tools.dto.ImageInfoDto (not available here).
package at.letto.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Display info of an image: width in percent and alternate text. */
@Data @NoArgsConstructor @AllArgsConstructor
public class ImageInfoDto implements Serializable {
    private double imageWidth;
    private String alternate;
}
