/*
 * Exercises SessionManagement, a registry of logged-in sessions and their tokens. Tests use proxy
 * sessions that answer only getId, and tokens for EditStore users signed with the configured JWT
 * secret. setUp gives each test a freshly initialised registry, and tearDown stops it. Each test
 * registers sessions with loginUser, then calls refreshTokens or removeSession and inspects the
 * registry's maps and EditStore's user configuration.
 */
package beans.login;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.edit.restclient.EditStore;
import at.letto.security.LettoToken;
import beans.CategoryTreeNode;
import conf.Config;
import jakarta.servlet.http.HttpSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The session registry: token refresh (own and other servers'), the save at session end. */
class SessionManagementTest {

    final Config config = new Config();
    final String secret = config.getMicroServiceConfiguration().getJwtSecret();
    final SessionManagement sm = new SessionManagement();

    @BeforeEach
    void setUp() {
        sm.setConfig(config);
        sm.init();
    }

    @AfterEach
    void tearDown() {
        sm.stop();
    }

    /**
     * The handler returns id for getId and null for every other call, which is all the registry
     * reads here.
     */
    static HttpSession session(String id) {
        return (HttpSession) Proxy.newProxyInstance(SessionManagementTest.class.getClassLoader(), new Class[]{HttpSession.class},
                (p, m, a) -> m.getName().equals("getId") ? id : null);
    }

    /**
     * Signs a token for a seeded user with the given lifetime in seconds; a negative value gives a
     * token that is already expired, e.g. -120 expired two minutes ago. The secret is added to
     * EditStore's secrets so that the store accepts tokens signed with it.
     */
    LettoToken token(String user, long seconds) {
        EditStore.User u = EditStore.get().users.stream().filter(x -> x.getName().equals(user)).findFirst().orElseThrow();
        EditStore.get().secrets.add(secret);
        return LettoToken.create(u.getName(), u.getSchool(), u.getId(), u.getRoles(), "de", seconds, secret);
    }

    @Test
    void refreshRenewsValidAndJustExpiredTokensButNotOldOnes() {
        // Lifetimes of 60, -120 and -600 seconds fall on both sides of the five-minute limit the
        // assertions name: the first two must be renewed, the third must not.
        LettoToken valid = token("l-muster", 60), justExpired = token("l-beisp", -120), old = token("max.beispiel", -600);
        sm.loginUser(session("a"), "l-muster", valid);
        sm.loginUser(session("b"), "l-beisp", justExpired);
        sm.loginUser(session("c"), "max.beispiel", old);

        sm.refreshTokens();

        // Renewed tokens must run longer than one hour from now, far past any of the originals.
        long inOneHour = System.currentTimeMillis() + 3600_000;
        assertTrue(sm.getToken("a").getExpirationDate().getTime() > inOneHour, "valid token renewed");
        assertEquals("l-muster", sm.getToken("a").getUsername());
        assertTrue(sm.getToken("b").getExpirationDate().getTime() > inOneHour, "expired < 5 min: renewed");
        // assertSame requires the very token object registered at login, not a new one.
        assertSame(old, sm.getToken("c"), "expired > 5 min: kept");
    }

    @Test
    void otherServerTokenIsStoredUnderTheKeyItIsReadAndRefreshedBy() {
        sm.loginUser(session("f"), "l-muster", token("l-muster", 3600));
        String other = token("l-muster", 60).getToken();
        sm.addFremdServerToken("f", "http://other", "schule", other);

        String key = "http://other" + SessionManagement.ipTrenner + "schule";
        // the key ExternalSchool.getFremdServices reads and refreshTokens splits into server and school
        assertEquals(other, sm.getSessions().get("f").getFremdServerTokens().get(key));

        sm.refreshTokens();
        String refreshed = sm.getSessions().get("f").getFremdServerTokens().get(key);
        assertNotEquals(other, refreshed);
        // The refreshed token must differ from the one stored and still verify with the same
        // secret.
        assertTrue(new LettoToken(refreshed, secret).isValid());
    }

    @Test
    void sessionEndSavesTheSelectionAndUnregisters() {
        sm.loginUser(session("s1"), "l-beisp", token("l-beisp", 3600));
        sm.loginUser(session("s2"), "l-beisp", token("l-beisp", 3600));
        sm.loginUser(session("s3"), "max.beispiel", token("max.beispiel", 3600));
        // Three sessions give a count of 3, but getCurrentUsers lists l-beisp only once although
        // it holds s1 and s2.
        assertEquals(3, sm.getAnzahlUser());
        assertEquals(List.of("l-beisp", "max.beispiel"), sm.getCurrentUsers().stream().sorted().toList());

        CategoryTreeDto cat = new CategoryTreeDto();
        cat.setId(4711);
        // Category 4711 and test path "20/32" are stored on s1 only; removeSession must write them
        // into l-beisp's user configuration in EditStore.
        sm.storeCategoryPath(new CategoryTreeNode(cat), "s1");
        sm.getSessions().get("s1").setLastSelectetTestCategory("20/32");

        sm.removeSession("s1");
        // Removing an id that was never registered must not throw.
        sm.removeSession("unknown");

        assertFalse(sm.getSessions().containsKey("s1"));
        assertEquals(2, sm.getAnzahlUser());
        var conf = EditStore.get().userConf.get("l-beisp");
        assertEquals("4711", conf.get("lastSelectedCategory"));
        assertEquals("20/32", conf.get("lastSelectedTest"));
    }
}
