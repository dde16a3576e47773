// Stand-in for the outside library class at.letto.tools.dto.ImageBase64Dto (not available here).
package at.letto.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** An image as base64 text with its display info. */
@Data @NoArgsConstructor @AllArgsConstructor
public class ImageBase64Dto implements Serializable {
    private String base64Image;
    private ImageInfoDto imageInfoDto = new ImageInfoDto();
}
