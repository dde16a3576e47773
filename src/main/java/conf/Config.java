package conf;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-wide settings: the clients of the other services (read from settings.properties)
 * and the message bundles. Every language falls back to the German base bundles.
 */
@ApplicationScoped
public class Config {

    /** Bundle that {@link #res(String, String)} reads. */
    public static final String DEFAULT_BUNDLE = "messages";

    private MicroServiceConfiguration microServiceConfiguration;

    private final Map<String, Map<String, ResourceBundle>> bundles = new HashMap<>();

    public Config() {
        for (String name : new String[]{"error", "edit", "letto", DEFAULT_BUNDLE})
            bundles.put(name, new LangBundles(name));
    }

    public synchronized MicroServiceConfiguration getMicroServiceConfiguration() {
        if (microServiceConfiguration == null) microServiceConfiguration = new MicroServiceConfiguration();
        return microServiceConfiguration;
    }

    /** bundle name → language → bundle */
    public Map<String, Map<String, ResourceBundle>> getBundles() {
        return bundles;
    }

    public String res(String key, String lang) {
        return textFromBundle(key, lang, DEFAULT_BUNDLE);
    }

    /** The text of key in the bundle, or the key itself when the bundle or key is missing. */
    public String textFromBundle(String key, String lang, String bundle) {
        try {
            return bundles.get(bundle).get(lang).getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
    }

    /** Loads the bundle of a language on first request; unknown languages get the base bundle. */
    private static class LangBundles extends ConcurrentHashMap<String, ResourceBundle> {
        private final String name;

        LangBundles(String name) { this.name = name; }

        @Override
        public ResourceBundle get(Object lang) {
            String l = lang == null ? "" : lang.toString();
            return computeIfAbsent(l, x -> ResourceBundle.getBundle(name, Locale.forLanguageTag(x),
                    Config.class.getClassLoader(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
        }
    }
}
