package beans.websocket;

import jakarta.enterprise.context.SessionScoped;

import java.io.Serializable;

/** Session holder for the page's push connection; the test tree keeps a reference to it. */
@SessionScoped
public class WebsocketBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
