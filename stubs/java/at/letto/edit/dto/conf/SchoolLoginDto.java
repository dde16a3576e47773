// Stand-in for the outside library class at.letto.edit.dto.conf.SchoolLoginDto (not available here).
package at.letto.edit.dto.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A school offered at sign-in: short name, full name, base64 logo and the URI of its data service. */
@Data @NoArgsConstructor @AllArgsConstructor
public class SchoolLoginDto implements Serializable {
    private int id;
    private String shortname;
    private String schulname;
    private String image;
    private String dataUri;
}
