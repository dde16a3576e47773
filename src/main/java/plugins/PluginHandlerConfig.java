package plugins;

import plugins.service.LettoQuestionPlugin;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Hält den Konfigurationsstring, der im Konfigurationsdialog eines Plugins bearbeitet wird.
 */
@Getter
@Setter
public class PluginHandlerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private LettoQuestionPlugin plugin;
    /** Im Dialog eingegebene Konfiguration. */
    private String answer = "";

    /** Übernimmt das Plugin und beginnt mit dessen aktueller Konfiguration. */
    public void setPlugin(LettoQuestionPlugin plugin) {
        this.plugin = plugin;
        this.answer = plugin.getConfig();
    }
}
