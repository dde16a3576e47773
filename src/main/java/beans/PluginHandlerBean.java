/*
 * Backs the plugin dialog of the question editor for one session and keeps the question's plugins
 * in an insertion-ordered map keyed by plugin name. loadPluginsForQuestion saves the question and
 * fills the map from its plugin text, and the user can add, rename, remove and configure entries,
 * each edit refreshing a PNG preview fetched from the plugin manager service. ok() writes the map
 * back as a plugin string through editQuestion and asks each plugin's connection for datasets to
 * create. The external config dialog needs configPlugin first, since it sets pluginInfo, which
 * initConfigDialExtern, the dataset and Maxima helpers and storePluginParamsExtern all read.
 */
package beans;

import at.letto.config.LeTToProperties;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.edit.fremdservice.FremdServices;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.plugins.dto.PluginConfigDto;
import at.letto.plugins.dto.PluginConfigurationInfoDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginSubQuestionDto;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.question.dto.VarHashes;
import at.letto.question.restclient.QuestionRestService;
import at.letto.service.base.TempImageService;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.MsgException;

import beans.login.LoginEdit;
import beans.preview.BildAngaben;
import beans.tools.DatasetService;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.AjaxBehaviorEvent;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.primefaces.PrimeFaces;

import plugins.PluginHandlerConfig;
import plugins.service.LettoQuestionPlugin;

/**
 * Bean für das Erstellen und Bearbeiten der Plugins einer Frage
 */
@Named("plugin")
@SessionScoped
public class PluginHandlerBean extends EditBase implements Serializable  {

    private static final long serialVersionUID = -1952373215759756336L;

    @Inject private LoginEdit login;
    @Inject private QuestionListBean questionList;
    @Inject private ExternalSchool externalSchool;
    @Inject private DatasetBean datasetBean;

    /**
     * HTML img tag with the preview as a base64 data URI, or an empty string after a type change,
     * removal or reload.
     */
    private String pluginImage;
    /**
     * Plugin currently focused in the dialog; loadPluginImage registers it in pluginList, and the
     * storePluginParams methods write their result into it.
     */
    private LettoPlugin loadedPlugin;
    /**
     * Set only for JavaScript plugins by loadPluginDto; null after a failed load or when a
     * question without plugins gets the default Dsr plugin.
     */
    private PluginDto pluginDto;

    // DatasetService für die Bearbeitung der Plugin-Datensätze
    public static DatasetService dsService = new DatasetService();

    @Inject Config config;
    private PluginManagerService pluginservice;
    private List<String> plugins;
    private QuestionRestService questionservice;
    /**
     * The list of plugin type names is fetched once here for the session, while getPluginTypes
     * asks the service again on each call.
     */
    @Override @PostConstruct public void init() {
        pluginservice = config.getMicroServiceConfiguration().getPluginManagerService();
        questionservice = config.getMicroServiceConfiguration().getQuestionService();
        plugins = pluginservice.getPluginList();
        lettoProperties = config.getMicroServiceConfiguration().getLeTToProperties();
    }

    /**
     * Returns the live map, so changes made by the caller also show up in getPluginString and
     * ok().
     */
    public LinkedHashMap<String, LettoPlugin> getPluginList() {
        if (pluginList==null) { }
        return pluginList;
    }
    private int pluginNr=0;
    /**
     * Increments on each read, so successive calls from the view return 0, 1, 2 and so on, one
     * number per rendered use.
     */
    public int getPluginNr() { return pluginNr++; }

    private LeTToProperties lettoProperties;
    private boolean showHelp = true;
    public void toggleShowHelp() { showHelp = !showHelp; }
    private String pluginTyp;

