package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A2: selecting a link activity opens its address. */
class ActivityOpenIT {
    @Test
    void linkOpensAddress() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            t.menu(f, "Neuer Link");
            s.type("actForm:actName", "Link " + f);
            String url = Site.BASE + "login.jsf?" + f;
            s.type("actForm:link", url);
            s.click("actForm:saveLink");
            org.htmlunit.html.HtmlPage main = s.page;
            t.select("Link " + f);
            assertEquals(url, main.getElementById("redir:redirectButt").getAttribute("href"));
            // the link opens in a new window
            assertEquals(url, s.page.getUrl().toString());
        }
    }
}
