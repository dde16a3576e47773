package beans.listable;

import beans.tree.TestTreeNode;

/** Eintrag der Ordnerliste des Testbaums (Klasse, Lehrer-Klasse oder Aktivität). */
public interface Listable {

    TestTreeNode getNode();

    /** true, wenn der Eintrag eine Aktivität ist. */
    boolean isAct();

    /** Anzeigename in der Ordnerliste: der Name des Baumknotens. */
    default String getName() {
        return getNode().getName();
    }

    /** CSS-Klassen des Symbols in der Ordnerliste. */
    String getIcon();
}
