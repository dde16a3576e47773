/*
 * Exercises the curves dialog of a new question in the editor: a CSV is uploaded, previewed, added
 * to the question under a variable name, and stored in an archive folder. The upload helper always
 * writes the same three data rows under a file name that becomes the curve's name, so uploads
 * differ only by name. The archive helper saves the current curve into the named folder. Folder
 * names carry System.nanoTime, so each run writes to a fresh folder.
 */
package it;

import org.htmlunit.html.HtmlFileInput;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** D4: characteristic curve from a CSV file — import, preview, add to the question, archive and load from it; curves of different names side by side in one archive folder. */
class KennlinienIT {

    @Test
    void importPreviewAddAndArchive() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Kennlinien-Frage");
            s.click("editHeaderForm:kennlinien");
            upload(s, "Diode");
            String preview = s.text("kennliniePreview");
            // The CSV holds values such as 0,7 and 2,5. The preview shows 0.7 and 2.5, so the
            // comma was read as the decimal mark.
            assertTrue(preview.contains("0.7") && preview.contains("2.5"), preview);   // decimal comma detected
            // The curve name field holds the CSV file name without its .csv extension.
            assertTrue(s.page.getElementById("kennlinienForm").asXml().contains("value=\"Diode\""));

            s.click("kennliniePreviewForm:importToQuestion");
            s.enter("kennlinieVarForm:varName", "iD");
            s.click("kennlinieVarForm:ok");
            // The question's curve list shows the variable name followed by the curve name.
            assertTrue(s.text("kennlinienForm").contains("iD Diode"), s.text("kennlinienForm"));

            String folder = "Archiv" + System.nanoTime();
            archive(s, folder);
            // Clicking the archived entry loads it back into the preview, where the value 2.5
            // shows again.
            s.click(find(s, "kennlinienForm", "a", "Diode"));
            assertTrue(s.text("kennliniePreview").contains("2.5"), s.text("kennliniePreview"));
        }
    }

    @Test
    void archiveKeepsCurvesOfDifferentNames() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Kennlinien-Archiv");
            s.click("editHeaderForm:kennlinien");
            String folder = "Archiv" + System.nanoTime();
            upload(s, "Motor");
            archive(s, folder);
            upload(s, "Diode 1N4148");
            archive(s, folder);
            // Both names must still be findable after the second archive into the same folder, so
            // the second curve must not have replaced the first.
            find(s, "kennlinienForm", "a", "Motor");
            find(s, "kennlinienForm", "a", "Diode 1N4148");
        }
    }

    private static void upload(Site s, String name) throws Exception {
        // A fresh temp directory on each call lets the same name be written again without
        // clashing.
        Path csv = Files.createTempDirectory("kl-it").resolve(name + ".csv");
        Files.writeString(csv, "U;I\n0;0\n0,5;0,1\n0,7;2,5\n");
        HtmlFileInput in = (HtmlFileInput) s.page.getElementById("kennlinienForm:csv_input");
        in.setFiles(csv.toFile());
        in.fireEvent("change");
        s.web.waitForBackgroundJavaScript(10000);
    }

    private static void archive(Site s, String folder) throws Exception {
        s.click("kennlinienForm:toArchive");
        s.enter("kennlinieFolderForm:folder", folder);
        s.click("kennlinieFolderForm:save");
    }
}
