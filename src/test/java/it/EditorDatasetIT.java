/*
 * Tests stepping through datasets of the Kreisfläche question, first in the results panel and then
 * in the preview dialog. The text of each view is compared after removing the dataset label, so
 * the check sees only a change in the values. A second test clones the question, removes every use
 * of r and checks that deleting unused datasets drops r.
 */
package it;

import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E7, E9: results per dataset in the editor and in the preview dialog, stepping through datasets; unused datasets deleted. */
class EditorDatasetIT {

    @Test
    void resultsChangeWithTheDataset() throws Exception {
        try (Site s = openGrundlagen()) {
            openQuestion(s, "Kreisfläche");
            click(s, "//button[contains(.,'Ergebnisse')]");
            String first = s.text("previewDetailsForm");
            assertTrue(first.contains("Datensatz 1") && first.contains("Q0 ="), first);
            click(s, "//form[@id='previewDetailsForm']//button[contains(.,'>')]");
            String second = s.text("previewDetailsForm");
            assertTrue(second.contains("Datensatz 2"), second);
            // Removing the dataset labels leaves only the computed values, and these must differ
            // between datasets 1 and 2.
            assertNotEquals(first.replace("Datensatz 1", ""), second.replace("Datensatz 2", ""));
            // Two steps back from dataset 2 would go below 1; the text must equal the first view,
            // so stepping stops at dataset 1.
            click(s, "//form[@id='previewDetailsForm']//button[contains(.,'<')]");
            click(s, "//form[@id='previewDetailsForm']//button[contains(.,'<')]");
            assertEquals(first, s.text("previewDetailsForm"), "dataset stays at 1");

            // The preview dialog has its own dataset stepping, which is checked the same way.
            click(s, "//form[@id='editHeaderForm']//button[contains(.,'Vorschau')]");
            String p1 = s.text("qprevDialog");
            assertTrue(p1.contains("Q0") && p1.contains("cm"), p1);
            click(s, "//div[@id='qprevDialog']//button[contains(.,'>')]");
            String p2 = s.text("qprevDialog");
            assertTrue(p2.contains("Datensatz 2"), p2);
            assertNotEquals(p1.replace("Datensatz 1", ""), p2.replace("Datensatz 2", ""));
        }
    }

    @Test
    void unusedDatasetIsDeleted() throws Exception {
        try (Site s = openGrundlagen()) {
            openQuestion(s, "Kreisfläche");
            // Works on a clone, so the stored Kreisfläche question keeps its variable r.
            hiddenClick(s, "//*[@id='questionListForm:questionMenu']//a[contains(.,'Klonen')]");
            change(s, "//input[@id='questionFormEdit:qName']", "Kreis ohne r");
            // Neither the new text nor the answer formula pi*25 uses r, so r becomes an unused
            // dataset.
            change(s, "//textarea[@id='ckEditForm_qText']", "<p>r=5 cm</p>");
            change(s, "(//form[@id='subquestForm']//div[a[@title='Antwort auswählen']]/input[1])[1]", "pi*25");
            // Before the delete, the dataset frame still lists r.
            assertTrue(s.text("dsFrame").contains("r:"));
            click(s, "//button[contains(.,'Unbenutzte Datensätze löschen')]");
            assertFalse(s.text("dsFrame").contains("r:"), s.text("dsFrame"));
        }
    }
}
