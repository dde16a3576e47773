package it;

import org.htmlunit.BrowserVersion;
import org.htmlunit.NicelyResynchronizingAjaxController;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;

import java.io.IOException;

/**
 * A user's browser on the running application (Jetty on the port of the system property it.port),
 * driven with HtmlUnit: script errors fail the test, every page load and click waits for its scripts.
 */
public class Site implements AutoCloseable {

    public static final String BASE = "http://localhost:" + System.getProperty("it.port", "8089") + "/";

    public final WebClient web = new WebClient(BrowserVersion.FIREFOX);
    public HtmlPage page;

    public Site() {
        web.getOptions().setThrowExceptionOnScriptError(true);
        web.getOptions().setCssEnabled(false);
        web.setAjaxController(new NicelyResynchronizingAjaxController());
    }

    public HtmlPage open(String path) throws IOException {
        page = web.getPage(BASE + path);
        settle();
        return page;
    }

    /** Opens the login page, types name and password and presses the login button. */
    public HtmlPage login(String user, String pwd) throws IOException {
        open("login.jsf");
        type("loginForm:userName", user);
        type("loginForm:pwd", pwd);
        return click("loginForm:loginButton");
    }

    public void type(String id, String text) {
        HtmlInput in = page.getHtmlElementById(id);
        in.setValue(text);
    }

    public HtmlPage click(String id) throws IOException {
        return click((HtmlElement) page.getHtmlElementById(id));
    }

    public HtmlPage click(HtmlElement e) throws IOException {
        page = e.click();
        settle();
        page = (HtmlPage) web.getCurrentWindow().getEnclosedPage();
        return page;
    }

    /** Types into an input or text area and leaves it, so its change event (ajax) is sent; waits for the answer. */
    public void enter(String id, String text) {
        enter((HtmlElement) page.getElementById(id), text);
    }

    public void enter(HtmlElement e, String text) {
        if (e instanceof HtmlTextArea t) t.setText(text); else ((HtmlInput) e).setValue(text);
        e.fireEvent("change");
        ajax();
    }

    /** Waits for the ajax answers of a change or a script and takes the page the window shows then. */
    public void ajax() {
        web.waitForBackgroundJavaScript(5000);
        page = (HtmlPage) web.getCurrentWindow().getEnclosedPage();
    }

    /** Waits for the scripts the page runs now or soon (widget set-up, ajax answers), not for later timers. */
    public void settle() {
        web.waitForBackgroundJavaScriptStartingBefore(2000);
    }

    public String path() {
        return page.getUrl().getPath();
    }

    public String text() {
        return page.asNormalizedText();
    }

    /** Text of the element with this id. */
    public String text(String id) {
        return page.getElementById(id).asNormalizedText();
    }

    @Override
    public void close() {
        web.close();
    }
}
