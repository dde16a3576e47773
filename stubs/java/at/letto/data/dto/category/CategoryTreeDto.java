// Stand-in for the outside library class at.letto.data.dto.category.CategoryTreeDto (not available here).
package at.letto.data.dto.category;

import at.letto.tools.enums.Level;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of the question tree with its subcategories and the rights of the current user.
 * Two categories are equal when they are the same object or share an id other than 0.
 */
@Data @NoArgsConstructor
public class CategoryTreeDto implements Serializable {
    private int id;
    private String name = "";
    @ToString.Exclude @JsonIgnore
    private CategoryTreeDto parent;
    @ToString.Exclude
    private List<CategoryTreeDto> categories = new ArrayList<>();
    /** The category lies on another server. */
    private boolean fremdKategorie;
    /** Link to a category on another server, "" if none. */
    private String categoryLink = "";
    private boolean insert;
    private boolean change;
    private boolean delete;
    private long questionsInCategory;
    /** Questions of this category and all subcategories. */
    private int sumQuestions;
    /** Unit correction text for the questions; "" means: inherited. */
    private String einheitenKorrText = "";
    /** Unit correction on/off; null means: inherited. */
    private Boolean einheitenKorr;
    private boolean privateCategory;
    private Integer idKompetenz;
    private String kompetenz = "";
    private Level level;

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CategoryTreeDto c && id != 0 && id == c.id;
    }

    @Override
    public int hashCode() {
        return id != 0 ? id : System.identityHashCode(this);
    }
}
