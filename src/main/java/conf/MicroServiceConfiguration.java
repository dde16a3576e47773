/*
 * Builds the service clients once from settings.properties on the class path. The constructor
 * loads and expands the properties, copies the values it needs into final fields, and then creates
 * each client from them. The edit service is built from the JWT secret and is then handed to the
 * question client. Both image services are temp image services over a file path and a web path.
 * The lehrplan, plugin manager and frontend clients take no settings and use their no-argument
 * constructors.
 */
package conf;

import at.letto.config.LeTToProperties;
import at.letto.edit.restclient.EditService;
import at.letto.export.restclient.ExportService;
import at.letto.frontend_client.rest.RestFrontendService;
import at.letto.globalinterfaces.ImageService;
import at.letto.lehrplan.restclient.RestLehrplanService;
import at.letto.login.restclient.RestLoginService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.question.restclient.QuestionRestService;
import at.letto.service.base.TempImageService;

import lombok.Getter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The clients of the services this application talks to, created from settings.properties.
 * Values may contain ${system.property} placeholders, e.g. ${java.io.tmpdir}.
 */
@Getter
public class MicroServiceConfiguration implements Serializable {

    /**
     * Captures the text between ${ and the first following }, e.g. java.io.tmpdir from
     * ${java.io.tmpdir}.
     */
    private static final Pattern placeholder = Pattern.compile("\\$\\{([^}]+)}");

    private final String jwtSecret;
    private final String serverSecret;
    private final String lettoEditServiceUri;
    private final String questionServiceUri;
    private final String userUserPassword;
    private final boolean useExternalQuestionService;

    private final LeTToProperties leTToProperties;
    private final EditService editService;
    private final RestLoginService loginService;
    private final QuestionRestService questionService;
    private final RestLehrplanService lehrplanService = new RestLehrplanService();
    private final PluginManagerService pluginManagerService = new PluginManagerService();
    private final RestFrontendService restFrontendService = new RestFrontendService();
    private final ExportService exportService;
    private final ImageService imageService;
    private final ImageService pluginImageService;

    public MicroServiceConfiguration() {
        Properties p = loadSettings();
        jwtSecret = p.getProperty("jwtSecret");
        serverSecret = p.getProperty("serverSecret");
        lettoEditServiceUri = p.getProperty("lettoEditServiceUri");
        questionServiceUri = p.getProperty("questionServiceUri");
        userUserPassword = p.getProperty("userUserPassword");
        // parseBoolean gives false for a missing key and for any value other than "true" (case
        // ignored).
        useExternalQuestionService = Boolean.parseBoolean(p.getProperty("useExternalQuestionService"));
        leTToProperties = new LeTToProperties(p);
        editService = new EditService(jwtSecret);
        loginService = new RestLoginService(p.getProperty("loginServiceUri"));
        // Must run after editService is assigned, because the question client receives that
        // instance.
        questionService = new QuestionRestService(questionServiceUri, editService);
        exportService = new ExportService(p.getProperty("exportPath"));
        imageService = new TempImageService(p.getProperty("imagePath"), p.getProperty("webPathImages"), "");
        pluginImageService = new TempImageService(p.getProperty("pathPlugins"), p.getProperty("webPathImagesPlugins"), "");
    }

    /** Edit service of this school; the same instance as {@link #getEditService()}. */
    public EditService getLettoEditService() {
        return editService;
    }

    /** Reads settings.properties from the class path and expands ${...} with system properties. */
    static Properties loadSettings() {
        Properties p = new Properties();
        // getResourceAsStream gives null when the file is absent, and then load throws a
        // NullPointerException instead of an IOException.
        try (InputStream in = MicroServiceConfiguration.class.getClassLoader().getResourceAsStream("settings.properties")) {
            p.load(in);
        } catch (IOException e) {
            // The checked exception is wrapped because the constructor that calls this declares
            // none.
            throw new UncheckedIOException(e);
        }
        // Changing values inside this loop is possible because stringPropertyNames returns a set
        // that is not backed by the Properties object.
        for (String key : p.stringPropertyNames()) {
            Matcher m = placeholder.matcher(p.getProperty(key));
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
            m.appendTail(sb);
            p.setProperty(key, sb.toString());
        }
        return p;
    }
}