    /**
     * Checks loadedPlugin, not pi, for JavaScript, so for other plugins pluginDto keeps its
     * previous value. On any exception pluginDto becomes null and the generic REST error message
     * is shown.
     */
    private void loadPluginDto(LettoPlugin pi, PluginQuestionDto q) {
        // nur wenn es sich um ein Client_UI-Plugin handelt, also um ein Javascript Plugin
        if(loadedPlugin.isJavaScript()) {
            try {
                ImageService tempImgService = getTempPluginImageService();
                pluginDto = pluginservice.loadPluginDto(tempImgService, pi.getTyp(), pi.getName(), pi.getConfig(), "", q, 0);
                pluginDto.setPig(false);
                pluginDto.setResult(true);
            } catch (Exception e) { pluginDto = null; DTO.err("err.msg.rest.service"); }
        }
    }

    /**
     * Builds a fresh plugin object from pi's type, name and config instead of reusing pi;
     * loadPluginImage then stores it in pluginList under its name, replacing pi's entry when a
     * question DTO exists for the type.
     */
    public void pluginFocus(LettoPlugin pi) {
        loadedPlugin = new LettoQuestionPlugin(config.getMicroServiceConfiguration(), pi.getTyp(),pi.getName(),pi.getConfig());
        loadPluginImage(pi);
    }

    /**
     * The placeholder name "Plugin Help" is what stops loadPluginImage from adding this temporary
     * plugin to pluginList.
     */
    public void pluginChangeTyp(String typ) {
        loadedPlugin = null;
        pluginImage = "";
        loadedPlugin = new LettoQuestionPlugin(config.getMicroServiceConfiguration(), typ, "Plugin Help" ,"");
    }

    public void pluginChange(LettoPlugin pi) {
        loadPluginImage(pi);
    }

    /**
     * Re-keys entries whose key no longer equals getName() after the user edited a name. Keys are
     * collected first because removing during the keySet iteration would throw
     * ConcurrentModificationException. Re-inserted entries move to the end of the order, e.g.
     * {Plugin1→A renamed "Graph", Plugin2→B} becomes {Plugin2→B, Graph→A}; a new name equal to
     * another key replaces that entry.
     */
    public void pluginChangeName() {
        List<String> change = new Vector<>();
        pluginList.keySet().forEach(k -> {
            if (!k.equals(pluginList.get(k).getName())) change.add(k);
        });
        change.forEach(k-> {
            LettoPlugin x = pluginList.remove(k);
            pluginList.put(x.getName(),x);
        });
    }

    /**
     * Passes the plugin type to the client function openHelpInBrowser inside a single-quoted
     * literal. Any exception, e.g. when no PrimeFaces request is current, is ignored and no help
     * opens.
     */
    public void pluginHelp(LettoPlugin pi) {
        try {
            String help = pi.getTyp();
            PrimeFaces.current().executeScript( "openHelpInBrowser('" + jsString(help) + "')" );
        } catch (Exception e) {}
    }

    /**
     * Handler of the plugin's JSF config dialog, set by configPlugin; it supplies the answer read
     * by getConfDialParam.
     */
    private PluginHandlerConfig configHandler;

