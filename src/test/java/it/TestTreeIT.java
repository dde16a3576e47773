package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A1: the test tree of years, classes and teacher-classes; a selected node lists its content. */
class TestTreeIT {
    @Test
    void selectListsContent() throws Exception {
        try (Site s = new Site()) {
            TestTreeUi t = TestTreeUi.teacher(s);
            assertTrue(t.tree().contains("2026/27"), t.tree());
            t.select("1A MAT (MAT)");
            assertTrue(t.list().contains("Übungen"), t.list());
            t.select("Übungen");
            assertTrue(t.list().contains("Primzahlen") && t.list().contains("Test 1"), t.list());
        }
    }
}
