package it;

import org.htmlunit.StringWebResponse;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** L8 hand-over to the other server with a temporary token, and L3 the login by such a token. */
class LoginTempTokenIT {

    /** The teacher presses the server button; the browser is sent to the other server, whose address is returned. */
    static String handOver() throws Exception {
        List<String> external = new ArrayList<>();
        try (Site s = new Site()) {
            new WebConnectionWrapper(s.web) {
                @Override
                public WebResponse getResponse(WebRequest r) throws IOException {
                    if (r.getUrl().toString().startsWith(Site.BASE)) return super.getResponse(r);
                    external.add(r.getUrl().toString());
                    return new StringWebResponse("<html><body>other server</body></html>", r.getUrl());
                }
            };
            s.login("l-muster", "lehrer1");
            s.click("toolbarForm:toLetto");
            assertEquals(1, external.size(), external.toString());
            return external.get(0);
        }
    }

    @Test
    void tokenHandedOverLogsInOnceAndOpensTheTestQuestion() throws Exception {
        String url = handOver();
        assertTrue(url.startsWith("https://localhost/lettoschule/loginTempToken.jsf?token="), url);
        assertTrue(url.endsWith("&methodCall=''"), url);
        String token = url.replaceAll(".*token=([^&]*)&.*", "$1");

        try (Site s = new Site()) {             // the receiving server; anfrage: test 40, test question 44
            s.open("loginTempToken.jsf?token=" + token + "&anfrage=testfrage-40-44");
            assertEquals("/main.jsf", s.path());
            assertTrue(s.text().contains("l-muster"));
            assertTrue(s.page.getElementById("mainQuestion").asNormalizedText().startsWith("Frage 103:"), s.text());
        }
        try (Site s = new Site()) {             // a temporary token counts only once
            s.open("loginTempToken.jsf?token=" + token);
            assertEquals("/login.jsf", s.path());
        }
    }

    @Test
    void unknownTokenStaysOnLogin() throws Exception {
        try (Site s = new Site()) {
            s.open("loginTempToken.jsf?token=xyz");
            assertEquals("/login.jsf", s.path());
            s.open("main.jsf");
            assertTrue(s.text().contains("Bitte anmelden"));
        }
    }
}
