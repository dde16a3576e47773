/*
 * Wraps a class and its test-tree node as a folder-list entry that is never an activity and always
 * shows the users icon; its name is the node's name, from the interface default.
 */
package beans.listable;

import at.letto.data.dto.klasse.KlasseDto;

import beans.tree.TestTreeNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/** Klasse in der Ordnerliste des Testbaums. */
@Getter
@AllArgsConstructor
public class KlasseListable implements Listable, Serializable {

    private static final long serialVersionUID = 1L;

    private final KlasseDto klasse;
    private final TestTreeNode node;

    @Override
    public boolean isAct() {
        return false;
    }

    @Override
    public String getIcon() {
        return "pi pi-users";
    }
}
