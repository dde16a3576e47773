// Stand-in for the outside library class at.letto.data.dto.question.ImageDTO (not available here).
package at.letto.data.dto.question;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** An image stored by the image service, named by its md5 and extension. */
@Data @NoArgsConstructor
public class ImageDTO implements Serializable {
    private int id;
    private String md5;
    private String extension;
}
