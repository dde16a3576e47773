// Stand-in for the outside library class at.letto.data.dto.lehrerKlasse.LehrerKlasseDto (not available here).
package at.letto.data.dto.lehrerKlasse;

import at.letto.data.dto.activity.ActivityDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A subject of a class taught by a teacher (user), with its activities. */
@Data
@NoArgsConstructor
public class LehrerKlasseDto implements Serializable {
    private int id;
    private String name;
    private int idKlasse;
    private String gegenstand;
    private String abkGegenstand;
    private String user;
    private List<ActivityDto> activities = new ArrayList<>();
}
