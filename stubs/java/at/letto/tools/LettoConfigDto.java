// Stand-in for the outside library class at.letto.tools.LettoConfigDto (not available here).
package at.letto.tools;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Configuration sent along when questions are loaded or calculated. */
@Data @NoArgsConstructor @AllArgsConstructor
public class LettoConfigDto implements Serializable {
    private LicenseKey licenseKey;
    private String maximaPath;
    private String moodleMac;
}
