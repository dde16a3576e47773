package it;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.junit.jupiter.api.Test;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** D2: the dataset table of a question shows all 40 datasets; one cell is edited and kept. */
class DatasetDialogIT {

    @Test
    void editOneCell() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Datensatz-Frage");
            addPlugin(s, "U=[1;10] V");
            s.click("editHeaderForm:save");
            s.click("editHeaderForm:datasets");
            assertEquals(40, rows(s).getElementsByTagName("tr").size());
            HtmlElement cell = cell(s);
            s.click(cell);
            HtmlInput in = (HtmlInput) cell.getElementsByTagName("input").get(0);
            in.setValue("7.5");
            s.click("datasetForm:dsTable_head");      // leaving the cell sends cellEdit
            assertEquals("7.5", output(s));
            s.click("editHeaderForm:save");
            s.click("editHeaderForm:datasets");                                  // reloaded from the saved question
            assertEquals("7.5", output(s));
        }
    }

    private static HtmlElement rows(Site s) {
        return (HtmlElement) s.page.getElementById("datasetForm:dsTable_data");
    }

    /** Dataset 3 of column U. */
    private static HtmlElement cell(Site s) {
        int col = 0;
        while (!((HtmlElement) s.page.getElementById("datasetForm:dsTable_head")).getElementsByTagName("th").get(col).asNormalizedText().trim().equals("U")) col++;
        return rows(s).getElementsByTagName("tr").get(2).getElementsByTagName("td").get(col);
    }

    private static String output(Site s) {
        return ((HtmlElement) cell(s).querySelector(".ui-cell-editor-output")).getTextContent().trim();
    }
}
