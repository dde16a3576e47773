/*
 * Wraps a subcategory and its tree node as an entry of the category folder list; the name comes
 * from the category DTO rather than from the node.
 */
package beans.listable;

import at.letto.data.dto.category.CategoryTreeDto;

import beans.CategoryTreeNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/** Unterkategorie in der Ordnerliste des Kategorienbaums. */
@Getter
@AllArgsConstructor
public class CategoryListable implements ListableCat, Serializable {

    private static final long serialVersionUID = 1L;

    private final CategoryTreeDto category;
    private final CategoryTreeNode node;

    @Override
    public String getName() {
        return category.getName();
    }

    /** Fremde oder verlinkte Kategorien blau, sonst gelb. */
    @Override
    public String getIcon() {
        // A category counts as foreign when it is flagged so or carries a non-empty link; a null
        // link counts as none.
        boolean fremd = category.isFremdKategorie() || (category.getCategoryLink() != null && !category.getCategoryLink().isEmpty());
        return "pi pi-folder " + (fremd ? "blue" : "yellow");
    }
}
