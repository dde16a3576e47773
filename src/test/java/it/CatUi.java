package it;

import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;

import java.io.IOException;

/** Steps on the teacher pages (category tree, question list, toolbar) for the C* page tests. */
class CatUi {
    final Site s;

    CatUi(Site s) { this.s = s; }

    static CatUi teacher() throws IOException {
        Site s = new Site();
        s.login("l-muster", "lehrer1");
        return new CatUi(s);
    }

    HtmlElement find(String css, String text) {
        for (DomNode n : s.page.querySelectorAll(css))
            if (n.asNormalizedText().trim().startsWith(text)) return (HtmlElement) n;
        throw new AssertionError("not found: " + css + " " + text);
    }

    /** Clicks the category with that name in the tree (selects it). */
    void node(String name) throws IOException { s.click(find("#catForm\\:categ .ui-treenode-label", name)); }

    /** Clicks an entry of the tree's ("catMenu") or the question list's ("questionMenu") context menu. */
    void menu(String menuId, String text) throws IOException {
        s.click(find("[id$='" + menuId + "'] a.ui-menuitem-link", text));
    }

    /** Clicks the question row that starts with text. */
    void row(String text) throws IOException {
        s.click(find("#questionListForm\\:questionList_data td", text));
    }

    String list() { return s.page.getElementById("questionListForm:questionList").asNormalizedText(); }

    String tree() { return s.page.getElementById("catForm:categ").asNormalizedText(); }

    String header() { return s.page.getElementById("questionListForm:questionHeader").asNormalizedText(); }

    String growl() {
        StringBuilder b = new StringBuilder();
        for (DomNode n : s.page.querySelectorAll(".ui-growl-message")) b.append(n.asNormalizedText()).append('\n');
        return b.toString();
    }

    /** Creates a category with a unique name below the selected one and returns the name. */
    String newCategory(String prefix) throws IOException {
        String name = prefix + System.nanoTime() % 100000;
        s.type("catDlgForm:categName", name);
        s.click("catDlgForm:insCat");
        return name;
    }

    /** Selects Mathematik, creates a new category below it with one new question of the given type. */
    String categoryWithQuestion(String prefix, String typ) throws IOException {
        node("Mathematik");
        String cat = newCategory(prefix);
        menu("questionMenu", "Neu: " + typ);
        return cat;
    }
}
