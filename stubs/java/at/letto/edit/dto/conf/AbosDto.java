// Stand-in for the outside library class at.letto.edit.dto.conf.AbosDto (not available here).
package at.letto.edit.dto.conf;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Subscription settings of a school ("abos" setting). */
@Data @NoArgsConstructor
public class AbosDto implements Serializable {
    private boolean useCurrentYear;
}
