/*
 * Wraps an activity and its test-tree node as an entry of the folder list; the entry counts as an
 * activity, and its icon follows the node's type.
 */
package beans.listable;

import at.letto.data.dto.activity.ActivityDto;

import beans.tree.TestTreeNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/** Aktivität in der Ordnerliste des Testbaums. */
@Getter
@AllArgsConstructor
public class ActivityListable implements Listable, Serializable {

    private static final long serialVersionUID = 1L;

    private final ActivityDto activity;
    private final TestTreeNode node;

    @Override
    public boolean isAct() {
        // Always true, unlike the class and teacher-class entries.
        return true;
    }

    /** Symbol nach dem Knotentyp (folder, test, link, question, document). */
    @Override
    public String getIcon() {
        return switch (node.getType()) {
            case "folder" -> "pi pi-folder yellow";
            case "test" -> "pi pi-check-square";
            case "link" -> "pi pi-link";
            case "question" -> "pi pi-question-circle";
            case "document" -> "pi pi-file";
            // Any type other than the five listed falls back to a plain circle.
            default -> "pi pi-circle";
        };
    }
}
