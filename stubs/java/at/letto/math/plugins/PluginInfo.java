// Stand-in for the outside library class at.letto.math.plugins.PluginInfo (not available here).
package at.letto.math.plugins;

import java.util.regex.Pattern;

/** Plugin tags in question texts: [PIG name "par"] (the parameter is optional). */
public class PluginInfo {
    public static Pattern pluginPattern = Pattern.compile("\\[PIG\\s+(?<name>[^\\s\\]\"]+)\\s*(?:\"(?<par>[^\"]*)\")?[^\\]]*\\]");
}
