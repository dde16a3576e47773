// Stand-in for the outside REST client at.letto.plugins.restclient.PluginConnectionService (not available here): works in-process.
package at.letto.plugins.restclient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import at.letto.plugins.dto.PluginConfigDto;
import at.letto.plugins.dto.PluginConfigurationInfoDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginQuestionDto;

/**
 * Connection to the plugins of one type. A plugin's configuration lists the datasets it needs as
 * "name=[a;b] unit", one per line or separated by '|'. Configurations are kept per configuration ID
 * (one store per JVM).
 */
public class PluginConnectionService implements Serializable {

    static final Pattern DATASET = Pattern.compile("(\\w+)\\s*=\\s*(\\[[^\\]]*\\])[ \\t]*([^|\\n\\r]*)");
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** The datasets named in the configuration. */
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        List<PluginDatasetDto> ret = new ArrayList<>();
        Matcher m = DATASET.matcher(config == null ? "" : config);
        while (m.find()) ret.add(new PluginDatasetDto(m.group(1), m.group(2), m.group(3).trim()));
        return ret;
    }

    /** Registers the configuration (under a new ID when none is given); mode 2: the string is edited in the dialog. */
    public PluginConfigurationInfoDto configurationInfo(String typ, String name, String config, String configurationID, int timeoutMs) {
        String id = configurationID == null || configurationID.isEmpty() ? typ + "-" + name + "-" + NEXT_ID.incrementAndGet() : configurationID;
        CONFIGS.put(id, config == null ? "" : config);
        return new PluginConfigurationInfoDto(id, true, true, true, true, true, 2, "");
    }

    /** Stores the configuration under its ID and returns the data for the configuration dialog. */
    public PluginConfigDto setConfigurationData(String typ, String configurationID, String config, PluginQuestionDto q) {
        CONFIGS.put(configurationID, config == null ? "" : config);
        return new PluginConfigDto(typ, configurationID, config, q);
    }

    /** The configuration stored under the ID. */
    public String getConfiguration(String typ, String configurationID) { return CONFIGS.get(configurationID); }
}
