package beans;

import at.letto.data.dto.category.CategoryTreeDto;

import org.primefaces.model.DefaultTreeNode;

/**
 * Knoten des Kategorienbaums. Er erweitert den rohen DefaultTreeNode, damit die Kinderlisten als
 * List&lt;CategoryTreeNode&gt; weitergegeben werden können.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CategoryTreeNode extends DefaultTreeNode {

    private static final long serialVersionUID = 1L;

    /** Wurzel: baut den ganzen Baum aus den Unterkategorien des DTOs auf. */
    public CategoryTreeNode(CategoryTreeDto root) {
        super(root);
        addChildren(root);
    }

    /** Hängt den Knoten an parent an, ohne die DTO-Liste des Elternteils zu ändern. */
    public CategoryTreeNode(CategoryTreeDto dto, CategoryTreeNode parent) {
        super(dto, parent);
        addChildren(dto);
    }

    /** Wurzel eines von einem fremden Server geladenen Teilbaums, samt Kindern. */
    public CategoryTreeNode(CategoryTreeDto dto, boolean fremd) {
        super(dto);
        dto.setFremdKategorie(fremd);
        addChildren(dto);
    }

    private void addChildren(CategoryTreeDto dto) {
        for (CategoryTreeDto c : dto.getCategories()) {
            c.setParent(dto);
            if (get().isFremdKategorie()) c.setFremdKategorie(true);
            new CategoryTreeNode(c, this);
        }
    }

    public CategoryTreeDto get() {
        return (CategoryTreeDto) getData();
    }

    /** Fügt dto als Kind ein (pos -1 = am Ende) und hält den DTO-Baum gleich. */
    public CategoryTreeNode addNode(CategoryTreeDto dto, int pos) {
        dto.setParent(get());
        CategoryTreeNode node = new CategoryTreeNode(dto);
        if (pos < 0 || pos > getChildren().size()) {
            getChildren().add(node);
            get().getCategories().add(dto);
        } else {
            getChildren().add(pos, node);
            get().getCategories().add(Math.min(pos, get().getCategories().size()), dto);
        }
        return node;
    }

    /** Entfernt den Kindknoten und dessen DTO aus der Kategorienliste. */
    public boolean removeNode(CategoryTreeNode child) {
        get().getCategories().remove(child.get());
        return getChildren().remove(child);
    }

    @Override
    public String toString() {
        return get() == null ? "" : get().getName();
    }
}
