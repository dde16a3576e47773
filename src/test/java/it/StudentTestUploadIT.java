/*
 * Hands in a temporary text file on the first question of a seed test. The file must be listed
 * there with an underscore before its name, and not on the next question. Deleting it must remove
 * it without leaving an empty entry.
 */
package it;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job T6: hand in a file to a question, see it listed with that question only, delete it. */
class StudentTestUploadIT {

    @Test
    void uploadListDelete() throws Exception {
        File f = File.createTempFile("abgabe", ".txt");
        Files.writeString(f.toPath(), "I = U / R = 3 A");
        try (Site s = StudentTestIT.start("Test 1", null)) {
            HtmlFileInput in = s.page.querySelector("input[type=file]");
            // No click follows setting the file, so the upload is awaited through the background
            // scripts before the text is read.
            in.setFiles(f);
            s.web.waitForBackgroundJavaScript(5000);
            // The listed name has a prefix that ends in '_' before the original file name.
            assertTrue(s.text().contains("_" + f.getName()), s.text());
            s.click("testfrageForm:next");
            assertTrue(s.text().contains("Primzahlen"), s.text());
            assertFalse(s.text().contains(f.getName()), "the next question lists no file");
            // The first button of the question list returns to the first question.
            s.click((HtmlElement) s.page.querySelector("#form_questListDto button"));
            assertTrue(s.text().contains("_" + f.getName()), s.text());
            s.click((HtmlElement) s.page.getFirstByXPath("//button[span='Löschen']"));
            assertFalse(s.text().contains(f.getName()), s.text());
            // The XPath finds no delete button, so no empty list entry is left.
            assertTrue(s.page.getByXPath("//button[span='Löschen']").isEmpty(), "no empty entry is left");
        }
    }
}
