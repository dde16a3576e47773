// Stand-in for the outside library class at.letto.lehrplan.dto.gegenstand.GegenstandBaseDto (not available here).
package at.letto.lehrplan.dto.gegenstand;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A subject of a curriculum. */
@Data @NoArgsConstructor @AllArgsConstructor
public class GegenstandBaseDto implements Serializable {
    private int id;
    private String kuerzel;
    private String name;
}
