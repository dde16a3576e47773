package it;

import org.junit.jupiter.api.Test;

import static it.DialogSteps.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** D5: the intermediate results of the current dataset of a question. */
class VarHashDialogIT {

    @Test
    void showIntermediateResults() throws Exception {
        try (Site s = editor()) {
            newQuestion(s, "Zwischenergebnis-Frage");
            addPlugin(s, "U=[4;4] V");
            s.click("editHeaderForm:save");
            s.click("editHeaderForm:varhash");
            String t = s.text("varhashTable");
            assertTrue(t.contains("\nU\t") && !t.contains("\nU\t\t"), t);                // dataset U with its value
        }
    }
}
