package it;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;

import java.io.IOException;
import java.util.UUID;

/** Steps of a teacher in the question editor (edit.jsf), shared by the Editor*IT tests. */
final class EditorUi {

    private EditorUi() { }

    /** Logs in as l-muster, opens edit.jsf and the category Elektrotechnik/Grundlagen. */
    static Site openGrundlagen() throws IOException {
        Site s = new Site();
        s.login("l-muster", "lehrer1");
        s.open("edit.jsf");
        click(s, "//span[contains(@class,'ui-treenode-label') and contains(.,'Elektrotechnik')]/preceding-sibling::span[contains(@class,'ui-tree-toggler')]");
        click(s, "//span[contains(@class,'ui-treenode-label') and contains(.,'Grundlagen')]");
        return s;
    }

    /** Selects the question row with this name in the list, which shows it in the editor. */
    static void openQuestion(Site s, String name) throws IOException {
        click(s, "//tbody[contains(@id,'questionList_data')]/tr[contains(.,'" + name + "')]/td[1]");
    }

    /** A new question of the type in Grundlagen (context menu of the list), renamed to a unique name. */
    static String newQuestion(Site s, String type) throws IOException {
        click(s, "//tbody[contains(@id,'questionList_data')]/tr[1]/td[1]");
        hiddenClick(s, "//a[contains(.,'Neu: " + type + "')]");
        String name = "T" + UUID.randomUUID().toString().substring(0, 8);
        change(s, "//input[@id='questionFormEdit:qName']", name);
        return name;
    }

    static void click(Site s, String xpath) throws IOException {
        s.click((HtmlElement) s.page.getFirstByXPath(xpath));
    }

    /** Clicks an element that is not shown (context-menu entry), as its menu would. */
    static void hiddenClick(Site s, String xpath) throws IOException {
        ((DomElement) s.page.getFirstByXPath(xpath)).click(false, false, false, true, true, true, false);
        s.ajax();
    }

    /** Types a value into an input or text area and leaves it (change event). */
    static void change(Site s, String xpath, String value) {
        s.enter((HtmlElement) s.page.getFirstByXPath(xpath), value);
    }

    static Object js(Site s, String script) {
        Object r = s.page.executeJavaScript(script).getJavaScriptResult();
        s.ajax();
        return r;
    }
}
