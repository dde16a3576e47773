package beans.listable;

import beans.CategoryTreeNode;

/** Eintrag der Ordnerliste des Kategorienbaums. */
public interface ListableCat {

    CategoryTreeNode getNode();

    /** Anzeigename in der Ordnerliste. */
    String getName();

    /** CSS-Klassen des Symbols in der Ordnerliste. */
    String getIcon();
}
