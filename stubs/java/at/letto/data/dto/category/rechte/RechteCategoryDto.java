// Stand-in for the outside library class at.letto.data.dto.category.rechte.RechteCategoryDto (not available here).
package at.letto.data.dto.category.rechte;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Rights of one user on one category. */
@Data @NoArgsConstructor @AllArgsConstructor
public class RechteCategoryDto implements Serializable {
    private int id;
    private int idUser;
    private int idCategory;
    private boolean insert;
    private boolean change;
    private boolean delete;
    private String username;
}
