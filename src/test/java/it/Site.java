package it;

import org.htmlunit.BrowserVersion;
import org.htmlunit.NicelyResynchronizingAjaxController;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;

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

    @Override
    public void close() {
        web.close();
    }
}
