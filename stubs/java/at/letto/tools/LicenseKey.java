// Stand-in for the outside library class at.letto.tools.LicenseKey (not available here).
package at.letto.tools;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The school's license; the stand-in holds only its key text. */
@Data @NoArgsConstructor
public class LicenseKey implements Serializable {
    private String key = "";
}
