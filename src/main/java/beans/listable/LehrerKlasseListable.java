/*
 * Wraps a teacher-class and its test-tree node as a folder-list entry that is never an activity
 * and shows the book icon; its name comes from the node through the interface default.
 */
package beans.listable;

import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;

import beans.tree.TestTreeNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/** Lehrer-Klasse (Gegenstand einer Klasse) in der Ordnerliste des Testbaums. */
@Getter
@AllArgsConstructor
public class LehrerKlasseListable implements Listable, Serializable {

    private static final long serialVersionUID = 1L;

    private final LehrerKlasseDto lehrerKlasse;
    private final TestTreeNode node;

    @Override
    public boolean isAct() {
        return false;
    }

    @Override
    public String getIcon() {
        return "pi pi-book";
    }
}
