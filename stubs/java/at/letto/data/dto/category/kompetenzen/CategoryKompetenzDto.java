// Stand-in for the outside library class at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto (not available here).
package at.letto.data.dto.category.kompetenzen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A competence (Thema) assigned to a category. */
@Data @NoArgsConstructor @AllArgsConstructor
public class CategoryKompetenzDto implements Serializable {
    private int idCategory;
    private int idThema;
    private String text;
}
