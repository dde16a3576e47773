package beans;

import at.letto.edit.dto.conf.TokenInfos;
import at.letto.edit.fremdservice.FremdServices;
import at.letto.edit.restclient.EditService;
import at.letto.login.restclient.RestLoginService;
import at.letto.question.restclient.QuestionRestService;
import at.letto.security.LettoToken;

import beans.login.SessionManagement;
import beans.login.UserSession;

import conf.Config;
import conf.FremdServerDto;
import conf.MicroServiceConfiguration;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.io.Serializable;

/**
 * Access to the server of another school: category links, the clients for that server and the
 * user's token there. A category link has the form ip + ipTrenner + school + ipTrenner + idCat;
 * tokens are kept per session under ip + ipTrenner + school.
 */
@Dependent
public class ExternalSchool implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject private Config config;

    public static String defineFremdIpLink(String idCat, String ip, String school) {
        return ip + SessionManagement.ipTrenner + school + SessionManagement.ipTrenner + idCat;
    }

    public static FremdServerDto loadFremdServerInfo(String link) {
        String[] x = link.split(SessionManagement.ipTrenner);
        return new FremdServerDto(x[0], x[1], Integer.parseInt(x[2].trim()));
    }

    public FremdServices getFremdServices(String link, UserSession s) {
        FremdServerDto dto = loadFremdServerInfo(link);
        return getFremdServices(dto.getIp(), dto.getSchool(), s);
    }

    /**
     * Clients for the server at ip. The token for it is taken from the session, or fetched from
     * that server's login service with a temporary token of this server and stored in the session.
     */
    public FremdServices getFremdServices(String server, String school, UserSession s) {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        String key = server + SessionManagement.ipTrenner + school;
        String token = s.getFremdServerTokens().get(key);
        if (token == null || !new LettoToken(token, mc.getJwtSecret()).isValid()) {
            token = fremdToken(server, s.getToken());
            if (token != null) s.getFremdServerTokens().put(key, token);
        }
        EditService editService = new EditService(mc.getJwtSecret());
        return new FremdServices(server, school, token, editService, new QuestionRestService(server, editService));
    }

    /**
     * The user's token at the service t names; with temp a temporary login token for a browser
     * redirect. Null when the other server refuses.
     */
    public String loadExternalToken(TokenInfos t, LettoToken token, boolean temp) {
        String jwt = fremdToken(t.getUrl(), token);
        if (!temp || jwt == null) return jwt;
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        return new RestLoginService(t.getUrl()).jwtGetTempToken(new LettoToken(jwt, mc.getJwtSecret()), mc.getJwtSecret());
    }

    /** Exchanges a temporary token of this server for a token of the server at ip; null if refused. */
    private String fremdToken(String ip, LettoToken token) {
        try {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            String temp = mc.getLoginService().jwtGetTempToken(token, mc.getJwtSecret());
            return new RestLoginService(ip).jwtTokenFromTempToken(temp, mc.getServerSecret());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
