package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C7: sort questions, set the penalty, change the question type. */
class QuestionSortIT {

    @Test
    void sortPenaltyType() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            s.click("toolbarForm:toggle");
            assertEquals("/edit.jsf", s.path());
            u.categoryWithQuestion("Sort", "MoodleMultichoice");
            u.menu("questionMenu", "Neu: MoodleEssay");
            u.menu("questionMenu", "Sortieren");
            assertTrue(u.list().indexOf("Freitext") < u.list().indexOf("Multiple"), u.list());
            u.row("Neue Freitext");
            s.type("penaltyForm:penalty", "0.5");
            s.click("penaltyForm:penOk");
            assertTrue(CatExportIT.download(u, "Frage exportieren").contains("0.5"));
            u.row("Neue Freitext");
            s.click(u.find("#typeForm button", "MoodleCloze"));
            assertTrue(u.list().contains("MoodleCloze"), u.list());
        }
    }
}
