package it;

import org.htmlunit.html.HtmlElement;

import java.io.IOException;

/** Steps shared by the tests of the question dialogs on edit.jsf (teacher l-muster). */
final class DialogSteps {

    private DialogSteps() { }

    /** Logs the teacher in and opens the editor page; waits until every widget of the page exists. */
    static Site editor() throws IOException {
        Site s = new Site();
        s.login("l-muster", "lehrer1");
        s.open("edit.jsf");
        s.web.waitForBackgroundJavaScript(90000);
        return s;
    }

    /** The first element of that tag inside the element with id root whose text is text (or starts with it, for "x*"). */
    static HtmlElement find(Site s, String root, String tag, String text) {
        for (HtmlElement e : ((HtmlElement) s.page.getElementById(root)).getElementsByTagName(tag)) {
            String t = e.asNormalizedText().trim();
            if (t.equals(text) || text.endsWith("*") && t.startsWith(text.substring(0, text.length() - 1))) return e;
        }
        throw new AssertionError("no " + tag + " '" + text + "' in " + root);
    }

    static void clickText(Site s, String root, String tag, String text) throws IOException {
        s.click(find(s, root, tag, text));
    }

    /** Creates a cloze question in category Elektrotechnik, opens it in the editor and names it name. */
    static void newQuestion(Site s, String name) throws IOException {
        clickText(s, "catForm", "span", "Elektrotechnik*");
        clickText(s, "questionListForm:questionMenu", "a", "Neu: MoodleClozeCalc");
        HtmlElement newest = null;
        for (HtmlElement tr : ((HtmlElement) s.page.getElementById("questionListForm:questionList_data")).getElementsByTagName("tr"))
            if (newest == null || Integer.parseInt(tr.getAttribute("data-rk")) > Integer.parseInt(newest.getAttribute("data-rk"))) newest = tr;
        s.click(newest.getElementsByTagName("td").get(0));
        s.enter("questionFormEdit:qName", name);
    }

    /** Creates a category below Elektrotechnik/Grundlagen (the menu is offered three levels down) and opens its competence dialog. */
    static void competencesOfNewCategory(Site s, String prefix) throws IOException {
        String cat = prefix + System.nanoTime() % 100000;
        clickText(s, "catForm", "span", "Elektrotechnik*");
        clickText(s, "catForm", "span", "Grundlagen*");
        s.enter("catDlgForm:categName", cat);
        s.click("catDlgForm:insCat");
        s.open("edit.jsf");
        s.web.waitForBackgroundJavaScript(90000);
        clickText(s, "catForm", "span", cat + "*");
        clickText(s, "catForm:catMenu", "a", "Kompetenzen");
    }

    /** Adds a Dsr plugin with this configuration through the plugin dialog and applies it (OK). */
    static void addPlugin(Site s, String config) throws IOException {
        s.click("editHeaderForm:plugins");
        s.click("plugin_form:add");
        int n = ((HtmlElement) s.page.getElementById("plugin_form")).getElementsByAttribute("input", "type", "text").size() / 2 - 1;
        s.enter("plugin_form:pi:" + n + ":config", config);
        s.click("plugin_form:ok");
    }
}
