// Stand-in for the outside library class at.letto.data.dto.user.UserDto (not available here).
package at.letto.data.dto.user;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A user of the school. */
@Data
@NoArgsConstructor
public class UserDto implements Serializable {
    private int id;
    private String username;
    private String vorname;
    private String nachname;
    private String email;
}
