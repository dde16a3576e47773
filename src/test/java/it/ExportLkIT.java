package it;

import org.htmlunit.Page;
import org.htmlunit.html.HtmlElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A7: a teacher-class is exported as an .lto file that the browser downloads, and imported again into the LK root from the file's data. */
class ExportLkIT {
    @Test
    void exportTeacherClass() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            String f = t.newFolder("1A MAT (MAT)");
            t.menu("1A MAT (MAT)", "LK exportieren");
            ((HtmlElement) s.page.getFirstByXPath("//*[@id='exportLkDialog']//button[.='Exportieren']")).click();
            s.web.waitForBackgroundJavaScript(5000);
            Page file = s.web.getCurrentWindow().getEnclosedPage();
            String json = new String(file.getWebResponse().getContentAsStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(file.getUrl().toString().startsWith("data:application/json"), file.getUrl().toString());
            assertTrue(json.contains("1A MAT") && json.contains("Übungen") && json.contains("Test 1") && json.contains(f), json);
            // a folder deleted after the export comes back from the file when it is imported into the LK root
            java.io.File lto = java.io.File.createTempFile("lkexp", ".lto");
            java.nio.file.Files.writeString(lto.toPath(), json);
            s.open("main.jsf");
            t.menu(f, "Löschen");
            t.select("1A MAT (MAT)");
            t.menu("1A MAT (MAT)", "Dokument hochladen / LK importieren");
            ((org.htmlunit.html.HtmlFileInput) s.page.getElementById("uploadActForm:lkFile_input")).setFiles(lto);
            s.web.waitForBackgroundJavaScript(5000);
            assertEquals(1, s.page.getByXPath("//*[@id='treeTests:testTree']//span[contains(@class,'ui-treenode-label')][.='" + f + "']").size(), t.tree());
        }
    }
}
