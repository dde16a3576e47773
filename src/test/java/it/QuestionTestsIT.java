/*
 * Lists the tests that use a seed question through its context menu and follows the link to one of
 * them. The test's question list must then show the question and a points total.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C8: the tests that use a question, and jump to one. */
class QuestionTestsIT {

    @Test
    void usedInTestsAndJump() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            u.node("Allgemein");
            u.row("Primzahlen");
            u.menu("questionMenu", "Verwendet in Tests");
            assertTrue(s.page.getElementById("usedForm").asNormalizedText().contains("Test 1"));
            s.click(u.find("#usedForm a", "Test 1"));
            assertTrue(s.page.getElementById("questionListForm").asNormalizedText().contains("Primzahlen"));
            // The growl text is the failure message, so any server message about the jump is
            // shown.
            assertTrue(s.page.getElementById("questionListForm").asNormalizedText().contains("Summe"), u.growl());
        }
    }
}
