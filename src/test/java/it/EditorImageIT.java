package it;

import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.Test;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E4: paste an image into the question text, preview it, save, delete it. */
class EditorImageIT {

    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    void pastedImageIsTaggedSavedAndDeleted() throws Exception {
        String name;
        try (Site s = openGrundlagen()) {
            name = newQuestion(s, "MoodleClozeCalc");
            // what the paste handler of the text area sends
            js(s, "uploadClip([{name:'id',value:'ckEditForm_qText'},{name:'val',value:'" + PNG + "'},{name:'index',value:0},{name:'mode',value:'ckedit'}])");
            assertTrue(((HtmlTextArea) s.page.getElementById("ckEditForm_qText")).getText().contains("[IMG0]"));
            assertNotNull(s.page.getFirstByXPath("//div[@id='preView']//img"), "preview shows the image");
            click(s, "//button[@id='editHeaderForm:save']");
        }
        try (Site s = openGrundlagen()) {
            openQuestion(s, name);
            assertTrue(text(s, "questionFormEdit").contains("[IMG0] Clipboard.png"), s.text());
            click(s, "//form[@id='questionFormEdit']//a[@title='Löschen']");
            assertFalse(text(s, "questionFormEdit").contains("Clipboard.png"));
        }
    }
}
