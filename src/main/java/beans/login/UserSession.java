/*
 * Holds the per-session state that SessionManagement keeps, namely the session, its tokens, the
 * user name, the login time and the last tree selections.
 */
package beans.login;

import at.letto.security.LettoToken;

import jakarta.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.HashMap;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserSession {
    private HttpSession session;
    private LettoToken token;
    /**
     * Maps ip + "-#-" + school to the token for that other server.
     */
    private HashMap<String, String> fremdServerTokens=new HashMap<>();
    private String user;
    private Date loginTime;
    private String lastSelectedCategory;
    private String lastSelectetTestCategory;
    private boolean selTestTree = false;
}
