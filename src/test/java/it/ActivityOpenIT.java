/*
 * Creates a link activity and a document activity in a new folder through the teacher's tree menu.
 * Each test checks that selecting or listing the new activity gives its address or file. Each test
 * opens and closes its own Site.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A2: selecting a link activity opens its address. */
class ActivityOpenIT {
    @Test
    void linkOpensAddress() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            t.menu(f, "Neuer Link");
            s.type("actForm:actName", "Link " + f);
            // The folder name as query string makes the address unique to this run, so a matching
            // href can only come from this link.
            String url = Site.BASE + "login.jsf?" + f;
            s.type("actForm:link", url);
            s.click("actForm:saveLink");
            // The main page is kept before selecting, because the later check on s.page expects
            // the link's address to be open there instead.
            org.htmlunit.html.HtmlPage main = s.page;
            t.select("Link " + f);
            assertEquals(url, main.getElementById("redir:redirectButt").getAttribute("href"));
            // the link opens in a new window
            assertEquals(url, s.page.getUrl().toString());
        }
    }

    /** A document uploaded into a folder becomes a document activity of the folder. */
    @Test
    void documentUpload() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            t.menu(f, "Dokument hochladen / LK importieren");
            // The temporary file's name begins with the folder name, so finding it in the folder
            // list shows this run's upload.
            java.io.File doc = java.io.File.createTempFile("doc" + f, ".txt");
            java.nio.file.Files.writeString(doc.toPath(), "Inhalt");
            ((org.htmlunit.html.HtmlFileInput) s.page.getElementById("uploadActForm:docFile_input")).setFiles(doc);
            // The upload runs in background JavaScript; waits up to 5000 ms before checking the
            // folder.
            s.web.waitForBackgroundJavaScript(5000);
            t.select(f);
            assertTrue(t.list().contains(doc.getName()), t.list());
        }
    }
}
