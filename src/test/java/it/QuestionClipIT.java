package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C6: copy, cut and paste questions, paste as linked question, jump to its source. */
class QuestionClipIT {

    @Test
    void copyCutLinkedAndSource() throws Exception {
        CatUi u = CatUi.teacher();
        // Checks the question clipboard in the category editor. Copy and paste duplicate a
        // question, and cut and paste move it to a new category. A linked paste creates a question
        // named with '_linked' whose source can be shown.
        try (Site s = u.s) {
            String a = u.categoryWithQuestion("Src", "MoodleEssay");
            u.row("Neue");
            s.click("toolbarForm:copy");
            s.click("toolbarForm:paste");
            // Counts matches: split with limit -1 keeps trailing empty parts, so the number of
            // parts minus one is the number of matches. For example, 'a MoodleEssay b MoodleEssay'
            // gives three parts, so the count is 2.
            assertEquals(2, u.list().split("MoodleEssay", -1).length - 1);
            u.row("Neue");
            s.click("toolbarForm:cut");
            u.node("Mathematik");
            String b = u.newCategory("Dst");
            s.click("toolbarForm:paste");
            assertTrue(u.list().contains("MoodleEssay"));
            u.node(a);
            // After the cut, the source category holds only the one copy left behind.
            assertEquals(1, u.list().split("MoodleEssay", -1).length - 1);
            u.node("Grundlagen");
            u.row("Ohmsches");
            s.click("toolbarForm:copy");
            u.node(b);
            u.menu("questionMenu", "Verlinkt einfügen");
            assertTrue(u.list().contains("Ohmsches Gesetz_linked"));
            u.row("Ohmsches Gesetz_linked");
            u.menu("questionMenu", "Quellfrage zeigen");
            assertTrue(u.header().startsWith("Grundlagen"));
        }
    }
}
