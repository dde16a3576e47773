package beans.letto.testBeanComponents;

import lombok.Getter;

import java.io.Serializable;

/** Zeitpunkt der letzten Verbindung des Browsers während eines Tests (vom Polling gesetzt). */
@Getter
public class ConnectionTimer implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lastUpdate = System.currentTimeMillis();

    /** Der Browser hat sich gemeldet. */
    public void update() {
        lastUpdate = System.currentTimeMillis();
    }
}
