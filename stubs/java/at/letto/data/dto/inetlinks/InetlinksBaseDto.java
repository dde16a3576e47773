// Stand-in for the outside library class at.letto.data.dto.inetlinks.InetlinksBaseDto (not available here).
package at.letto.data.dto.inetlinks;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A web link activity. */
@Data
@NoArgsConstructor
public class InetlinksBaseDto implements Serializable {
    private int id;
    private String name;
    private String linkAdress;
}
