// Stand-in for the outside library class at.letto.data.dto.question.MoodleFileDTO (not available here).
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/** A file (mostly an image) attached to a question text. Equality is identity. */
@Getter @Setter @ToString @NoArgsConstructor
public class MoodleFileDTO implements Serializable {
    private int id;
    private String filename;
    private String md5;
    private String extension;
    private ImageDTO image;
    private String breite;
    private String tagAlt;
    private String tagHeight;
    private String tagStyle;
    private String tagTitle;
    private String tagWidth;
    @ToString.Exclude @JsonIgnore
    private MoodleTextDTO parent;

    public MoodleFileDTO(MoodleTextDTO parent) {
        this.parent = parent;
    }
}
