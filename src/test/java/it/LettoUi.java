package it;

import org.htmlunit.html.HtmlElement;

import java.io.IOException;

/** Clicks on the student page letto.jsf: a node of the menu tree, or a link/button by its text. */
final class LettoUi {

    private LettoUi() { }

    static Site student() throws IOException {
        Site s = new Site();
        s.login("max.beispiel", "schueler1");
        return s;
    }

    /** Opens a page and waits for its start scripts (the widgets are created after the page has loaded). */
    static void open(Site s, String path) throws IOException {
        s.open(path);
        s.web.waitForBackgroundJavaScript(5000);
    }

    /** Selects the n-th (0-based) menu node with this label. */
    static void node(Site s, String label, int n) throws IOException {
        s.click((HtmlElement) s.page.getByXPath("//form[@id='navigation_test']//span[contains(@class,'ui-treenode-label')][normalize-space(.)='" + label + "']").get(n));
    }

    static void node(Site s, String label) throws IOException {
        node(s, label, 0);
    }

    /** Clicks the first link or button inside the included view (#main) or the breadcrumbs showing this text. */
    static void link(Site s, String text) throws IOException {
        s.click((HtmlElement) s.page.getFirstByXPath("//*[@id='main' or @id='form_breadcrumbs']//*[(self::a or self::button) and normalize-space(.)='" + text + "']"));
    }

    /** Text of the included view only. */
    static String view(Site s) {
        return s.page.getHtmlElementById("main").asNormalizedText();
    }
}
