// Stand-in for the outside library class at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto (not available here).
package at.letto.data.dto.category.kompetenzen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The complete list of competences to store for a category. */
@Data @NoArgsConstructor @AllArgsConstructor
public class SaveKompetenzenDto implements Serializable {
    private List<CategoryKompetenzDto> kompetenzen = new ArrayList<>();
    private int idCategory;
}
