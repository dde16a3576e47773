// Stand-in for the outside library class at.letto.config.LeTToProperties (not available here).
package at.letto.config;

import java.io.Serializable;
import java.util.Properties;

/** Read access to the settings file, already loaded into a Properties object. */
public class LeTToProperties implements Serializable {

    private final Properties props;

    public LeTToProperties(Properties props) { this.props = props; }

    /** The value of the key, trimmed, or "" when the key is missing. */
    public String propertyString(String key) { return props.getProperty(key, "").trim(); }
}