    private static String jsString(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * pluginInfo is set even when the plugin has no JSF config dialog. Only with a non-empty
     * dialog resource does the plugin become loadedPlugin, get a preview, set confDialView and
     * bind its config handler to itself.
     */
    public void configPlugin(LettoQuestionPlugin pi) {
        pluginInfo = pi;
        if(pi.getJsfRessourceConfigDialog() != null && pi.getJsfRessourceConfigDialog().length() > 0) {

            if(pi.getJsfRessourceConfigDialog() == null || pi.getJsfRessourceConfigDialog().isEmpty()) return;
            loadedPlugin = pi;
            loadPluginImage(pi);
            confDialView = pi.getJsfRessourceConfigDialog();
            configHandler=pi.getPluginHandlerConfig();
            if (configHandler != null) configHandler.setPlugin(pi);
        }
    }

    /**
     * Resource of the JSF config dialog to include; empty until configPlugin finds one.
     */
    private String confDialView = "";

    /** Parameter für den configDialog zurückgeben (KEIN getConfig() )
     */
    public String getConfDialParam() {
        if (configHandler==null) return "";
        return configHandler.getAnswer();
    }

    /**
     * Without a config handler this sets loadedPlugin's config to an empty string.
     */
    public void storePluginParams() {
        loadedPlugin.setConfig(getConfDialParam());
    }

    /**
     * Plugin whose config dialog was last opened; the external-dialog methods read it without null
     * checks, so configPlugin must run before them.
     */
    private LettoQuestionPlugin pluginInfo;

    /**
     * Does nothing when pi is null or editQuestion has no plugin question DTO for pi's type. The
     * image request uses pi's type, name and config, while registration in pluginList and
     * loadPluginDto use loadedPlugin, so callers pass the focused plugin.
     */
    public void loadPluginImage(LettoPlugin pi) {
        PluginQuestionDto q = pi == null ? null : editQuestion.getPluginQuestionDto(pi.getTyp());
        if(pi != null && q != null) {
            loadedPlugin.getInputElement();
            if (loadedPlugin.getName() != null && !loadedPlugin.getName().equals("Plugin Help")) pluginList.put(loadedPlugin.getName(), loadedPlugin);
            ImageService imgService = getTempPluginImageService();
            ImageBase64Dto ret = pluginservice.getImage(imgService, pi.getTyp(),pi.getName(), pi.getConfig(), "", q);
            // The width from the image info is turned into a percentage width through BildAngaben
            // for the style attribute.
            BildAngaben ba = new BildAngaben(ret.getImageInfoDto().getImageWidth(), Breite.Prozent);
            String breite = ba.getBreitenAng();
            pluginImage = String.format("<img src=\"data:image/png;base64, %s\" alt=\"%s\" style=\"width:%s;\">", ret.getBase64Image(), ret.getImageInfoDto().getAlternate(), breite);
            loadPluginDto(loadedPlugin, q);
        }
    }

    private TempImageService tempPluginService;

    /**
     * Creates the temp image service once per bean and reuses it. Files go to pathPlugins plus
     * /tmp, the web path is the request server name plus webPathImagesPlugins plus /tmp, and the
     * file name is tmp followed by the current milliseconds and .png. If creation fails, e.g.
     * without a FacesContext, null is returned and the next call tries again.
     */
    public ImageService getTempPluginImageService() {
        if(tempPluginService != null) return tempPluginService;
        try {
            String server=FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
            String pathPlugins = lettoProperties.propertyString("pathPlugins")+"/tmp";
            String webPathImagesPlugins = lettoProperties.propertyString("webPathImagesPlugins")+"/tmp";
            String imgWeb = server+webPathImagesPlugins;
            tempPluginService = new TempImageService(pathPlugins,imgWeb,"tmp"+new Date().getTime()+".png");
            return tempPluginService;
        } catch (Exception exception) {}
        return null;
    }

    /**
     * erzeugt aus der Pluginliste den String für question.plugins
     * @return Plugin-String
     */
    public String getPluginString() {
        StringBuilder sb = new StringBuilder();
        for (LettoPlugin x : pluginList.values()) {
            if (sb.length()>0) sb.append(",");
            // plugintag für die Bausteine - Formel: [PI ###]
            sb.append("[PI ");
            sb.append(x.getName()+" ");
            sb.append(x.getTyp()+" ");
            sb.append("\""+x.getConfig().trim().replaceAll("\"]","\" ]")+"\""); // wenn das letzte Feld ein einzelnes " enthält, dieses mit Leerzeichen für den PlugintextAnalysier abtrennen

            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Plugin name to plugin in insertion order; this order fixes the order in getPluginString and
     * the row index that removePlugin resolves.
     */
    private LinkedHashMap<String, LettoPlugin> pluginList = new LinkedHashMap<>();

    /**
     * The name is Plugin plus size+1, with underscores appended until it is unused; with keys
     * Plugin2 and Plugin3 the size is 2, so Plugin3 is taken and Plugin3_ is used. The type comes
     * from pluginTyp, and the new plugin becomes loadedPlugin. Exceptions are swallowed.
     */
    public void addPlugin() {
        HashMap<String, LettoPlugin> pi = pluginList;
        try {
            String piName = "Plugin"+(pi.size()+1);
            if (pi.containsKey(piName)) {
                while (pi.containsKey(piName)) piName = piName+"_";
            }
            MicroServiceConfiguration msc  = config.getMicroServiceConfiguration();
            LettoPlugin pluginClass = new LettoQuestionPlugin(msc, pluginTyp, piName, "");
            pi.put(pluginClass.getName(),pluginClass);
            loadedPlugin=pluginClass;
        } catch (Exception e) {}
    }

    /**
     * Reads the row index from the component's client id, e.g. plugin_form:pi:1:del gives 1 and
     * removes the second entry in map order, which works while the view renders rows in pluginList
     * order. A non-matching id removes nothing, but the preview is still cleared.
     */
    public void removePlugin(AjaxBehaviorEvent event) {
        Pattern p = Pattern.compile("plugin_form:pi:(?<nr>\\d+).*");
        Matcher m1 = p.matcher(event.getComponent().getClientId());
        if (m1.matches()) {
            int piNr = Integer.parseInt(m1.group("nr"));
            Map.Entry<String, LettoPlugin> x = pluginList.entrySet().toArray(new Map.Entry[0])[piNr];
            pluginList.remove(x.getKey());
        }
        pluginImage = "";
    }

    /**
     * Matches any of the listed call prefixes anywhere in the plugin string; ok() uses it only to
     * decide whether to show the warning dialog.
     */
    private static Pattern dsrCheck = Pattern.compile("(DSU\\()|(N\\()|(N4\\()|(N3\\()|(DS\\()|(DSN\\()|(DSNE\\()|(DD\\()");
    /**
     * übernimmt die Plugins in question.plugins und legt fehlende Datensätze der Plugins an
     */
    public void ok() {
        QuestionDTO q = editQuestion.getQ();
        try {
            String pi = getPluginString().trim();
            // The warning appears only when the plugin string differs from the stored one and
            // contains one of the dsrCheck prefixes.
            if (!q.getPlugins().equals(pi)) {
                Matcher m = dsrCheck.matcher(pi);
                if (m.find()) PrimeFaces.current().executeScript("PF('piWarnDialog').show();");
            }
            editQuestion.setPluginText(pi);

            List<String> maximaVars = EditQuestionBean.loadMaximaVars(q.getMaxima());
            for (String piName: pluginList.keySet()) {
                LettoPlugin plugin = pluginList.get(piName);
                PluginConnectionService conn = pluginservice.getPluginConnectionService(plugin.getTyp());
                List<PluginDatasetDto> datasets = conn.generateDatasets(plugin.getTyp(), piName, plugin.getConfig());
                datasets.forEach(ds -> {
                    // Only this definition's name is passed on to datasetBean below.
                    DatasetDefinitionDTO dsDefinition = dsService.newDatasetDefinitionDTO(q, ds.getName(), ds.getBereich(), ds.getEinheit());
                    Optional<DatasetDefinitionDTO> existing = q.getDatasetDefinitions().stream().filter(d -> d.getName().equals(ds.getName())).findFirst();
                    if(!existing.isPresent() && !maximaVars.contains(dsDefinition.getName())) {
                        // For each missing dataset the selection is cleared and an edit is started
                        // before the name is set and insertDataset runs.
                        datasetBean.setSelectedDataset(null);
                        datasetBean.editDatasetStart();
                        datasetBean.setInsNewDS(dsDefinition.getName());
                        datasetBean.insertDataset();
                    }
                });
            }
        } catch (Exception e) { DTO.err("err.msg.rest.service"); }
    }

    /*
     * Wenn es für die Frage noch keine Plugins gibt, eines erzeugen
     * Fremdschulmerkmal aus questionlistBean holen
     */
    public void loadPluginsForQuestion(int dsNr) {
        editQuestion.saveQuestion();
        pluginImage = "";
        pluginList = new LinkedHashMap<>();
        editQuestion.loadPluginQuestionDto(dsNr);
        QuestionDTO q = editQuestion.getQ();
        // With no plugin text, a new Dsr plugin is loaded. The plugin dialog is opened only in the
        // else branch.
        if (q == null || Cmd.isEmpty(q.getPlugins())) {
            // wenn keiner drinne ist ein DSR-Plugin als default setzen
            loadedPlugin = new LettoQuestionPlugin(config.getMicroServiceConfiguration(), "Dsr", "", "");
            pluginDto = null;
        } else {
            String plugintext = q.getPlugins();
            boolean fremd = questionList.getFr()!=null;
            VarHashes vars = null;

            if (fremd) {
                FremdServices fr = questionList.getFr();
                vars = DTO.get(fr.getQuestionService().loadVarhashes(q.getId(), dsNr, fr.getToken()));

            } else {
                vars = DTO.get(questionservice.loadVarhashes(q.getId(), dsNr, login.getLoginToken()));
            }
            // Stops loading with a message key when neither service returned variable hashes,
            // before the plugin text is parsed.
            if (vars==null) throw new MsgException("err.question.varhashes.not.loaded");

                String maximadefs = lettoProperties.propertyString("maximadefs");
                String moodlemac  = lettoProperties.propertyString("moodlemac");
                PluginQuestionDto pi = new PluginQuestionDto(
                        q.getId(),
                        q.getName(),
                        maximadefs,
                        moodlemac,
                        q.getPunkte(), // Max Points
                        null, // QuestionText
                        q.getMaxima(),
                        null,   // nsBack
                        null,   // nsUser,
                        dsNr,
                        vars.getVars(), vars.getCvars(), vars.getVarsMaxima(), vars.getMvars());

                pi.setSubQuestions(q.getSubQuestions().stream().map(sq ->
                        new PluginSubQuestionDto(
                                sq.getName(),
                                sq.getGrade()
                        )).collect(Collectors.toList())
                );

                // Collects the files of all Moodle texts as md5 plus extension, e.g. md5 abc with
                // extension png gives abc.png.
                pi.setImages(q.getMoodleTexte().stream().map(t -> t.getFiles()).flatMap(Collection::stream).map(f -> f.getMd5()+"."+f.getExtension()).collect(Collectors.toList()));
                try {
                    pluginList=LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(),plugintext);
                    pluginImage = "";
                    loadedPlugin=null;
                    // With an empty parsed map findFirst().get() throws NoSuchElementException,
                    // which is caught; loadedPlugin then stays null and no preview is loaded, but
                    // the dialog still opens.
                    loadedPlugin = pluginList.values().stream().findFirst().get();
                    if (loadedPlugin!=null) pluginTyp = loadedPlugin.getTyp();
                } catch (Exception e) { }
            if (loadedPlugin!=null) loadPluginImage(loadedPlugin);
            PrimeFaces.current().executeScript("openDialog('pluginDial');");
        }
    }

    private int ExternalPlugin = 0; // zum Laden eines externen Plugin Dialoges
    public int getExternalPlugin() {
        return ExternalPlugin;
    }
    public void setExternalPlugin(int externalPlugin) {
        ExternalPlugin = externalPlugin;
    }

    /**
     * Parameter des Plugins als String extrahieren.
     */
    public String getPluginParams(SubQuestionDTO sq) {
        String pluginInfo = sq.getPluginInfo();
        try {
            Pattern p = Pattern.compile("(^[^:]+):(.*$)");
            Matcher m = p.matcher(pluginInfo);
            if (m.find()) {
               return m.group(2).trim();
            }
        } catch (Exception e) { }
        return "";
    }

    /**
     * Plugin einer Teilfrage aus der Pluginliste holen.
     */
    public LettoPlugin getPlugin(SubQuestionDTO sq) {
        String name = getPluginName(sq.getPluginInfo());
        if (name==null || name.length()<1) return null;
        if (!sq.getMode().equals(SQMODE.PLUGIN)) return null;
        return pluginList.get(name);
    }

    /**
     * Name des Plugins aus pluginInfo extrahieren.
     */
    public String getPluginName(String pluginInfo) {
        try {
            String[] x = pluginInfo.split(";");
            String ns = pluginInfo;
            if (x!=null && x.length>0) ns = x[0];
            String[] y = ns.split(":");
            if (y!=null && y.length>0) return y[0];
        } catch (Exception e) { }
        return "";
    }

    /**
     * Deletes the temporary preview image when the session bean is destroyed.
     */
    @PreDestroy
    public void onClose() {
        // nicht benötigte Bilder löschen
        if (tempPluginService!=null) tempPluginService.delete();
    }


    /**
     * Liefert die verfügbaren Plugin-Typen als Array.
     */
    public String[] getPluginTypes() {
        List<String> plugins = pluginservice.getPluginList();
        String[] ret = new String[plugins.size()];
        for (int i=0; i<plugins.size(); i++) {
            ret[i] = plugins.get(i);
        }
        return ret;
    }

    // ConfigDialog aktuelles Plugin mit einer Lokalen Parameterliste
    private String confExternalPlugin;
    /**
     * Dataset number shown in the external dialog, kept between 0 and 39 by changeDs.
     */
    private int dsNrExternalPlugin = 0;
    /**
     * Last result of setConfigurationData, replaced by an empty DTO when that returns null;
     * getConfigMethod serializes it to JSON.
     */
    private PluginConfigDto pluginConfigDto;

    /**
     * Starts from the plugin's stored config, discarding unsaved edits in the dialog.
     */
    public void initConfigDialExtern() {
        confExternalPlugin = pluginInfo.getConfig();
        initConfigDialExtern(confExternalPlugin);
    }
    /**
     * Returns early when the plugin has no configuration info. Otherwise it replaces the info with
     * a fresh one from the plugin's connection for this config string, clears the variable sets
     * the plugin does not use on the question DTO from editQuestion (all four when it does not use
     * the question), sends the data and opens the dialog.
     */
    public void initConfigDialExtern(String configString) {
        if (pluginInfo.getConfigInfo()==null) return;
        PluginManagerService pm = config.getMicroServiceConfiguration().getPluginManagerService();
        PluginConnectionService conn = pm.getPluginConnectionService(pluginInfo.getTyp());
        PluginConfigurationInfoDto conf = pluginInfo.getConfigInfo();
        conf = conn.configurationInfo(pluginInfo.getTyp(), pluginInfo.getName(), configString, conf.getConfigurationID(), 10000);
        pluginInfo.setConfigInfo(conf);

        PluginQuestionDto q = editQuestion.getPluginQuestionDto(pluginInfo.getTyp());
        if (conf.isUseQuestion()) {

            // leeren
            if (!conf.isUseVars()) q.setVars(null);
            if (!conf.isUseCVars()) q.setCvars(null);
            if (!conf.isUseMVars()) q.setMvars(null);
            if (!conf.isUseMaximaVars()) q.setVarsMaxima(null);
        } else {
            q.setVars(null);
            q.setCvars(null);
            q.setMvars(null);
            q.setVarsMaxima(null);
        }
        pluginConfigDto = conn.setConfigurationData(pluginInfo.getTyp(), conf.getConfigurationID(), configString, q);
        if (pluginConfigDto == null) pluginConfigDto = new PluginConfigDto();
        // The status dialog is hidden before the external dialog opens with help for the plugin's
        // temp type; the ajax update then re-renders piConfDialogExtern.
        PrimeFaces.current().executeScript("PF('statusDialog').hide();"+
                "openDialogWithHelp('piConfDialogExtern', '" + jsString(pluginInfo.getTempTyp()) +"');");
        PrimeFaces.current().ajax().update(new String[] {"piConfDialogExtern"});
    }

    /**
     * True when the plugin uses any of the four variable kinds; needs configInfo to be set.
     */
    public boolean isUseDatasets() {
        PluginConfigurationInfoDto conf = pluginInfo.getConfigInfo();
        return conf.isUseVars() || conf.isUseCVars() || conf.isUseMVars() || conf.isUseMaximaVars();
    }

    /**
     * Copies the dialog config without looking at the configuration mode, unlike
     * storePluginParamsExtern.
     */
    public void storePluginParamsExternPI() {
        loadedPlugin.setConfig(confExternalPlugin);
    }

    /**
     * Inserts the dataset, saves, reloads the DTO for the current dataset number and reopens the
     * dialog with the config as edited so far.
     */
    public void insertDatasetExternPI() {
        datasetBean.insertDataset();
        editQuestion.saveQuestion();
        editQuestion.loadPluginQuestionDto(dsNrExternalPlugin);
        initConfigDialExtern(confExternalPlugin);
    }

    /**
     * Saves before switching. The new number is clamped, so from 38 changeDs(5) gives 39 and
     * changeDs(-50) gives 0.
     */
    public void changeDs(int i) {
        editQuestion.saveQuestion();
        dsNrExternalPlugin += i;
        if(dsNrExternalPlugin < 0) dsNrExternalPlugin = 0;
        if(dsNrExternalPlugin > 39) dsNrExternalPlugin = 39;
        editQuestion.loadPluginQuestionDto(dsNrExternalPlugin);
        initConfigDialExtern(confExternalPlugin);
    }

    public int getDsNrExternalPlugin() {
        return dsNrExternalPlugin;
    }

    /**
     * In configuration mode 3 the config is fetched back from the plugin by configuration ID
     * before the dialog is rebuilt; other modes reuse the local string.
     */
    public void reloadDialogExternPI() {
        if (pluginInfo.getConfigInfo().getConfigurationMode()==3) {
            String id = pluginInfo.getConfigInfo().getConfigurationID();
            PluginManagerService pm = config.getMicroServiceConfiguration().getPluginManagerService();
            PluginConnectionService conn = pm.getPluginConnectionService(pluginInfo.getTyp());
            confExternalPlugin = conn.getConfiguration(pluginInfo.getTyp(), id);
        }
        initConfigDialExtern(confExternalPlugin);
    }

    public void calcMaximaExternPI() {
        editQuestion.onMaxima(false);
        initConfigDialExtern(confExternalPlugin);
    }
    /**
     * Recomputes Maxima, then reloads the DTO for dataset 0 and the preview of the focused plugin.
     */
    public void calcMaximaInternPI() {
        editQuestion.onMaxima(false);
        editQuestion.loadPluginQuestionDto(0);
        loadPluginImage(loadedPlugin);
    }

    /**
     * Mode 2 takes the string edited in the dialog and mode 3 fetches it from the plugin by
     * configuration ID; in any other mode loadedPlugin keeps its config.
     */
    public void storePluginParamsExtern() {
        if (pluginInfo.getConfigInfo().getConfigurationMode()==2) {
            // Konfiguration vom Dialog übernehmen
            loadedPlugin.setConfig(confExternalPlugin);
        }
        if (pluginInfo.getConfigInfo().getConfigurationMode()==3) {
            String id = pluginInfo.getConfigInfo().getConfigurationID();
            PluginManagerService pm = config.getMicroServiceConfiguration().getPluginManagerService();
            PluginConnectionService conn = pm.getPluginConnectionService(pluginInfo.getTyp());
            loadedPlugin.setConfig(conn.getConfiguration(pluginInfo.getTyp(), id));
        }
    }

    /**
     * Returns an empty string without a plugin, configuration info or JavaScript method.
     * Otherwise, for a method initConf, the result is try {initConf(JSON.stringify({...}));} catch
     * (e) {} with pluginConfigDto as JSON, so errors in the client method are swallowed.
     */
    public String getConfigMethod() {
        if (pluginInfo==null) return "";
        if (pluginInfo.getConfigInfo()==null) return "";
        if (Cmd.isEmpty(pluginInfo.getConfigInfo().getJavaScriptMethode())) return "";


        String method = pluginInfo.getConfigInfo().getJavaScriptMethode();

        String json = JSON.objToJson(pluginConfigDto);
        return "try {"+method +"(JSON.stringify("+json+"));} catch (e) {}";
    }

    @Override
    public LoginEdit getLogin() { return login; }
    public QuestionListBean getQuestionList() { return questionList; }
    public ExternalSchool getExternalSchool() { return externalSchool; }
    public DatasetBean getDatasetBean() { return datasetBean; }
    public String getPluginImage() { return pluginImage; }
    public LettoPlugin getLoadedPlugin() { return loadedPlugin; }
    @Override
    public Config getConfig() { return config; }
    public PluginManagerService getPluginservice() { return pluginservice; }
    public QuestionRestService getQuestionservice() { return questionservice; }
    public LeTToProperties getLettoProperties() { return lettoProperties; }
    public boolean isShowHelp() { return showHelp; }
    public String getPluginTyp() { return pluginTyp; }
    public String getConfDialView() { return confDialView; }
    public LettoQuestionPlugin getPluginInfo() { return pluginInfo; }
    public PluginConfigDto getPluginConfigDto() { return pluginConfigDto; }
    public PluginHandlerConfig getConfigHandler() { return configHandler; }
    public TempImageService getTempPluginService() { return tempPluginService; }
    public String getConfExternalPlugin() { return confExternalPlugin; }
    public PluginDto getPluginDto() { return pluginDto; }
    public List<String> getPlugins() { return plugins; }

    @Override
    public void setLogin(LoginEdit login) { this.login = login; }
    public void setQuestionList(QuestionListBean questionList) { this.questionList = questionList; }
    public void setExternalSchool(ExternalSchool externalSchool) { this.externalSchool = externalSchool; }
    public void setDatasetBean(DatasetBean datasetBean) { this.datasetBean = datasetBean; }
    public void setPluginImage(String pluginImage) { this.pluginImage = pluginImage; }
    public void setLoadedPlugin(LettoPlugin loadedPlugin) { this.loadedPlugin = loadedPlugin; }
    public void setPluginDto(PluginDto pluginDto) { this.pluginDto = pluginDto; }
    @Override
    public void setConfig(Config config) { this.config = config; }
    public void setPluginservice(PluginManagerService pluginservice) { this.pluginservice = pluginservice; }
    public void setPlugins(List<String> plugins) { this.plugins = plugins; }
    public void setQuestionservice(QuestionRestService questionservice) { this.questionservice = questionservice; }
    public void setPluginNr(int pluginNr) { this.pluginNr = pluginNr; }
    public void setLettoProperties(LeTToProperties lettoProperties) { this.lettoProperties = lettoProperties; }
    public void setShowHelp(boolean showHelp) { this.showHelp = showHelp; }
    public void setPluginTyp(String pluginTyp) { this.pluginTyp = pluginTyp; }
    public void setConfDialView(String confDialView) { this.confDialView = confDialView; }
    public void setPluginInfo(LettoQuestionPlugin pluginInfo) { this.pluginInfo = pluginInfo; }
    public void setPluginConfigDto(PluginConfigDto pluginConfigDto) { this.pluginConfigDto = pluginConfigDto; }
    public void setPluginList(LinkedHashMap<String, LettoPlugin> pluginList) { this.pluginList = pluginList; }
    public void setConfigHandler(PluginHandlerConfig configHandler) { this.configHandler = configHandler; }
    public void setTempPluginService(TempImageService tempPluginService) { this.tempPluginService = tempPluginService; }
    public void setConfExternalPlugin(String confExternalPlugin) { this.confExternalPlugin = confExternalPlugin; }
    public void setDsNrExternalPlugin(int dsNrExternalPlugin) { this.dsNrExternalPlugin = dsNrExternalPlugin; }

}
