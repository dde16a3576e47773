package it;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;

/** The teacher's test tree on main.jsf: nodes by label, their context menu, the list and the messages. */
class TestTreeUi {
    final Site s;

    TestTreeUi(Site s) { this.s = s; }

    static TestTreeUi teacher(Site s) throws Exception {
        s.login("l-muster", "lehrer1");
        return new TestTreeUi(s);
    }

    String tree() { return s.page.getElementById("treeTests:testTree").asNormalizedText(); }

    String list() { return s.page.getElementById("questionListForm").asNormalizedText(); }

    String msgs() { DomElement m = s.page.getElementById("msg_container"); return m == null ? "" : m.asNormalizedText(); }

    HtmlElement node(String label) throws Exception { return node("treeTests:testTree", label); }

    HtmlElement node(String tree, String label) throws Exception {
        for (Object o : s.page.getByXPath("//*[@id='" + tree + "']//span[contains(@class,'ui-treenode-label')]"))
            if (((HtmlElement) o).getTextContent().trim().equals(label) || ((HtmlElement) o).getTextContent().trim().startsWith(label + " (")) return open((HtmlElement) ((HtmlElement) o).getParentNode());
        throw new AssertionError("no node " + label + " in " + tree());
    }

    /** Expands the collapsed ancestors of the node content, from the root down. */
    HtmlElement open(HtmlElement content) throws Exception {
        java.util.LinkedList<HtmlElement> up = new java.util.LinkedList<>();
        for (org.htmlunit.html.DomNode n = content.getParentNode().getParentNode(); n instanceof HtmlElement e && !e.getAttribute("class").contains("ui-tree "); n = n.getParentNode())
            if (e.getAttribute("class").contains("ui-treenode ")) up.addFirst(e);
        for (HtmlElement li : up) {
            HtmlElement children = li.getFirstByXPath("./ul");
            if (children != null && !children.isDisplayed()) s.click((HtmlElement) li.getFirstByXPath("./span//span[contains(@class,'ui-tree-toggler')]"));
        }
        return content;
    }

    /** Selects the catalogue category, then the questions of its list with ctrl-click. */
    TestTreeUi questions(String category, String... names) throws Exception {
        for (Object o : s.page.getByXPath("//*[@id='catForm:categ']//span[contains(@class,'ui-treenode-label')]"))
            if (((HtmlElement) o).asNormalizedText().trim().startsWith(category)) { s.click((HtmlElement) ((HtmlElement) o).getParentNode()); break; }
        boolean first = true;
        for (String n : names) {
            HtmlElement row = row("questionListForm:questionList", n);
            s.page = (HtmlPage) row.click(false, !first, false);
            s.web.waitForBackgroundJavaScript(5000);
            first = false;
        }
        return this;
    }

    HtmlElement row(String table, String text) {
        for (Object o : s.page.getByXPath("//*[@id='" + table + "_data']/tr"))
            if (((HtmlElement) o).asNormalizedText().contains(text)) return (HtmlElement) ((HtmlElement) o).getFirstElementChild();
        throw new AssertionError("no row " + text + " in " + list());
    }

    /** A new folder with a unique name under the node; returns its name. */
    String newFolder(String parent) throws Exception {
        String f = "F" + System.nanoTime() % 1000000;
        menu(parent, "Neuer Ordner");
        s.type("actForm:actName", f);
        s.click("actForm:saveFolder");
        return f;
    }

    /** A new test with its generated name in the folder, then being edited; returns its name. */
    String newTest(String folder) throws Exception {
        menu(folder, "Neuer Test");
        s.click("actForm:saveTest");
        String x = s.page.getElementById("toolbarForm").asNormalizedText();
        return x.substring(x.indexOf("Test: ") + 6, x.indexOf(" →"));
    }

    /** Selects catalogue questions and inserts them with the toolbar into the test being edited. */
    void insert(String category, String... names) throws Exception {
        questions(category, names);
        for (Object o : s.page.getByXPath("//*[@id='toolbarForm']//button"))
            if (((HtmlElement) o).asNormalizedText().startsWith("→")) { s.click((HtmlElement) o); return; }
        throw new AssertionError("no insert button");
    }

    TestTreeUi select(String label) throws Exception { s.click(node(label)); return this; }

    /** Right-click on the node, then the item of the tree's context menu. */
    TestTreeUi menu(String label, String item) throws Exception { return menu(node(label), item); }

    TestTreeUi menu(HtmlElement target, String item) throws Exception {
        s.page = (HtmlPage) target.rightClick();
        s.web.waitForBackgroundJavaScript(5000);
        return item(item);
    }

    /** Clicks the button of the dialog with the given text. */
    void button(String dialog, String text) throws Exception {
        s.click((HtmlElement) s.page.getFirstByXPath("//*[@id='" + dialog + "']//button[.='" + text + "']"));
    }

    TestTreeUi item(String item) throws Exception {
        for (Object o : s.page.getByXPath("//*[contains(@class,'ui-contextmenu') and contains(@style,'block')]//a[contains(@class,'ui-menuitem-link')]"))
            if (((HtmlElement) o).asNormalizedText().trim().equals(item)) { s.click((HtmlElement) o); return this; }
        throw new AssertionError("no menu item " + item);
    }
}
