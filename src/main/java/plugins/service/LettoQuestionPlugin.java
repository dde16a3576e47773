package plugins.service;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.plugins.dto.PluginConfigurationInfoDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.restclient.PluginConnectionService;

import conf.MicroServiceConfiguration;

import plugins.PluginHandlerConfig;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein Plugin einer Frage (Typ, Name, Konfiguration). Die Arbeit erledigt der Plugin-Dienst des
 * jeweiligen Typs.
 */
public class LettoQuestionPlugin implements LettoPlugin, Serializable {

    private static final long serialVersionUID = 1L;

    /** Ein Plugin in question.plugins: [PI name typ "config"], mehrere durch Komma getrennt. */
    private static final Pattern PLUGIN_TAG = Pattern.compile("\\[PI\\s+(?<name>\\S+)\\s+(?<typ>\\S+)\\s+\"(?<config>.*?)\"\\]", Pattern.DOTALL);

    /** Fragment des Konfigurationsdialogs, in dem die Konfiguration als Text bearbeitet wird. */
    public static final String CONFIG_DIALOG = "/WEB-INF/plugins/pluginConfig.xhtml";

    private final MicroServiceConfiguration mc;
    @Getter private final String typ;
    @Getter @Setter private String name;
    @Getter private String config;
    @Setter private PluginConfigurationInfoDto configInfo;

    public LettoQuestionPlugin(MicroServiceConfiguration mc, String typ, String name, String config) {
        this.mc = mc;
        this.typ = typ;
        this.name = name;
        this.config = config == null ? "" : config;
    }

    /** Liest die Plugins aus dem Plugin-Text einer Frage, nach Namen in der Reihenfolge des Texts. */
    public static LinkedHashMap<String, LettoPlugin> loadPlugins(MicroServiceConfiguration mc, String pluginDefinition) {
        LinkedHashMap<String, LettoPlugin> plugins = new LinkedHashMap<>();
        if (pluginDefinition == null) return plugins;
        Matcher m = PLUGIN_TAG.matcher(pluginDefinition);
        while (m.find()) {
            // beim Speichern wird "] im Text zu " ] getrennt
            String config = m.group("config").replace("\" ]", "\"]");
            plugins.put(m.group("name"), new LettoQuestionPlugin(mc, m.group("typ"), m.group("name"), config));
        }
        return plugins;
    }

    private PluginConnectionService connection() {
        return mc.getPluginManagerService().getPluginConnectionService(typ);
    }

    @Override
    public void setConfig(String config) {
        this.config = config == null ? "" : config;
        configInfo = null;
    }

    /** Konfigurationsinfo des Plugin-Dienstes, beim ersten Zugriff geladen. */
    public PluginConfigurationInfoDto getConfigInfo() {
        if (configInfo == null) configInfo = connection().configurationInfo(typ, name, config, "", 10000);
        return configInfo;
    }

    /** Plugins mit einer JavaScript-Methode laufen im Browser. */
    @Override
    public boolean isJavaScript() {
        String js = getConfigInfo() == null ? null : getConfigInfo().getJavaScriptMethode();
        return js != null && !js.isEmpty();
    }

    /** Eingabeelement des Plugins in der Frage. */
    @Override
    public String getInputElement() {
        return "<input type=\"hidden\" class=\"letto-plugin\" data-plugin=\"" + name + "\" data-typ=\"" + typ + "\"/>";
    }

    /** Platzhalter für die Angabe des Plugins im Fragetext. */
    @Override
    public String getAngabe(String par) {
        return "[PI " + name + " \"" + (par == null ? "" : par) + "\"]";
    }

    /** Bildvorlagen: Bezeichnung und einzufügender Bild-Tag. */
    @Override
    public List<String[]> getImageTemplates() {
        return List.<String[]>of(new String[]{"Bild", "[PIG " + name + " \"\"]"});
    }

    /** Variablen des Plugins: die Namen der Datensätze, die es erzeugt. */
    @Override
    public List<String> getVars() {
        return connection().generateDatasets(typ, name, config).stream().map(PluginDatasetDto::getName).toList();
    }

    public String getJsfRessourceConfigDialog() {
        return CONFIG_DIALOG;
    }

    /** Neuer Handler für den Konfigurationsdialog. */
    public PluginHandlerConfig getPluginHandlerConfig() {
        return new PluginHandlerConfig();
    }

    /** Typ, unter dem die Hilfe zum Dialog geöffnet wird. */
    public String getTempTyp() {
        return typ;
    }
}
