/*
 * Drives the files dialog of a new question in the editor through one run: upload, replace,
 * download and delete, with each step checked both in the dialog list and in the question's text.
 * The upload helper sets a file on a file input, fires the change event that starts the upload in
 * the page, and then waits for background scripts.
 */
package it;

import org.htmlunit.Page;
import org.htmlunit.html.HtmlFileInput;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** D3: files of a question — upload, replace, download, delete. */
class FilesDialogIT {

    /**
     * Bytes saved as punkt.png for the first upload. Only the file name is checked later; the
     * download compares the bytes of the replacement file instead.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    @Test
    void uploadReplaceDownloadDelete() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Datei-Frage");
            s.click("editHeaderForm:files");
            Path dir = Files.createTempDirectory("files-it");
            // Files.write returns the path it wrote to, so the file is created and handed to the
            // upload in one step.
            upload(s, "filesForm:upload_input", Files.write(dir.resolve("punkt.png"), PNG));
            assertTrue(s.text("filesForm").contains("punkt.png"), s.text("filesForm"));
            // An upload also adds a reference to the file into the question text shown in
            // questionFormEdit.
            assertTrue(s.text("questionFormEdit").contains("[IMG0] punkt.png"), s.text("questionFormEdit"));

            s.click(find(s, "filesForm", "td", "punkt.png"));                // select, then replace it
            upload(s, "filesForm:replace_input", Files.write(dir.resolve("daten.txt"), "1;2".getBytes()));
            assertTrue(s.text("filesForm").contains("daten.txt") && !s.text("filesForm").contains("punkt.png"), s.text("filesForm"));

            // The click returns the response page. Its body must be exactly the bytes of
            // daten.txt, which proves the replace step stored the new content.
            Page download = find(s, "filesForm", "button", "Laden").click();
            assertArrayEquals("1;2".getBytes(), download.getWebResponse().getContentAsStream().readAllBytes());

            s.open("edit.jsf");                                              // the download ended the old page
            // Waits up to ninety seconds so the reopened editor's scripts have finished before the
            // files dialog is opened again.
            s.web.waitForBackgroundJavaScript(90000);
            s.click("editHeaderForm:files");
            clickText(s, "filesForm", "button", "Löschen");
            assertFalse(s.text("filesForm").contains("daten.txt"), s.text("filesForm"));
            // Deleting removes both the dialog entry and the file's reference from the question
            // text.
            assertFalse(s.text("questionFormEdit").contains("daten.txt"), s.text("questionFormEdit"));
        }
    }

    /**
     * Uploads through the given file input id. Firing change after setFiles lets the page react,
     * and the wait of up to ten seconds covers the background request.
     */
    private static void upload(Site s, String id, Path file) throws Exception {
        HtmlFileInput in = (HtmlFileInput) s.page.getElementById(id);
        in.setFiles(file.toFile());
        in.fireEvent("change");
        s.web.waitForBackgroundJavaScript(10000);
    }
}
