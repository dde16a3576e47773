/*
 * Exports a category holding one essay question as lto and as json, and the question alone, then
 * imports the lto text into a new category. download clicks a category menu entry and waits for
 * background JavaScript. It then reads the current window's response as text and reopens main.jsf
 * so the next menu click starts from the main page.
 */
package it;

import org.htmlunit.html.HtmlFileInput;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** C11: export a category (lto, json) and a question, import the export file into another category. */
class CatExportIT {

    static String download(CatUi u, String entry) throws Exception {
        u.find("[id$='catMenu'] a.ui-menuitem-link", entry).click();
        u.s.web.waitForBackgroundJavaScript(5000);
        String out = u.s.web.getCurrentWindow().getEnclosedPage().getWebResponse().getContentAsString();
        // The download replaced the window's page, so main.jsf is loaded again before returning.
        u.s.open("main.jsf");
        return out;
    }

    @Test
    void export() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            String cat = u.categoryWithQuestion("Exp", "MoodleEssay");
            String lto = download(u, "Exportieren (lto)");
            assertTrue(lto.contains(cat) && lto.contains("Neue Freitext"), lto);
            assertTrue(download(u, "Exportieren (json)").contains(cat));
            assertTrue(download(u, "Frage exportieren").contains("Neue Freitext"));
            // import the lto file into a new category through the import dialog's upload
            File f = File.createTempFile("imp", ".lto");
            Files.writeString(f.toPath(), lto);
            u.node("Mathematik");
            String target = u.newCategory("Imp");
            u.node(target);
            u.menu("catMenu", "Importieren");
            ((HtmlFileInput) s.page.querySelector("#importForm input[type=file]")).setFiles(f);
            s.web.waitForBackgroundJavaScript(5000);
            u.node(target);
            // The imported category must appear among the target's subfolders; the growl text is
            // shown if it does not.
            assertTrue(u.s.page.getElementById("questionListForm:catFolders").asNormalizedText().contains(cat), u.growl());
            // The colon in the id is escaped for the CSS selector.
            u.s.click(u.find("#questionListForm\\:catFolders td", cat));
            assertTrue(u.header().startsWith(cat) && u.list().contains("Neue Freitext"), u.list());
        }
    }
}
