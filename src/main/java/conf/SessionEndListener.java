package conf;

import beans.login.SessionManagement;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

/**
 * Ends a session in the registry when the HTTP session ends (logout or timeout): SessionManagement
 * saves the user's last selections and drops the entry. Registered in web.xml after Weld's listener.
 */
public class SessionEndListener implements HttpSessionListener {

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        try {
            CDI.current().select(SessionManagement.class).get().removeSession(se.getSession().getId());
        } catch (RuntimeException e) {
            // the container is shutting down or the user's token is no longer accepted
            System.err.println("SessionEndListener: " + e);
        }
    }
}
