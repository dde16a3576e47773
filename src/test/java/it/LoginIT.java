package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoginIT {

    @Test
    void studentLandsOnLetto() throws Exception {
        try (Site s = new Site()) {
            s.login("max.beispiel", "schueler1");
            assertEquals("/letto.jsf", s.path());
        }
    }

    @Test
    void teacherLandsOnMain() throws Exception {
        try (Site s = new Site()) {
            s.login("l-muster", "lehrer1");
            assertEquals("/main.jsf", s.path());
        }
    }
}
