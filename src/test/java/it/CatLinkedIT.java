package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C12: the linked category of another school: load its subtree, its questions, open one. */
class CatLinkedIT {

    @Test
    void loadAndOpenLinked() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            u.node("Exchange-Server");
            assertTrue(u.tree().contains("Pool"), u.tree() + u.growl());
            u.node("Pool");
            assertTrue(u.list().contains("Austauschfrage"));
            u.row("Austauschfrage");
            assertTrue(s.page.getElementById("mainQuestion").asNormalizedText().contains("Frage 2653"));
        }
    }
}
