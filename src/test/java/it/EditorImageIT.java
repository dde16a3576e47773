/*
 * Tests images in the question text. A pasted PNG is sent through the same call the paste handler
 * makes, and the text must then hold the first image tag. The image must appear in the preview and
 * be listed after a save, and it can then be deleted. The freehand test opens the drawing dialog
 * in a frame, adds an SVG path there, saves it and decodes the preview image's data URL to find
 * the path.
 */
package it;

import org.htmlunit.WebWindow;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.FrameWindow;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.Test;

import java.util.Base64;

import static it.EditorUi.*;
import static org.junit.jupiter.api.Assertions.*;

/** E4/E5: paste an image into the question text, preview it, save, delete it; draw a freehand image. */
class EditorImageIT {

    /**
     * Data URL of a PNG image, used as clipboard content.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    void pastedImageIsTaggedSavedAndDeleted() throws Exception {
        // Declared outside the first try, so the second session can open the question saved by the
        // first.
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
            // The saved image is listed with its tag and the file name Clipboard.png.
            assertTrue(s.text("questionFormEdit").contains("[IMG0] Clipboard.png"), s.text());
            click(s, "//form[@id='questionFormEdit']//a[@title='Löschen']");
            assertFalse(s.text("questionFormEdit").contains("Clipboard.png"));
        }
    }

    @Test
    void freehandDrawingBecomesTheFirstImage() throws Exception {
        try (Site s = openGrundlagen()) {
            newQuestion(s, "MoodleClozeCalc");
            // Keeps the editor window, because the click below makes the dialog's frame the
            // current window.
            WebWindow editor = s.web.getCurrentWindow();
            click(s, "//button[@id='questionFormEdit:freehand']");
            s.web.setCurrentWindow(editor); // the dialog's frame became the current window
            s.ajax();
            assertTrue(((HtmlTextArea) s.page.getElementById("ckEditForm_qText")).getText().contains("[IMG0]"));
            // The drawing dialog is the frame page whose URL path ends with freihandDialog.jsf;
            // orElseThrow fails the test if that frame is missing.
            HtmlPage dialog = (HtmlPage) s.page.getFrames().stream().map(FrameWindow::getEnclosedPage)
                    .filter(p -> p.getUrl().getPath().endsWith("freihandDialog.jsf")).findFirst().orElseThrow();
            // a line drawn with the mouse
            dialog.executeJavaScript("svg.appendChild(document.createElementNS('http://www.w3.org/2000/svg','path')).setAttribute('d','M1 1 L9 9')");
            // Saving in the dialog makes its frame current again, so the editor window is restored
            // and pending AJAX requests are awaited.
            dialog.getHtmlElementById("freihandForm:save").click();
            s.web.setCurrentWindow(editor);
            s.ajax();
            String src = ((DomElement) s.page.getFirstByXPath("//div[@id='preView']//img")).getAttribute("src");
            // Decodes the Base64 part after the comma of the image's data URL; the decoded SVG
            // must contain the drawn path data.
            assertTrue(new String(Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1))).contains("M1 1 L9 9"), src);
        }
    }
}
