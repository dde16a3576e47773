/*
 * Drives the category tree as a logged-in teacher: two new categories under Mathematik are
 * reordered with the toolbar up and down buttons, one is moved by a scripted PrimeFaces
 * drag-and-drop event, and that one is finally cut and pasted into the other. The helper key turns
 * a visible category name into the tree node's data-rowkey, which the drop event needs in place of
 * a label. Every order check compares the positions of names in the tree's normalized text.
 */
package it;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C3: move a category up and down, by drag and drop, cut and paste it. */
class CatMoveIT {

    /**
     * Returns the row key of the first tree node whose first child element's text starts with
     * name, so a name that is a prefix of an earlier node's name picks that node; if none matches,
     * an AssertionError naming the category ends the test.
     */
    static String key(CatUi u, String name) {
        for (DomNode n : u.s.page.querySelectorAll("#catForm\\:categ li.ui-treenode"))
            if (((DomElement) n).getFirstElementChild().asNormalizedText().startsWith(name)) return ((DomElement) n).getAttribute("data-rowkey");
        throw new AssertionError(name);
    }

    @Test
    void moveDragCutPaste() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            u.node("Mathematik");
            String a = u.newCategory("A");
            // New categories go below the selected node, so Mathematik is selected again to make B
            // a sibling of A.
            u.node("Mathematik");
            String b = u.newCategory("B");
            // B, created last, is the node this click moves: afterwards B must stand before A, and
            // down then puts A before B again.
            s.click("toolbarForm:up");
            assertTrue(u.tree().indexOf(b) < u.tree().indexOf(a), u.tree());
            s.click("toolbarForm:down");
            assertTrue(u.tree().indexOf(a) < u.tree().indexOf(b));
            // drag B onto Grundlagen, then it is the first child there: "up" cannot move it further
            s.page.executeJavaScript("PrimeFaces.widgets['widget_catForm_categ'].fireDragDropEvent({dragNodeKey:'" + key(u, b)
                    + "',dropNodeKey:'" + key(u, "Grundlagen") + "',dragSource:'catForm:categ',dndIndex:0,isDroppedNodeCopy:false})");
            // The drop is handled by an AJAX request; waiting up to 5000 ms lets the tree redraw
            // before B is clicked.
            s.web.waitForBackgroundJavaScript(5000);
            u.node(b);
            s.click("toolbarForm:up");
            assertTrue(u.growl().contains("nicht weiter verschoben"), u.growl());
            // After the reload the tree text must list Grundlagen, then B, then Mathematik, which
            // shows that B stays below Grundlagen.
            s.click("toolbarForm:reload");
            String t = u.tree();
            assertTrue(t.indexOf("Grundlagen") < t.indexOf(b) && t.indexOf(b) < t.indexOf("Mathematik"), t);
            // cut B and paste it into A
            u.node(b);
            s.click("toolbarForm:cut");
            u.node(a);
            s.click("toolbarForm:paste");
            // Selecting Mathematik and reloading makes the tree show the pasted state before A is
            // opened; A's subfolder list must then contain B.
            u.node("Mathematik");
            s.click("toolbarForm:reload");
            u.node(a);
            assertTrue(s.page.getElementById("questionListForm:catFolders").asNormalizedText().contains(b));
        }
    }
}
