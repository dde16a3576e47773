// Stand-in for the outside library class at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto (not available here).
package at.letto.data.dto.category.kompetenzen;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Assigns one competence at a level to all questions of a category, optionally replacing their existing ones. */
@Data @NoArgsConstructor @AllArgsConstructor
public class SaveSingleKompetenzenDto implements Serializable {
    private int idThema;
    private int idCategory;
    private Level level;
    private boolean deleteExisting;
}
