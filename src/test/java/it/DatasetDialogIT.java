/*
 * Tests the dataset table dialog of the question editor. One test adds a plugin to a new question,
 * checks that the table shows 40 rows, edits one cell and checks that the value survives a save.
 * The other test clones a stored question, edits two cells and checks a result computed from the
 * new value. The private helpers find a cell by its row index and by the position of its column
 * header, then type into it or read its shown text.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.junit.jupiter.api.Test;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** D2: the dataset table of a question shows all 40 datasets; edited cells are kept and their row shows the new results. */
class DatasetDialogIT {

    @Test
    void editOneCell() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Datensatz-Frage");
            // The plugin configuration defines U, which appears as a column of the dataset table.
            addPlugin(s, "U=[1;10] V");
            s.click("editHeaderForm:save");
            s.click("editHeaderForm:datasets");
            assertEquals(40, rows(s).getElementsByTagName("tr").size());
            // Row index 2 is the third dataset.
            edit(s, 2, "U", "7.5");
            assertEquals("7.5", output(s, 2, "U"));
            s.click("editHeaderForm:save");
            s.click("editHeaderForm:datasets");                                  // reloaded from the saved question
            assertEquals("7.5", output(s, 2, "U"));
        }
    }

    @Test
    void twoEditsKeptWithResults() throws Exception {
        try (Site s = EditorUi.openGrundlagen()) {
            // The question is cloned and renamed, so the edits do not change the stored
            // Kreisfläche question.
            EditorUi.openQuestion(s, "Kreisfläche");
            EditorUi.hiddenClick(s, "//*[@id='questionListForm:questionMenu']//a[contains(.,'Klonen')]");
            s.enter("questionFormEdit:qName", "Kreis-Datensätze");
            s.click("editHeaderForm:datasets");
            edit(s, 0, "r", "2");
            edit(s, 1, "r", "10");
            assertEquals("12.56637061 cm^2", cell(s, 0, "Q0").asNormalizedText().trim());   // pi*2^2
            s.click("editHeaderForm:save");
            s.click("editHeaderForm:datasets");
            assertEquals("2", output(s, 0, "r"));
            assertEquals("10", output(s, 1, "r"));
        }
    }

    /** Types the value into the cell; leaving the cell sends cellEdit. */
    private static void edit(Site s, int row, String col, String value) throws Exception {
        HtmlElement cell = cell(s, row, col);
        s.click(cell);
        ((HtmlInput) cell.getElementsByTagName("input").get(0)).setValue(value);
        s.click("datasetForm:dsTable_head");
    }

    private static HtmlElement rows(Site s) {
        return (HtmlElement) s.page.getElementById("datasetForm:dsTable_data");
    }

    /** The cell of dataset row+1 in the column named name. */
    private static HtmlElement cell(Site s, int row, String name) {
        // Searches the header cells one by one for the exact name; if no header matches, get
        // throws IndexOutOfBoundsException once col runs past the last header.
        int col = 0;
        while (!((HtmlElement) s.page.getElementById("datasetForm:dsTable_head")).getElementsByTagName("th").get(col).asNormalizedText().trim().equals(name)) col++;
        // The header position is used as the cell position within the data row, so the header and
        // the data cells must be in the same order.
        return rows(s).getElementsByTagName("tr").get(row).getElementsByTagName("td").get(col);
    }

    private static String output(Site s, int row, String name) {
        // Reads the cell editor's output span, which shows the committed value, not the input
        // being typed.
        return ((HtmlElement) cell(s, row, name).querySelector(".ui-cell-editor-output")).getTextContent().trim();
    }
}
