/*
 * Keeps an application-wide registry of logged-in users keyed by HTTP session id, holding each
 * user's token, tokens for other servers and the last tree selection. A timer started at
 * initialization calls refreshTokens every five minutes, exchanging tokens through the login
 * service and through each other server's refresh call, and it is cancelled on shutdown. loginUser
 * must run first for a session, after which the store methods record its selection state.
 * removeSession writes that state through the edit service before dropping the entry. The map is
 * read by the timer thread while request threads change it.
 */
package beans.login;

import at.letto.edit.restclient.EditService;
import at.letto.login.restclient.RestLoginService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.MsgException;

import beans.CategoryTreeNode;
import beans.tree.TestTreeNode;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.servlet.http.HttpSession;

import lombok.Data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@Data
@ApplicationScoped
public class SessionManagement implements Serializable {

    @Inject
    private Config config;

    /**
     * Separates ip and school in the keys of the other-server token map, as in ip + "-#-" +
     * school.
     */
    public static String ipTrenner = "-#-";

    // SessionId / UserSession Liste aufbauen
    private Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    /**
     * Minutes added to a token's expiration date when deciding whether it may still be refreshed.
     */
    private static final int refreshTime = 5;            // Toleranz in Minuten nach Ablauf des Tokens für den Refresh

    private Timer refreshTokenTimer;

    @PostConstruct
    public void init() {
        // Starte Thread für Token Refresh
        refreshTokenTimer = new Timer();
        // Used both as the first delay and as the period, so the first refresh runs five minutes
        // after startup.
        long delay = 5*60*1000L; // 5 Minuten
        refreshTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTokens();
            }
        }, delay, delay);
    }

    @PreDestroy
    public void stop() {
        refreshTokenTimer.cancel();
    }

    /**
     * Returns at once when no microservice configuration is available. Otherwise each session's
     * own token is refreshed first, and then its tokens for other servers.
     */
    public void refreshTokens() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        if (mc == null) return;
        Date d = new Date();
        for (UserSession s : sessions.values() ) {
            try {
                if (s.getToken() != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(s.getToken().getExpirationDate());
                    c.add(Calendar.MINUTE, refreshTime);
                    // A token expiring at 10:00 gives a limit of 10:05, so a run at 10:03
                    // refreshes it and a run at 10:06 leaves it unchanged.
                    if (c.getTime().after(d)) {
                        LettoToken token = mc.getLoginService().jwtRefresh(s.getToken(), mc.getJwtSecret());
                        s.setToken(token);
                    }
                }
            } catch (Exception e) {
            }
            // Auch für Fremdserver versuchen
            s.getFremdServerTokens().keySet().forEach(k -> {
                try {
                    // The ip is the part of the key before the separator, and a new client is
                    // built for it on each run.
                    String []parts = k.split(ipTrenner);
                    String ip = parts[0];
                    RestLoginService fremdService = new RestLoginService(ip);
                    if (s.getFremdServerTokens().get(k)!=null)
                        s.getFremdServerTokens().put(k, fremdService.jwtRefresh(s.getFremdServerTokens().get(k)));
                } catch (Exception e) {}
            });
        }
    }

    /**
     * Expects a session that loginUser has registered.
     */
    public LettoToken getToken( String sessionid) {
        return sessions.get(sessionid).getToken();
    }
    public void loginUser(HttpSession session, String name, LettoToken token) {
        if (session==null) throw new MsgException("errSessionNotFound");
        // Replaces any earlier entry for this session id with a fresh one. Its login time is now,
        // both last selections are empty, the test tree is not selected, and the token and user
        // are set just below.
        sessions.put(session.getId(), new UserSession(session, null, new HashMap<>(), null, new Date(), "", "", false));
        UserSession userSession = sessions.get(session.getId());
        if (userSession==null) throw new MsgException("errSessionNotFound");
        userSession.setToken(token);
        userSession.setUser(name);
    }
    public void addFremdServerToken(String sessionId, String ip, String school, String token) {
        UserSession session = sessions.get(sessionId);
        if (session==null) return;
        // A second token for the same ip and school overwrites the first.
        session.getFremdServerTokens().put (ip + ipTrenner + school, token);
    }

    protected EditService editService;
    /**
     * Fetched from the microservice configuration on the first call and cached for later calls.
     */
    public EditService getEditService() {
        if (editService==null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            editService = mc.getLettoEditService();
        }
        return editService;
    }

    public void removeSession(String id) {
        if (sessions.containsKey(id)) {
            // Must run before the removal, since saveConfig finds the session in the map.
            saveConfig(id);
            sessions.remove(id);
        }
    }

    /**
     * Stores the last category, the last test path and the tree choice as "1" or "0" under the
     * session's own token. It does nothing for unknown ids.
     */
    public void saveConfig(String sessionId) {
        UserSession session = sessions.get(sessionId);
        if (session!=null) {
            getEditService().conf.saveConf("lastSelectedCategory", session.getLastSelectedCategory(), session.getToken().getToken());
            getEditService().conf.saveConf("lastSelectedTest", session.getLastSelectetTestCategory(), session.getToken().getToken());
            getEditService().conf.saveConf("isTestTree", session.isSelTestTree() ? "1" : "0", session.getToken().getToken());
        }
    }

    public int getAnzahlUser() {
        return sessions.size();
    }

    public List<String> getCurrentUsers() {
        // distinct, because one user can hold several sessions.
        return sessions.values().stream().map(u->u.getUser()).distinct().collect(Collectors.toList());
    }

    public void storeCategoryPath(CategoryTreeNode node, String sessionId) {
        UserSession session = sessions.get(sessionId);
        if (session!=null) {
            session.setLastSelectedCategory("" + node.get().getId());
            // A category selection means the category tree, not the test tree, was last in use.
            session.setSelTestTree(false);
        }
    }

    public void storeTreeSelection(boolean isTestTree, String sessionId) {
        UserSession session = sessions.get(sessionId);
        if (session!=null) session.setSelTestTree(isTestTree);
    }

    public void storeTestPath(TestTreeNode node, String sessionId) {
        String path = loadTestPath(node);
        UserSession session = sessions.get(sessionId);
        if (session!=null) {
            session.setLastSelectetTestCategory(path);
            session.setSelTestTree(true);
        }
    }

    /**
     * Prefixes each ancestor id above zero, separated by "/". Node 7 under parent 3 under a root
     * with id 0 gives "3/7", and the node's own id is always included.
     */
    public String loadTestPath(TestTreeNode node) {
        String path = node.getId()+"";
        TestTreeNode parent = (TestTreeNode) node.getParent();
        while (parent!=null) {
            if (parent.getId()>0) path = parent.getId()+"/"+path;
            parent = (TestTreeNode) parent.getParent();
        }
        return path;
    }
}
