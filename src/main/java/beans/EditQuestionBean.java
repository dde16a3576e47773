/*
 * Backs the question editor page as one session-scoped bean, holding the open question in q, the
 * current subquestion in sq and the selected answer in selectedAnswer. showQuestion loads a
 * question from the local edit service or from another school's services and pushes its texts and
 * maxima code into the browser editors through PrimeFaces scripts. Browser callbacks such as
 * blurCKEditor, uploadClip and prepareUpload send the editor content back as request parameters
 * ("id", "index", "val"), and the bean writes it into the matching text of q. saveQuestion first
 * sends q to the question service, which returns the calculated question, and then stores that
 * through the edit service. Images and plugin tags are shown through the injected preview, and
 * plugin images need pluginList and pluginQuestionDTOs to be loaded first.
 */
package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.enums.SAVEMODE;
import at.letto.data.dto.enums.SHOWMODE;
import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionSearchResultDto;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.edit.fremdservice.CreatePluginDto;
import at.letto.edit.fremdservice.FremdServices;
import at.letto.edit.fremdservice.PluginQuestionDTOs;
import at.letto.edit.restclient.EditService;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.calculate.Calculate;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.SaveQuestionInServiceDto;
import at.letto.question.dto.VarHashes;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import beans.login.LoginEdit;
import beans.preview.PreviewBean;
import beans.tools.DatasetService;
import beans.tools.QuestionService;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.model.SelectItem;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringEscapeUtils;
import org.mapstruct.factory.Mappers;
import org.modelmapper.ModelMapper;
import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.file.UploadedFile;

import plugins.service.LettoQuestionPlugin;

import service.export.ExportMapService;
import service.export.ImportExportBean;

/**
 * CDI creates one instance per HTTP session under the EL name "editQuestion", so q, sq and the
 * other fields keep their values between the requests of one user.
 */
@Named("editQuestion")
@SessionScoped
public class EditQuestionBean extends EditBase implements Serializable {

    /**
     * Matches an "[IMGn]" tag with the number n in group 1. setPreview uses the first such tag in
     * a text to choose which of its files to preview.
     */
    private static Pattern imgPattern = Pattern.compile("\\[IMG([0-9]+)\\]");
    /**
     * Matches an "[Qn]" subquestion tag, with the name without brackets in group 1.
     * deleteSubQuestions strips every such tag from the question text, and renumberSubQuestions
     * renames them.
     */
    private static Pattern findQustionTags = Pattern.compile("\\[(Q\\d+)\\]");
    /**
     * Matches a Q-number that stands alone in maxima code (group 1). The neighbours are only looked
     * at, not consumed, so names like "aQ1" or "Q1b" are not touched and "Q1+Q2" gives two matches.
     */
    private static Pattern findMaximaTags = Pattern.compile("(?<!\\w)(Q\\d+)(?!\\w)");
    /**
     * Finds "{var}" and "{var, unit}" placeholders in the question text, with the name in group
     * "var" and an optional unit after the comma in group "EH". The opening brace must be at the
     * start or follow a character that is not "_", "^", "}" or a letter, so "x_{1}" or "a^{2}" are
     * not taken as variables. deleteDatasets uses the names to keep the datasets they refer to.
     */
    private static Pattern extractVariables = Pattern.compile("((?<pre>^|([^_\\^\\}a-zA-Z])))\\{(?<var>[a-zA-Z][a-zA-Z0-9_-]*)*\\s*(?<x>,\\s*(?<EH>\\=?(([\\,\\\u00b0\\\u20ac\\$\\s\\w\\-\\\\\\^\\/]|(\\{[^\\{\\}]+\\}))+))\\s*)?\\}");
    /**
     * Static, so every session shares this one DatasetService; onMischen uses it to generate new
     * dataset values.
     */
    private static DatasetService dsService = new DatasetService();

    @Setter @Getter @Inject
    private LoginEdit login;
    @Setter @Getter @Inject
    private Config config;
    @Getter @Inject
    private PreviewBean preview;
    @Setter @Getter @Inject
    private TreeBean tree;
    @Setter @Getter @Inject
    private TestTreeBean testTreeBean;
    @Setter @Getter @Inject
    private ToolbarBean tb;
    @Setter @Getter @Inject
    private KompetenzQuestionZuordnung kompQ;
    @Setter @Getter @Inject
    private QuestionListBean questionList;
    @Setter @Getter @Inject
    private DatasetBean datasetBean;
    @Setter @Getter @Inject
    private ErrMsg errMsg;
    @Setter @Getter @Inject
    private ImportExportBean export;
    @Setter @Getter @Inject
    private ExternalSchool externalSchool;

    /**
     * Set in init from the microservice configuration; used to load questions, save them and load
     * the text history.
     */
    @Setter @Getter
    private EditService editService;
    @Setter @Getter
    private MicroServiceConfiguration mc;
    @Setter @Getter
    private PreviewBean previewFeedback = new PreviewBean();

    /**
     * Passed to kompQ together with the question or questions whose competences are shown.
     */
    @Setter @Getter
    private int idCategory;
    /**
     * Index of the dataset whose results are shown in the preview; changeDataset keeps it within 0
     * to 39, and loadVorschau resets it to 0.
     */
    @Setter @Getter
    private int dsNr = 0;
    /**
     * Test question id used by saveQuestion(); a value above 0 ties the save to the test selected
     * in testTreeBean.
     */
    @Setter @Getter
    private int idTestquestion = 0;

    /**
     * aktuelle Frage
     */
    @Setter @Getter
    private QuestionDTO q;

    /**
     * aktuelle Teilfrage
     */
    @Setter @Getter
    private SubQuestionDTO sq;

    /**
     * Many actions take the parent of this answer as the subquestion to work on, for example
     * insSubqAnswer, moveAnswer and deleteSubQuestion.
     */
    @Setter @Getter
    private AnswerDTO selectedAnswer;

    /**
     * Copy of the question that was shown before showQuestion loaded another one.
     */
    @Getter @Setter
    private QuestionDTO restoreTo;

    /**
     * Text pushed to the "exchange" component by showQuestion when the "exchange" setting is on.
     */
    @Getter @Setter
    private String questionExchange;

    @Setter @Getter
    private LettoConfigDto lettoConfigDto;

    /**
     * Holds input rows for multiple-choice and matching subquestions; addInputsMCtoSQ is called
     * before sq changes or is saved, so the pending rows land in the subquestion they were typed
     * for.
     */
    @Setter @Getter
    private Matching_MC_Input matchingMcInput = new Matching_MC_Input();

    /**
     * Set back to true at the start of every saveQuestion call.
     */
    @Setter @Getter
    private boolean changeAllowed = true;


    @Setter @Getter
    private String currentTheme = "luna-amber";

    /**
     * Used by clone to copy the properties of a question into a new QuestionDTO by matching
     * property names.
     */
    @Setter @Getter
    ModelMapper mapper = new ModelMapper();


    /**
     * The tab index is stored in activeIndex, which insertAnswer and deleteAnswer also use as the
     * position of an answer, so one tab stands for one answer of the first subquestion.
     */
    public void onTabChange(TabChangeEvent event) {
        this.activeIndex = ((TabView) event.getSource()).getIndex();
    }

    public enum Ansichten {Kompetenz,KompDataHor,KompDataVert}

    /**
     * EDIT and KOMPETENZEN both count as edit mode in isEditMode; toggleFeedbackMode switches
     * between BEISPIELSAMMLUNG and RESULT.
     */
    @Getter @Setter
    private SHOWMODE showMode = SHOWMODE.EDIT;

    @Getter @Setter
    int width = 1000;
    @Getter @Setter
    int height = 600;

    /**
     * Reads the "dialogSize" setting as "width;height". "1200;700" gives 1200 by 700, while "1200"
     * alone gives width 1200 and keeps height 600 because the missing second part throws and is
     * ignored.
     */
    public void setDialogSize() {
        width = 1000;
        height = 600;
        String size = confString("dialogSize");
        String[] d = size.split(";");
        try {
            width = Integer.parseInt(d[0]);
            height = Integer.parseInt(d[1]);
        } catch (Exception ex) {}

    }

    /**
     * A new QuestionDTO filled by ModelMapper from the properties of the given question.
     */
    private QuestionDTO clone(QuestionDTO question) {
        QuestionDTO clone = new QuestionDTO();
        mapper.map(question, clone);
        return clone;
    }



    /**
     * Set by prepareUpload to "kind#editorId#textIndex", for example "img#ckEditForm_qText#0", and
     * read and overwritten by uploadFile. isChanged also compares a plugin tag against it.
     */
    @Getter @Setter
    private String imgKennung = "";

    @Getter @Setter
    private boolean detailDarstellung = false;

    @Getter @Setter
    private MoodleTextDTO moodleText = null;

    /**
     * Plugin tag whose image the preview shows; set back to "" when an uploaded or drawn file is
     * previewed.
     */
    @Getter @Setter
    private String plugin = "";

    @Getter @Setter
    private String maximaResult = "";
    @Getter @Setter
    private int activeIndex = 0;

    @Getter @Setter
    private QuestionRestService questionService;

    @Getter @Setter
    private List<QuestionTextHistoryDTO> textHistory;

    @Getter @Setter
    private PluginManagerService pluginservice;
    /**
     * Plugins defined in q.getPlugins(), keyed by plugin name; reloaded by showQuestion,
     * showQuestionEdit and setPluginText, and read by loadPluginContext, showPlugin, setPreview
     * and deleteDatasets.
     */
    @Getter @Setter
    private LinkedHashMap<String, LettoPlugin> pluginList;
    @Getter @Setter
    private ImageService pluginImageService;

    /**
     * Matches a "[PIG ...]" tag that holds one double-quoted part, with the whole tag in group
     * PIG. A "]" is allowed only inside the quotes, so "[PIG plot \"a]b\"]" is found as one tag.
     */
    @Getter @Setter
    private Pattern pig = Pattern.compile("(?<PIG>\\[PIG[^\\]\"]+(\"[^\"]*\")[^\\]\"]*\\])");

    @Getter @Setter
    private Ansichten ansicht;

    @Getter @Setter
    private boolean detailMode = false;

    /**
     * Index of the file last shown through preview(); reloadPreview uses it to show the same file
     * again after a save.
     */
    @Getter @Setter
    private int prevIndex = 0;

    @Override
    @PostConstruct
    public void init() {
        mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        questionService = mc.getQuestionService();
        pluginservice = config.getMicroServiceConfiguration().getPluginManagerService();
        pluginImageService = mc.getPluginImageService();

        String maximaPath = confString("maximaPath");
        String moodleMac = confString("moodle.mac");
        lettoConfigDto = new LettoConfigDto(login.getLicense(), maximaPath, moodleMac);
        matchingMcInput.defineInputMC();
    }

    /**
     * Shows the question editable and loaded from the local server.
     */
    public void showQuestion(int idQuestion) {
        showQuestion(idQuestion, false);
    }

    public void showQuestion(int idQuestion, boolean writeProtection) {
        showQuestion(idQuestion, writeProtection, "", "");
    }

    /**
     * Before loading, the question shown so far is copied into restoreTo, unless restoreTo already
     * holds a question with the same id. An empty ip loads from the local edit service; otherwise
     * the services of the other school are used. An id of 0 or less, or a failed load, clears q
     * and sq and empties the editor.
     */
    public void showQuestion(int idQuestion, boolean writeProtection, String ip, String fremdSchool) {
        if (q == null) {
            restoreTo = null;
        } else {
            // When the same question is shown again, the existing copy stays, so restoreTo keeps
            // the state from before the first reload.
            if (restoreTo == null || restoreTo.getId() != q.getId()) {
                restoreTo = clone(q);
            }
        }
        // aktuelle Frage einlesen
        QuestionDTO quest = null;
        if (idQuestion > 0) {
            if (Cmd.isEmpty(ip)) {
                quest = DTO.get(editService.question.loadQuestion(idQuestion, login.getLoginToken()));
            } else {
                FremdServices fr = externalSchool.getFremdServices(ip, fremdSchool, login.loadUserSession());
                quest = DTO.get(fr.getEditService().question.loadQuestion(idQuestion, fr.getToken()));
                // Questions from another school are always shown read-only.
                writeProtection = true;
            }
        }
        if (quest == null) {
            q = null;
            sq = null;
            if (isEditMode()) {
                setCKEditorText("ckEditForm_qText", 0);
            }
            clearQuestion();
            return;
        }
        q = quest;
        // Sets the parent links that later code follows, such as getTextEditor, deleteSubQuestion
        // and insSubqAnswer.
        addBackrefences(q);
        if (writeProtection) {
            // Frage schreibgeschützt anzeigen
            if (q.getQuestionComment() == null) {
                q.setQuestionComment(new QuestionCommentDTO());
            }
            // The BLOCKED icon marks the question read-only: saveQuestion then returns without
            // saving and isQuestionEnabled returns false.
            q.getQuestionComment().setIcon(IconType.BLOCKED);
        }
        // The first subquestion becomes the current one after each load.
        sq = q.getFirstSubquestion();

        matchingMcInput.defineInputMC();
        if (confBoolean("exchange")) {
            Vector<String> xml = new Vector<String>();
            xml.add("</letto>\n");
            String txt = "";
            for(String s:xml) txt = txt + s;
            questionExchange = txt;
            PrimeFaces.current().ajax().update(new String[]{"exchange"});

        }
        // Removes the question from the history of the question list if it is there, compared with
        // equals.
        addQuestionToHistory(q);
        // Only has an effect in competence mode with exactly one selected question.
        setKompetenzen(q);
        // Frage im Editierbereich anzeigen
        if (isEditMode()) {
            updateQuestionFields("");
        }
        // tb.isEditMode is the toolbar mode and is separate from this bean's isEditMode, which
        // checks showMode.
        if (tb.isEditMode()) {
            showQuestionEdit(q);
            setCKEditorText("ckEditForm_qText", 0);
            pluginList = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(), q.getPlugins());
        } else {
            // Console-Code
            PrimeFaces.current().executeScript("showQuestionToken(true);");
            // Both values are escaped so that quotes in the address or language cannot end the
            // JavaScript string literals.
            PrimeFaces.current().executeScript("fullPath='" + StringEscapeUtils.escapeJavaScript(ip) + "';locale='" + StringEscapeUtils.escapeJavaScript(login.getToken().getSprache()) + "';");
            PrimeFaces.current().ajax().update(new String[]{"mainQuestion"});
        }
    }

    /**
     * Drops unsaved edits by loading the question again from the server; a question with an id of
     * 0 or less is left as it is.
     */
    public void reloadQuestion() {
        if (q == null) return;
        if (q.getId() > 0) showQuestion(q.getId());
    }

    public void addQuestionToHistory(QuestionDTO q) {
        if (questionList.getHistory().contains(q)) {
            questionList.getHistory().remove(q);
        }
    }

    /**
     * Needs prepareUpload to have set imgKennung first. The file is added at the end of the files
     * of the chosen text, so its number is the earlier file count: a text with two files gets
     * "[IMG2]". "img" inserts an image tag for image and pdf extensions, "link" inserts a "[LINKn
     * name]" tag for any file, and "imgMC;id" calls insIMG_Tag for the given element.
     */
    public void uploadFile(FileUploadEvent event) {
        UploadedFile file = event.getFile();
        try (InputStream input = file.getInputStream()) {
            // The whole upload is read into one byte array of the reported size.
            byte[] fileContent = new byte[(int) file.getSize()];
            input.readNBytes(fileContent, 0, fileContent.length);
            String x[] = imgKennung.split("#");
            imgKennung = x[0];
            String idEditor = x[1];
            int i = 0;
            // A missing or non-numeric text index falls back to text 0.
            try {i=Integer.parseInt(x[2]);} catch (Exception ex) {}
            // Text muss vorhanden sein
            MoodleTextDTO moodleText;
            try {
                moodleText = q.getMoodleTexte().get(i);
            } catch (Exception ex) {
                DTO.err("err.msg.q.noTextToEditor");
                return;
            }
            int ImgNr = moodleText.getFiles().size();
            String fileName = file.getFileName();
            String ext = "";
            // Takes the part after the last dot, in lower case; a name without a dot gives "".
            Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
            if (m.find()) {
                ext = m.toMatchResult().group(1).toLowerCase();
            }
            if (ext.equals("pdf")) {}
            MoodleFileDTO datei = new MoodleFileDTO(moodleText);
            datei.setFilename(fileName);
            ImageService imgService = config.getMicroServiceConfiguration().getImageService();
            String extension = imgService.getExtension(fileName);
            String md5 = imgService.saveByteArrayImage(fileContent, extension);
            // The image service may return the name with its extension; removing it keeps only the
            // hash, so "abc.png" becomes "abc".
            md5 = md5.replaceAll("\\." + extension,"");
            datei.setMd5(md5);
            moodleText.getFiles().add(datei);
            preview(moodleText, ImgNr);
            plugin = "";
            Vector<String> fileTypes = new Vector<String>(Arrays.asList("jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"));
            boolean img = fileTypes.contains(ext);
            // Each branch overwrites imgKennung with the inserted tag, so the later checks no
            // longer match and at most one script is sent.
            if (imgKennung != null && imgKennung.equals("img") && img) {
                // nur im Editor die Kennung einsetzen, Plugins nicht
                imgKennung = "[IMG" + ImgNr + "]";
                PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", StringEscapeUtils.escapeJavaScript(idEditor), StringEscapeUtils.escapeJavaScript(imgKennung), false));
            }
            if (imgKennung != null && imgKennung.equals("link")) {
                // nur im Editor die Kennung einsetzen, Plugins nicht
                imgKennung = "[LINK" + ImgNr + " " + fileName + "]";
                PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", StringEscapeUtils.escapeJavaScript(idEditor), StringEscapeUtils.escapeJavaScript(imgKennung), false));
            }
            if (imgKennung.startsWith("imgMC") && img) {
                try {
                    // After the split on "#", imgKennung is "imgMC;elementId", and the part after
                    // ";" is the element that gets the tag.
                    String id = imgKennung.split(";")[1];
                    String script = String.format("insIMG_Tag('%s','%s')", "[IMG" + ImgNr + "]", StringEscapeUtils.escapeJavaScript(id));
                    PrimeFaces.current().executeScript(script);
                } catch (Exception ex) {}
            }
        } catch (IOException e) {
            DTO.err("err.msg.q.uploadFile");
        }
    }

    /**
     * Loads the plugins, builds the plugin DTOs for dataset 0 when there are plugins, and sets the
     * preview for the question text. A MsgException is shown through errMsg with its details.
     * Resetting the changed state at the end makes a freshly shown question count as unsaved only
     * after a real edit.
     */
    public void showQuestionEdit(QuestionDTO q) {
        // Plugins werden gleich geladen
        pluginList = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(), q.getPlugins());
        try {
            if (pluginList != null && pluginList.size() > 0) {
                loadPluginQuestionDto(0);
            }
            setPreview(0);
        } catch (MsgException msg) {
            errMsg.err(msg.getMessage(), msg.getDetails().stream().toArray(String[]::new));
        }
        q.resetChanged();
    }

    public boolean isEditMode() {
        // KOMPETENZEN counts as edit mode too, so the editor stays usable while competences are
        // shown.
        return showMode == SHOWMODE.EDIT || showMode == SHOWMODE.KOMPETENZEN;
    }

    public boolean isKompetenzen() {
        return showMode == SHOWMODE.KOMPETENZEN;
    }

    public void toggleKompetenzen(){
        if (showMode == SHOWMODE.EDIT) {
            showMode = SHOWMODE.KOMPETENZEN;
        } else {
            showMode = SHOWMODE.EDIT;
        }
    }

    /**
     * The question in the editor takes part with its unsaved edits; every other selected question
     * is loaded again from the edit service.
     */
    public void setKompetenzen (List<QuestionListDTO> questions){
        if (!isKompetenzen()) return;
        // the question in the editor takes part as edited, the others as stored
        kompQ.set(questions.stream().map(ql -> ql.getId() == q.getId() ? q : DTO.get(editService.question.loadQuestion(ql.getId(), login.getLoginToken())))
                .toArray(QuestionDTO[]::new), idCategory);
        PrimeFaces.current().ajax().update("qDetail");
    }
    public void setKompetenzen(QuestionDTO q) {
        if (isEditMode() && isKompetenzen() && questionList.getSelectedQuestions().size()==1 ) {
            kompQ.set(q,idCategory);
        }
    }

    public void updateQuestionFields(String ids) {
        UpdateQuestion.updateQuestionFields(ids, true, true);
    }

    /**
     * Sends the text with resetJson set to true, so the browser's answer through initCKEditorValue
     * marks the question as unchanged.
     */
    public void setCKEditorText(String htmlId, int textId) {
        setCKEditorText(htmlId, textId, true);
    }

    /**
     * Sends the plugin context first, because the editor's context menus need it, then the text
     * with the given index, then the maxima code into the Ace editor. A missing text index reports
     * an error, empties the editor and returns before the maxima code is sent.
     */
    public void setCKEditorText(String htmlId, int textId, boolean resetJson) {
        String editorId = StringEscapeUtils.escapeJavaScript(htmlId);
        if (q != null) {
            // CKEditor benötigt die Plugin-Liste
            PrimeFaces.current().executeScript(loadPluginContext());
            try {
                MoodleTextDTO moodleText = q.getMoodleTexte().get(textId);
                // getTextEditor has already escaped the text for a single-quoted JavaScript
                // string; resetJson goes over as the string 'true' or 'false'.
                String script = "setEditorValue(" + "'" + editorId + "', '" + getTextEditor(moodleText) + "', '" + resetJson + "')";
                PrimeFaces.current().executeScript(script); // hier wird die Aktion ausgeführt
            } catch (Exception ex) {
                DTO.err("err.msg.q.noTextToEditor");
                PrimeFaces.current().executeScript("setEditorValue('" + editorId + "', '')");
                return;
            }
        } else {
            PrimeFaces.current().executeScript("setEditorValue('" + editorId + "', '')");
        }
        // Maxima Code einspielen - ist in JavaScript Funktion aceEditorMaxima definiert
        String maxima = (q!=null) ? ((q.getMaxima()!=null) ? q.getMaxima():""):"";
        PrimeFaces.current().executeScript("setAceEditorValue('editorMaxima', '" + StringEscapeUtils.escapeJavaScript(maxima) + "');");
    }

    /*
     * Text mit Antworten erzeugen wenn MultiplechoiceEingebetet
     */
    public String getTextEditor(MoodleTextDTO moodleText){
        QuestionDTO parent = moodleText.getParent();
        if (parent==null) return StringEscapeUtils.escapeJavaScript( moodleText.getText());
        String txt = (parent.getQuestionType()==QuestionType.MoodleCloze && parent.getMoodleTexte().indexOf(moodleText)==0) ?
                Lueckentext.getTextWithAnswers(parent) :  moodleText.getText();
        return StringEscapeUtils.escapeJavaScript(txt);
    }

    public String loadPluginContext() {
        // Plugins are joined with "<--->", the fields of one plugin with "<=>", and a label with
        // its value by "<->". A plugin "P1" of type T starts as "Plugin: P1(T)<=>Angabe P1<->"
        // followed by its statement. An error in the image templates skips the remaining templates
        // of that plugin only.
        StringBuilder piDef = new StringBuilder();
        for (String key : getPluginList().keySet()) {
            if (piDef.length() > 0) piDef.append("<--->");
            piDef.append("Plugin: " + key + "(" + getPluginList().get(key).getTyp() + ")" + "<=>");
            piDef.append("Angabe " + key + "<->" + getPluginList().get(key).getAngabe(""));
            try {
                for (String[] t : getPluginList().get(key).getImageTemplates()) {
                    piDef.append("<=>" + t[0] + " " + key + "<->" + t[1]);
                }
            } catch (Exception ex) {}
        }
        // All backslashes are removed so that the text can be placed inside one single-quoted
        // JavaScript argument.
        return "initPluginContextMenues('" + piDef.toString().replaceAll("\\\\","") + "');";
    }

    /**
     * Returns a message only for a multiple-choice question in which no first answer has a
     * fraction above 0; every other case gives null.
     */
    public String checkQuestion(QuestionDTO q) {
        String ret = "";
        if (q.getQuestionType().equals(QuestionType.MoodleMultichoice)) {
            // mindestens eine Frage muss richtig sein
            long anz = q.getFirstAnswers().stream().filter(a -> a.getFraction() > 0).count();
            if (anz == 0) return "Mindestens eine Antwort muss bei einer Multiple-Choice-Frage ausgewählt sein!";
        }
        if (ret.length() == 0)  return null;
        return ret;
    }

    /**
     * Saves with the test question id stored in idTestquestion.
     */
    public boolean saveQuestion() {
        return saveQuestion(idTestquestion);
    }

    public boolean saveQuestion(int idTestfrage) {
        return saveQuestion(idTestfrage,false,false);
    }

    /**
     * Returns false only when the edit service asks for confirmation, and callers such as
     * changeName and loadVorschau then stop. An unchanged question is not stored; it is only sent
     * for a maxima run when showMaximaErg is set. A changed question is checked, calculated by the
     * question service, stored by the edit service, and then takes over the stored version with
     * new parent links and the same subquestion selected by name.
     */
    public boolean saveQuestion(int idTestfrage, boolean recalc, boolean showMaximaErg) {
        maximaResult = "";
        changeAllowed = true;
        if (q == null) return true;
        if (q.getQuestionComment() != null && q.getQuestionComment().getIcon() == IconType.BLOCKED) return true;
        // Pending input rows must reach the current subquestion before the changed check and the
        // save read it.
        matchingMcInput.addInputsMCtoSQ(sq);
        if (!q.changed()) {
            if (showMaximaErg ) {
                SaveQuestionInServiceDto saveDto = new SaveQuestionInServiceDto(q, recalc, showMaximaErg);
                CalcMaximaDto maxRet = DTO.get(questionService.saveQuestionDto(saveDto, login.getLoginToken()));
                maximaResult = maxRet.getMsg();
                if (maximaResult.length() > 0) {
                    PrimeFaces.current().executeScript("PF('statusDialog').hide(); PF('maximaErgDial').show();");
                }
            }
            return true;
        }

        // alle Multiple-Choice Fragen feststellen ob die richtigen Anzahl an richtigen/falschen Antworten gesetzt ist
        q.getSubQuestions().forEach(sq -> {
            if (sq.getMode() == SQMODE.MULTICHOICE) {
                matchingMcInput.autoFraction(sq);
            }
        });

        String msg = checkQuestion(q);
        if (msg != null && !msg.isEmpty()) DTO.warn(msg);
        SAVEMODE savemode;
        try {
            // The setting is an index into SAVEMODE; a missing value or one out of range falls
            // back to SPLIT.
            savemode = SAVEMODE.values()[confInteger("questChangeTestSolved")];
        } catch (Exception e) {savemode = SAVEMODE.SPLIT;}
        SaveQuestionInServiceDto saveDto = new SaveQuestionInServiceDto(q, recalc, showMaximaErg);
        CalcMaximaDto maxRet = DTO.get(questionService.saveQuestionDto(saveDto, login.getLoginToken()));
        try {
            maximaResult = maxRet.getMsg();
            // q becomes the question returned by the question service; if that call yields
            // nothing, an error is shown and the edited q stays.
            q = maxRet.getQ();
        } catch (Exception e) {
            DTO.err("err.msg.questionservice.nosave");
        }
        String text = q.getQuestionText().getText();
        if (q.getQuestionType().equals(QuestionType.MoodleClozeCalc)) {
            // Lists the tags of non-BOOLSCH subquestions that the text lacks; with Q0 and Q1 and
            // only "[Q0]" in the text the result is "[Q1]".
            String missing =
                    q.getSubQuestions().stream()
                            .filter(sq -> sq.getMode()!= SQMODE.BOOLSCH)
                            .map(sq -> "[" + sq.getName() + "]")
                            .filter(name -> !text.contains(name))
                            .collect(Collectors.joining(","));
            if (!missing.isEmpty()) {
                maximaResult += "<br>Folgende Teilfragen kommen nicht im Fragetext vor: <b>" + missing + "</b>";
            }
        }
        String[] upd = {"maximaErgDial", "qDetail"};
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        if (maximaResult.length() > 0) {
            PrimeFaces.current().executeScript("PF('statusDialog').hide(); PF('maximaErgDial').show();");
        }
        int idTest = 0;
        try {
            // The test id comes from the selected test only when a test question id above 0 is
            // given; any failure leaves 0.
            idTest = (idTestfrage > 0) ? getTestTreeBean().getSelTest().getIdTest() : 0;
        } catch (Exception ex) {}
        SaveQuestionDto save = new SaveQuestionDto(q, idTest, idTestfrage);
        // Ids der gespeicherten Frage einsetzen - wenn die Frage noch nicht in der Testfrage vorhanden war
        if (idTestfrage > 0) {
            // Every selected test question with this id is pointed at the saved question, with its
            // id, name and category.
            getTestTreeBean().getSelectedFragen().stream().filter(tf -> tf.getId() == idTestfrage).forEach(tf -> {
                tf.setIdQuestion(save.getQuestionDto().getId());
                tf.setName(save.getQuestionDto().getName());
                tf.setIdCategory(save.getQuestionDto().getIdCategory());
            });
        }
        DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save, login.getLoginToken());
        // "dialogSave" means the edit service wants a confirmation; the dialog opens, the result
        // is not taken over and false tells callers to stop.
        if (ret.getMsg().getMeldung().equals("dialogSave")) {
            PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');");
            return false;
        }
        QuestionDTO qSave = DTO.get(ret);
        // Without a stored question, q stays the version the question service returned.
        if (qSave == null) return true;
        q = qSave;
        addBackrefences(q);
        reloadPreview(q.getQuestionText());

        q.resetChanged();
        if (sq == null) return true;
        // q now refers to the returned object, so the current subquestion is found again by name
        // in its list; without a match the old sq object stays.
        Optional<SubQuestionDTO> optSq = q.getSubQuestions().stream().filter(s -> s.getName() != null && s.getName().equals(sq.getName())).findFirst();
        if (optSq.isPresent()) sq = optSq.get();
        updateQuestionFields("");
        return true;
    }


    // Backreferenzen in der Datenstruktur setzen
    private void addBackrefences(QuestionDTO q) {
        q.getSubQuestions().forEach(sq -> {
            sq.setParent(q);
            sq.getKompetenzen().forEach(k -> k.setParent(sq));
            sq.getAnswers().forEach(a -> a.setParent(sq));
        });
        q.getMoodleTexte().forEach(t -> {
            t.setParent(q);
            t.getFiles().forEach(f -> f.setParent(t));
        });
        q.getDatasetDefinitions().forEach(ds -> ds.setParent(q));
    }

    public void toggleFeedbackMode() {
        // BEISPIELSAMMLUNG switches to RESULT; any other mode, EDIT included, switches to
        // BEISPIELSAMMLUNG.
        if (showMode==SHOWMODE.BEISPIELSAMMLUNG) showMode = SHOWMODE.RESULT;
        else showMode = SHOWMODE.BEISPIELSAMMLUNG;
    }


    public void clearQuestion() {
    }

    public void resetQuestion() {

        // Reloads the question from the server by its id, which discards every unsaved edit; q
        // must not be null here.
        showQuestion(q.getId());

    }

    public String getQuestionTypeString() {
        if (q==null) return "";
        if (q.getQuestionType()==null) return "";
        return q.getQuestionType().toString();
    }

    public void resetSelection() {
        PrimeFaces.current().executeScript("copyPasteInWindow=false;");
    }
    public void showLoadedPlugin(int dsNr) {
    }


    /**
     * Without a current subquestion the first one is taken, and a question without subquestions
     * leaves the mode as it is. Pending input rows and multiple-choice fractions are applied
     * before the view changes.
     */
    public void toggleDetailMode() {
        if (sq == null) {
            sq = q.getFirstSubquestion();
            if (sq == null) return;
        }
        matchingMcInput.addInputsMCtoSQ(sq);
        if (sq.getMode() == SQMODE.MULTICHOICE) matchingMcInput.autoFraction(sq);
        detailMode = !detailMode;
        QuestionService.getNewAnswers(q);
    }

    /**
     * Saves first; while the edit service asks for confirmation, the bean passes itself and
     * "changeName" to callFunction and stops. Afterwards the new name is written into the first
     * history entry, and into the one selected test question in a test node, or the question list
     * is reloaded.
     */
    public void changeName() {
        resetSelection();

        if (!saveQuestion()) {
            callFunction(this, "changeName");
            return;
        }
        // wenn Fragename in der History bekannt ist
        try {
            questionList.getHistory().get(0).getQ().setName(q.getName());
        } catch (Exception ex) {}
        if (tb.isTestNode() && (getTestTreeBean().getSelectedFragen() != null)) {
            if (getTestTreeBean().getSelectedFragen().size() == 1) {
                getTestTreeBean().getSelectedFragen().get(0).setName(q.getName());
            }
        } else {
            questionList.reloadList();
        }
    }

    public String getQuestionHelp() {
        if (q==null) return "";
        if (q.getQuestionType()==null) return "";
        // The resource key is the question type followed by "Help", for example "MoodleClozeHelp".
        return config.res(q.getQuestionType()+"Help",login.getLanguage());
    }

    public String getQuestionVideo() {
        if (q==null) return "";
        if (q.getQuestionType()==null) return "";
        return config.res(q.getQuestionType()+"Video",login.getLanguage());
    }


    /**
     * Javascript bzw. KeyEvent im Client, und dann wird loadCKEditor aufgerufen
     */
    public void loadCKEditor() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        setCKEditorText(id, i);
    }

    /**
     * Javascript in PopUp wenn Fenster verlassen wird
     */
    public void blurCKEditor() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        MoodleTextDTO moodleText;
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception ex) {
            DTO.err("err.msg.q.noTextToEditor");
                return;
        }
        String txt = params.get("val");
        // Lückentext: Teilfragen aus dem Text übernehmen
        if (i==0 && q.getQuestionType().equals(QuestionType.MoodleCloze)) {
            txt = Lueckentext.setSubQuestionsFromText(q,txt);
        }
        moodleText.setText(txt);
        datasetBean.setSelectedDataset(null);
    }

    /**
     * The "val" parameter is a data URL; everything up to the first comma is dropped, so
     * "data:image/png;base64,AAAA" leaves "AAAA". The image is always stored as "Clipboard.png"
     * and gets the next "[IMGn]" number of its text. Mode "ckedit" inserts the tag with
     * insertWord, any other mode with insIMG_Tag.
     */
    public void uploadClip() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        String img = params.get("val");
        // data:image/png;base64
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        MoodleTextDTO moodleText;
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception ex) {
            DTO.err("err.msg.q.noTextToEditor");
            return;
        }
        int pos = img.indexOf(",");
        img = img.substring(pos + 1);
        // An empty payload adds no file.
        if (Cmd.isEmpty(img)) return;
        int imgNr = moodleText.getFiles().size();
        String fileName = "Clipboard.png";
        String extension = "png";
        MoodleFileDTO file = new MoodleFileDTO(moodleText);
        file.setFilename(fileName);

        String md5 = config.getMicroServiceConfiguration().getImageService().saveBase64Image(img, extension );
        md5 = md5.replaceAll("\\." + extension,"");
        file.setMd5(md5);
        moodleText.getFiles().add(file);
        int ind = moodleText.getFiles().indexOf(file);
        preview(moodleText, ind);

        String imgName = "[IMG" + imgNr + "]";
        DTO.info("info.msg.q.addImage");

        String mode = params.get("mode");
        if (mode!=null && mode.equals("ckedit")) {
            PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", StringEscapeUtils.escapeJavaScript(id), imgName, false));
        } else {
            PrimeFaces.current().executeScript(String.format("insIMG_Tag('%s','%s');", imgName, StringEscapeUtils.escapeJavaScript(id)));
        }
    }

    /**
     * Selects the file at pos of the text in the preview and remembers pos for reloadPreview.
     */
    private void preview(MoodleTextDTO t, int pos) {
        preview.selImage(t,pos);
        prevIndex = pos;
    }
    private void reloadPreview(MoodleTextDTO t) {
        // Only reselects the file when the text still has a file at that index.
        if (t.getFiles().size()>prevIndex) {
            preview(t,prevIndex);
        }
    }

    /**
     * Shows image "nr" of the text with the given index; a missing text falls back to the question
     * text, and a number that cannot be parsed or shown gives an error.
     */
    public void reload() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String typ = params.get("typ");
        String nr = params.get("nr");
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        MoodleTextDTO moodleText = q.getQuestionText();
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception ex) {}
        try {
            int nr1 = Integer.parseInt(nr);
            preview(moodleText, nr1);
            DTO.info("info.msg.q.imgLoading", typ.toUpperCase() + nr);
        } catch (Exception ex) {
            DTO.err("err.msg.q.imgNotExists", nr);
        }
    }

    /**
     * Removes the file with the given number from the text with the given index. Later files move
     * down one place, so the numbers of the tags above it now count one file lower. The preview is
     * cleared because it still holds the removed file.
     */
    public void delImgFromServer() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String nr = params.get("imgNr");
        DTO.info("info.msg.q.delImg", nr);
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        MoodleTextDTO moodleText;
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception ex) {
            DTO.err("err.msg.q.noTextToEditor");
            return;
        }
        try {
            int imgNr = Integer.parseInt(nr);
            // A number above the file count returns without change.
            if (moodleText.getFiles().size()<imgNr) return;
            moodleText.getFiles().remove(imgNr);
            // Preview hat noch eine Referenz auf das File
            preview.clearPreview();
            plugin="";
        } catch (Exception ex) {}

    }

    /**
     * Freehanddialog ausführen
     */
    public void insertImageFreehand() {
        // ImgNr-File hinzufügen
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception ex) {
            DTO.err("err.msg.q.noTextToEditor");
            return;
        }
        int imgNr = moodleText.getFiles().size();
        String content = "<svg xmlns='http://www.w3.org/2000/svg'></svg>";
        String img = Base64.getEncoder().encodeToString(content.getBytes());
        MoodleFileDTO file = new MoodleFileDTO(moodleText);
        moodleText.getFiles().add(file);
        // Extension muss svg sein
        file.setFilename("Freihand_"+(imgNr+1)+".svg");
        String extension = "svg";
        String md5 = config.getMicroServiceConfiguration().getImageService().saveBase64Image(img, extension);
        md5 = md5.replaceAll("\\." + extension,"");
        file.setMd5(md5);

        preview(moodleText, imgNr);
        plugin = "";
        openFreehandDialog();
        // [IMG0] einfügen
        String imgKennung = "[IMG" + imgNr + "]";
        PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", StringEscapeUtils.escapeJavaScript(id), imgKennung, false));
    }

    /**
     * Opens the drawing dialog for the file selected in the preview; without such a file only an
     * error is shown.
     */
    public void openFreehandDialog() {
        if (preview.getFile()==null) {
            DTO.err("err.msg.q.noImgDefined");
            return;
        }
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("modal", true);
        options.put("width", 800);
        options.put("height", 500);
        options.put("contentWidth", "100%");
        options.put("contentHeight", "100%");
        options.put("headerElement", "customheader");

        PrimeFaces.current().dialog().openDynamic("/makeLetto/dialoge/freihandDialog", options, null);
    }

    /**
     * The drawn file returned by the dialog replaces the file at the preview's selected index in
     * the preview's text; a negative index changes nothing.
     */
    public void getFreehandImage(SelectEvent event) {
        try {
            MoodleFileDTO f = (MoodleFileDTO) event.getObject();
            if (f == null) return;
            int selImage = preview.getSelImage();
            if (selImage>=0) preview.getText().getFiles().set(selImage,f);
            String[] upd = {"preView","msg"};
            PrimeFaces.current().ajax().update(Arrays.asList(upd));
        } catch (Exception ex) {
            DTO.err("err.msg.q.saveImg");
        }

    }


    /**
     * Shows the image of the plugin tag sent as "pi". The tag's "name" group chooses the plugin
     * from pluginList, and its "par" group goes with the math plugin DTO to the plugin service, so
     * loadPluginQuestionDto must have run. Any failure leaves the preview as it is.
     */
    public void showPlugin() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // Non-Breaking-Space wieder zurueckwandeln, das firefox dies automatisch bei jedem Leerzeichen
        String pigTag = params.get("pi").replaceAll("\u00a0", " ");
        int i=0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception ex) {}
        MoodleTextDTO moodleText = q.getQuestionText();
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception ex) {}
        if (pigTag != null) {
            Matcher m = PluginInfo.pluginPattern.matcher(pigTag);
            if (m.find()) {
                try {
                    LettoPlugin p = pluginList.get(m.group("name"));
                    ImageBase64Dto imgBase64 = pluginservice.getImage(pluginImageService,p.getTyp(), p.getName(), p.getConfig(), m.group("par"), pluginQuestionDTOs.getPluginDto_math());
                    preview.selImage( imgBase64);
                    plugin = pigTag;
                } catch (Exception ex) {}
            }
        }
    }



    /**
     * Inserts a new subquestion, recalculates the points and puts the returned text into the
     * editor named by "id".
     */
    public void insSubQuestion() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        String qName = insertSubQuestion(-1);
        QuestionService.calcPunkte(q);
        PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);", StringEscapeUtils.escapeJavaScript(id), StringEscapeUtils.escapeJavaScript(qName), false));
    }

    public void delSubQuestion() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String subQuest = params.get("qName");
        DTO.info("info.msg.q.delSq", subQuest);
        // Brackets are removed, so "[Q2]" becomes "Q2"; only MoodleClozeCalc questions have the
        // subquestion removed.
        subQuest = subQuest.replaceAll("\\[", "").replaceAll("\\]", "");
        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
            QuestionService.delSubQuestion(q, subQuest);
        }
        QuestionService.getNewAnswers(q);
    }

    /**
     * Teilfrage selektieren
     */
    public void showSubQuestion() {
        // The first answer of the named subquestion becomes the selected answer; in detail mode
        // the subquestion is also selected by its position and the detail panel updated.
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String subQuest = params.get("qName");
        subQuest = subQuest.replaceAll("\\[", "").replaceAll("\\]", "");
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            if (sq.getName().equals(subQuest)) {
                setSelectedAnswer(QuestionService.getFirstAnswer(sq));
                break;
            }
        }
        if (detailMode) {
            int i=0;
            for (SubQuestionDTO sq : q.getSubQuestions()) {
                if (sq.getName().equals(subQuest)) {
                    setIndexSelSubquestion(i);
                    PrimeFaces.current().ajax().update(new String[]{"qDetail"});
                    return;
                }
                i++;
            }
            return;
        }
    }

    /**
     * Antwort zur Teilfrage einfuegen
     */
    public void insSubqAnswer() {
        // The new answer goes to the subquestion of the selected answer, or to the first one.
        // Tolerance and fraction come from the settings, so an SQ_Prozent of 0.5 gives 50.
        AnswerDTO a = new AnswerDTO();
        SubQuestionDTO sq = (selectedAnswer==null) ? q.getFirstSubquestion():selectedAnswer.getParent() ;
        a.setParent(sq);
        a.setTolerance(confString("Toleranz"));
        a.setFraction(100 * confDouble("SQ_Prozent"));
        sq.getAnswers().add(a);
        QuestionService.getNewAnswers(q);
        // TEXT and REGEXP answers take the unit and fraction of the first answer of their
        // subquestion.
        if (sq.getMode()== SQMODE.TEXT || sq.getMode()==SQMODE.REGEXP) {
            // andere Antworten müssen die gleiche Einheit und Fraction haben
            AnswerDTO x = sq.getAnswers().get(0);
            a.setEinheit(x.getEinheit());
            a.setFraction(x.getFraction());
        }
    }

    public void delSubqAnswer() {
        if (selectedAnswer == null) {
            DTO.warn("warn.msg.q.noSubQuestionSelected");
            return;
        }
        // At least one answer must remain, so a subquestion with a single answer keeps it.
        if (selectedAnswer.getParent().getAnswers().size() < 2) {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Antwort kann nicht gelöscht werden", "Es muss mehr als eine Antwort geben!");
            FacesContext.getCurrentInstance().addMessage(null, msg);
            return;
        }
        selectedAnswer.getParent().getAnswers().remove(selectedAnswer);
        QuestionService.getNewAnswers(q);
    }

    public void addFeedbackToAnswer() {
        if (selectedAnswer == null) {
            DTO.err("err.msg.noAnswer");
            return;
        }
        PrimeFaces.current().executeScript("openDialog('feedbackAnswer');");
    }

    /**
     * Inserts a subquestion and recalculates the points.
     */
    public void insertSubQuestion() {
        insertSubQuestion(-1);
        QuestionService.calcPunkte(q);
    }
    /**
     * Only MoodleClozeCalc questions get a CALCULATED subquestion, with competence, level and
     * competence text of the selected category node (competence id 0 when none), the configured
     * tolerance and 100. Returns what QuestionService.insSubQuestion returns, or "" for other
     * types.
     */
    public String insertSubQuestion(int nr) {
        matchingMcInput.addInputsMCtoSQ(sq);
        String ins = "";
        CategoryTreeDto cat = tree.getSelNode().get();
        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
            ins = QuestionService.insSubQuestion(q, -1, SQMODE.CALCULATED, (cat.getIdKompetenz() != null) ? cat.getIdKompetenz().intValue() : 0, cat.getLevel(), cat.getKompetenz(), confString("Toleranz"), 100);
            QuestionService.getNewAnswers(q);
        } else {
            DTO.err("err.msg.q.sqOnlyInMC");
        }
        return ins;
    }

    /**
     * Set the model value, because of "toString" problems with ckEditor onChange
     */
    public void initCKEditorValue() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        int i=0;
        try { i = Integer.parseInt(params.get("index"));} catch(Exception e) {}
        MoodleTextDTO moodleText = null;
        try {
            moodleText = q.getMoodleTexte().get(i);
            moodleText.setQuestionText(params.get("val"));
            try {
                if ("true".equals(params.get("resJson"))) moodleText.getParent().resetChanged();
            } catch (Exception ex) {
                moodleText.getParent().resetChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the unit penalty between 0 and 1; 1.5 becomes 1 and -0.2 becomes 0, each with an error
     * message.
     */
    public void checkEhKorr() {
        if (q==null) return;
        if (q.getUnitPenalty()<0) {
            q.setUnitPenalty(0.);
            DTO.err("err.msg.q.eh");
        };
        if (q.getUnitPenalty()>1) {
            q.setUnitPenalty(1.);
            DTO.err("err.msg.q.eh");
        };
    }


    public String getSubPanel() {
        if (q==null) return "default";
        switch (q.getQuestionType()) {
            case MoodleNumerical:       return "loesung";
            case MoodleCalculated:      return "loesung";
            case MoodleCalculated_Multi:       return "loesung";
            case MoodleCalculated_Simple:       return "loesung";
            // MoodleClozeCalc shows a different panel depending on detailMode.
            case MoodleClozeCalc:       return  (detailMode) ? "subquestions":"subquestionsOld";
            case MoodleCloze:           return "lueckentext";
            case MoodleMatching:        return "matching";
            case MoodleMultichoice:     return "multichoice";
            case MoodleEssay:           return "feedback";
            case MoodleDescription:     return "feedback";
        }
        return "default";
    }


    /**
     * Without a current subquestion, the list for MULTICHOICE is returned.
     */
    public List<AntwortenMischen> getAntwortenMischen() {
        try {
            return AntwortenMischen.getAntwortenMischen(sq.getMode());
        } catch (Exception ex) {
            return AntwortenMischen.getAntwortenMischen(SQMODE.MULTICHOICE);
        }
    }

    public List<Schwierigkeit> getSchwierigkeiten() {
        try {
            return Schwierigkeit.getSchwierigkeiten(sq.getMode());
        } catch (Exception ex) {
            return Schwierigkeit.getSchwierigkeiten(SQMODE.MULTICHOICE);
        }
    }

    public String loadSchwierigkeitsText(Schwierigkeit s) {
        // The bundle key is "question.schwierigkeit." followed by the text of the level.
        return config.textFromBundle("question.schwierigkeit." + s.getText(), login.getLanguage(), "edit");
    }

    public String loadAntwortenMischenText(AntwortenMischen s) {
        return config.textFromBundle("question.antwortmischen." + s.toString(), login.getLanguage(), "edit");
    }

    /**
     * Turns the general feedback from the editor's HTML into plain text; setFeedbackText does the
     * reverse before storing it.
     */
    public String getFeedbackText() {
        if (q==null) return "";
        HTMLmain n = new HTMLmain(q.getGeneralFeedback().getText(),HTMLParser.HTMLPARSEMODE.GUI);
        return n.toString(HTMLMODE.TEXT,null,null,0);
    }

    public void setFeedbackText(String feedbackText) {
        if (q==null) return;
        HTMLmain n = new HTMLmain(feedbackText,HTMLParser.HTMLPARSEMODE.TEXT);
        feedbackText = n.toString(HTMLMODE.GUI,null,null,0);
        q.getGeneralFeedback().setText(feedbackText);
    }

    public void focusEdit() {
        resetSelection();
    }
    public void focus() {
        resetSelection();
    }

    /**
     * Always works on the first subquestion: the new answer takes the unit and fraction of its
     * first answer, and activeIndex moves to the new answer's tab.
     */
    public void insertAnswer() {
        SubQuestionDTO sq = q.getSubQuestions().get(0);
        AnswerDTO newAnswer = new AnswerDTO(sq);
        sq.getAnswers().add(newAnswer);
        AnswerDTO first = QuestionService.getFirstAnswer(sq);
        newAnswer.setEinheit(first.getEinheit());
        newAnswer.setFraction(first.getFraction());
        activeIndex = sq.getAnswers().size()-1;

    }

    public void deleteAnswer() {
        SubQuestionDTO sq = q.getSubQuestions().get(0);
        // Removes the answer at activeIndex only when there is one at that index.
        if (sq.getAnswers().size()>activeIndex) sq.getAnswers().remove(activeIndex);
    }


    /*
     * Teilfrage verschieben
     */
    public void moveSubquestion(int i) {
        if (sq==null) {
            if (selectedAnswer==null) {
                DTO.err("err.msg.q.noSqSelected");
                return;
            }
            sq = selectedAnswer.getParent();
        }
        moveSubquestion(sq,i);
    }

    public void moveSubquestion(SubQuestionDTO sq, int i) {
        if (sq==null) {
            DTO.err("err.msg.q.noSqSelected");
            return;
        }
        // The position comes from indexOf; with a subquestion at index 1 and i = -1 it moves to
        // index 0, and a target outside the list gives an error without change.
        int pos = q.getSubQuestions().indexOf(sq);
        if (pos<0) {
            DTO.err("err.msg.q.sqNotFound");
            return;
        }
        sq = q.getSubQuestions().get(pos);
        int newPos = pos+i;
        if (newPos<0 || newPos>= q.getSubQuestions().size()) {
            DTO.err("err.msg.q.sqNotMoveable");
            return;
        }
        q.getSubQuestions().remove(sq);
        q.getSubQuestions().add(newPos,sq);
        QuestionService.getNewAnswers(q);
        PrimeFaces.current().ajax().update(new String[]{"subquestForm:subQuest"});
    }

    /**
     * Moves the selected answer by i places within its subquestion, with the same bounds check as
     * moveSubquestion.
     */
    public void moveAnswer(int i) {
        if (q==null) return;
        if (selectedAnswer==null) return;
        int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());
        if (pos<0) {
            DTO.err("err.msg.q.sqNotFound");
            return;
        }
        SubQuestionDTO sq = q.getSubQuestions().get(pos);
        pos = sq.getAnswers().indexOf(selectedAnswer);
        if (pos<0) {
            DTO.err("err.msg.q.answerNotFound");
            return;
        }
        int newPos = pos+i;
        if (newPos<0 || newPos >= sq.getAnswers().size()) {
            DTO.err("err.msg.q.answerNotMoveable");
            return;
        }
        sq.getAnswers().remove(selectedAnswer);
        sq.getAnswers().add(newPos,selectedAnswer);
        QuestionService.getNewAnswers(q);
        PrimeFaces.current().ajax().update(new String[]{"subquestForm:subQuest"});

    }


    /**
     * Deletes every subquestion and removes every "[Qn]" tag from the question text; the editor
     * gets the text with resetJson false.
     */
    public void deleteSubQuestions() {
        if (q == null) return;
        q.getSubQuestions().clear();
        String txt = q.getQuestionText().getText();
        Matcher m = findQustionTags.matcher(txt); // get a matcher object
        q.getQuestionText().setText(m.replaceAll(""));
        setCKEditorText("ckEditForm_qText", 0, false);
    }

    /**
     * Replaces each standalone Qn name in maxima code with its new name from nameChange. A name
     * that is not a key in the map stays unchanged. quoteReplacement keeps "$" and "\" in the
     * surrounding text literal.
     */
    private String renameMaximaSubQuestion(String maxima, HashMap<String, String> nameChange) {
        // Maxima-Code umbenennen
        Matcher m = findMaximaTags.matcher(maxima);
        StringBuffer sb = new StringBuffer(maxima.length());
        while (m.find()) {
            // Only the name is replaced, so "x:Q1+2" becomes "x:Q0+2".
            m.appendReplacement(sb, Matcher.quoteReplacement(nameChange.getOrDefault(m.group(1), m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Teilfragen neu durchnummerieren und die [Q...] Tags im Fragetext
     * sowie im Maxima-Code anpassen
     */
    public void renumberSubQuestions() {
        if (q==null) return;
        HashMap<String, String> nameChange = new HashMap<String, String>();
        int i = 0;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            String newName = "Q" + (i++);
            nameChange.put(sq.getName(), newName);
            sq.setName(newName);
        }
        String txt = q.getQuestionText().getText();
        Matcher m = findQustionTags.matcher(txt); // get a matcher object
        StringBuffer sb = new StringBuffer(txt.length());
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("[" + nameChange.getOrDefault(m.group(1), m.group(1)) + "]"));
        }
        m.appendTail(sb); // append the rest of the contents
        q.getQuestionText().setText(sb.toString());
        // Anzeigetext aktualisieren
        setCKEditorText("ckEditForm_qText", 0);
        // Maxima Code von Fragen aktualisieren
        q.setMaxima(renameMaximaSubQuestion(q.getMaxima(), nameChange));
        // Answers
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            for (AnswerDTO a : sq.getAnswers()) {
                a.setMaxima(renameMaximaSubQuestion(a.getMaxima(), nameChange));
            }
        }
    }

    public List<AnswerDTO> getNewAnswers() {
        return QuestionService.getNewAnswers(q);
    }

    /**
     * Only an ExportSubQuestionV1 is added. Its ids are set to 0 so it is stored as new. The save
     * at the end runs in every case.
     */
    public void importSubQuestion(FileUploadEvent event) {
        Map<String, String> print_params = new HashMap<>();
        print_params.put("target", "lto");
        print_params.put("synchron", "true");
        ImportExportDto data = export.sendImportDataAndGetData(event, print_params);
        if (data instanceof ExportSubQuestionV1) {
            ExportSubQuestionV1 sqImp = (ExportSubQuestionV1) data;
            ExportQuestionMapper_V1 qMapper_v1 = Mappers.getMapper( ExportQuestionMapper_V1.class );
            SubQuestionDTO sq = qMapper_v1.mapDto(sqImp, new CycleAvoidingMappingContext());
            sq.setId(0L);
            sq.getAnswers().forEach(a -> a.setId(0));
            sq.getKompetenzen().forEach(k -> k.setId(0));
            // Nummer der Frage berechnen
            int maxQNr=q.getSubQuestions().stream().map(sq_ -> {
                                                    try { return Integer.parseInt(sq_.getName().replaceAll("^Q","")); }
                                                    catch(Exception ex) {return 0;}})
                                   .max(Integer::compareTo).orElse(-1);
            sq.setName("Q"+(maxQNr+1));

            q.getSubQuestions().add(sq);
            sq.setParent(q);
        }
        PrimeFaces.current().ajax().update(new String[]{"qDetail"});
        saveQuestion();
    }

    /**
     * Exports the current subquestion, or the subquestion of the selected answer, with the target
     * "lto", and shows the progress dialog.
     */
    public void exportSubQuestion() {
        SubQuestionDTO sq = (this.sq==null) ? ((selectedAnswer==null) ? null : selectedAnswer.getParent()) : this.sq;
        if (sq==null) {
            DTO.warn("Sie müssen eine Teilfrage markiert haben, um sie exportieren zu können!","");
            return;
        }
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        Map<String, String> print_params = new HashMap<>();
        print_params.put("target", "lto");

        export.export(ExportMapService::map_subQuestionDto_v1, exportMapService, sq,"Export Teilfage "+sq.getName(), print_params);
        PrimeFaces.current().ajax().update(new String[]{"showWebSocket"});
        PrimeFaces.current().executeScript("PF('showWebSocket').show();");
    }

    public void deleteSubQuestion() {
        // Pending input rows are written to the subquestion shown so far before another one
        // becomes current.
        matchingMcInput.addInputsMCtoSQ(sq);
        if (selectedAnswer == null) {
            DTO.warn("warn.msg.q.selectSq");
            return;
        }
        // Removes the selected answer's subquestion and its [name] tag from the text. The
        // subquestion at the same position, or otherwise the last one, becomes the selected one
        // with its first answer. For example, deleting index 2 of 3 selects index 1.
        SubQuestionDTO sq = selectedAnswer.getParent();
        String name = sq.getName();
        List<SubQuestionDTO> sqs = sq.getParent().getSubQuestions();
        int i = sqs.indexOf(sq);
        sqs.remove(sq);
        sq.setParent(null);
        QuestionService.getNewAnswers(q);
        QuestionService.calcPunkte(q);
        this.sq=null;
        if (sqs.size()>0) this.sq = (sqs.size()>i) ? sqs.get(i) : sqs.get(sqs.size()-1);
        selectedAnswer = (this.sq==null) ? null : QuestionService.getFirstAnswer(this.sq);
        matchingMcInput.addInputsMCtoSQ(this.sq);

        // Every occurrence of the subquestion's tag is removed from the question text.
        String txt = q.getQuestionText().getText().replaceAll("\\[" + name + "\\]", "");
        q.getQuestionText().setText(txt);
        setCKEditorText("ckEditForm_qText", 0, false);
    }


    public List<AnswerDTO> getAnswers() {
        return QuestionService.getNewAnswers(q);
    }

    /**
     * Only MoodleClozeCalc questions get their points recalculated.
     */
    public void calcPunkte() {
        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) QuestionService.calcPunkte(q);
    }

    /**
     * Parses the answer's unit with ZielEinheit; a unit that does not parse is cleared and the
     * parser's message is shown.
     */
    public void checkEinheit(AnswerDTO answer) {
        try { ZielEinheit einheit = new ZielEinheit(answer.getEinheit()); }
        catch (Exception ex) { answer.setEinheit("");
            DTO.err("err.msg.q.ehRemoved", ex.getMessage());
        }
    }

    public List<SQMODE> getSqModes() {
        return Arrays.asList(SQMODE.values());
    }

    /**
     * Applies pending rows and automatic fractions for choice and matching modes. SINGLECHOICE
     * then keeps only the first positive answer right: fractions 50, 30, -100 become 100, -100,
     * -100. A SCHIEBER answer without text gets "min:0;max:100". PLUGIN with no plugins shows an
     * alert, with one plugin selects it, and with several opens the selection dialog.
     */
    public void onChangeSubQuestionmode(SubQuestionDTO sq) {
        this.sq = sq;
        matchingMcInput.addInputsMCtoSQ(sq);
        // bei Single-Choice bleibt nur eine richtige Antwort, alle anderen werden falsch
        if (sq.getMode()==SQMODE.MULTICHOICE || sq.getMode() == SQMODE.ZUORDNUNG || sq.getMode() == SQMODE.SINGLECHOICE) {
            // mindestens eine Frage muss richtig sein
            matchingMcInput.autoFraction(sq);
        }
        if (sq.getMode() == SQMODE.SINGLECHOICE) {
            boolean found = false;
            for(int i=0;i< sq.getAnswers().size(); i++) {
                AnswerDTO a = sq.getAnswers().get(i);
                if (a.getFraction()>0) {
                    if (!found) a.setFraction(100); else a.setFraction(-100);
                    found = true;
                } else a.setFraction(-100);
            };
        }
        AnswerDTO a = QuestionService.getFirstAnswer(sq);
        if (sq.getMode()==SQMODE.SCHIEBER && (a.getText()==null || a.getText().isEmpty())) {
            a.setText("min:0;max:100");
        }
        if (sq.getMode() == SQMODE.PLUGIN) {
            setSq(sq);
            sq.getParent();
            HashMap<String, LettoPlugin> piHash = pluginList;
            if (piHash.size() == 0) {
                PrimeFaces.current().executeScript("alert('Achtung: Kein Plugin definiert');");
                return;
            }
            if (piHash.size() == 1) {
                // es gibt nur ein Plugin also wird dies gleich ausgewählt
                String key = pluginList.keySet().toArray(new String[1])[0];
                LettoPlugin qp = piHash.get(key);
                this.sq = sq;
                selectPlugin(qp);
                return;
            }
            PrimeFaces.current().ajax().update(new String[]{"pluginSelectDial"});
            PrimeFaces.current().executeScript("openDialog('pluginSelectDial');");
        }
    }

    /**
     * The plugin info becomes the plugin name followed by ":", so plugin "G" gives "G:".
     */
    public void selectPlugin(LettoPlugin qp) {
        sq.setPluginInfo(qp.getName()+":" );
        PrimeFaces.current().ajax().update(new String[]{"subquestForm"});
    }

    public String explanation(SQMODE mode) {
        if (mode==null) return "";
        // The bundle key is "SQMODE." followed by the mode name in upper case.
        return config.textFromBundle("SQMODE."+mode.toString().toUpperCase(),login.getLanguage(),"letto");
    }

    public int getIndexSelSubquestion() {
        // Without a current subquestion or its parent the index is 0.
        if (sq==null || sq.getParent()==null) return 0;
        return sq.getParent().getSubQuestions().indexOf(sq);
    }
    public void setIndexSelSubquestion(int i) {
        try {
            setSelectedSubQuestion(q.getSubQuestions().get(i));
        } catch(Exception e) {}
    }

    /**
     * Only a different subquestion changes the selection: pending rows go into the old one, and
     * the new one gets its first answer selected.
     */
    public void setSelectedSubQuestion(SubQuestionDTO sq) {
        try {
            if (this.sq == null || !this.sq.equals(sq)) {
                matchingMcInput.addInputsMCtoSQ(this.sq);
                this.sq = sq;
                selectedAnswer = QuestionService.getFirstAnswer(sq);
            }
        } catch(Exception e) {}
    }

    /**
     * No question or a blocked question is not editable; outside the category view every question
     * is, and in the category view only when the selected node allows changes.
     */
    public boolean isQuestionEnabled() {
        if (q==null) return false;
        if (q.getQuestionComment()!=null && q.getQuestionComment().getIcon()==IconType.BLOCKED) return false;
        if (!tree.isCat()) return true;
        if (tree.getSelNode()==null) return false;
        if (tree.getSelNode().get().isChange()) return true;
        return false;
    }

    public void onErgebnis(QuestionSearchResultDto q) {
        q.getPath();
        showQuestion(q.getId());
    }

    /**
     * idTestfrage -1 keeps the save away from any test; recalculation and the maxima result dialog
     * both follow the argument.
     */
    public void onMaxima(Boolean showMaximaErg) {
        saveQuestion(-1,showMaximaErg,showMaximaErg);
    }

    public List<String> loadKorrekteLoesungen() {
        QuestionRestService qService = config.getMicroServiceConfiguration().getQuestionService();
        int idQuestion = q.getId();
        return null;
    }

    /*
     * In Javascript ausführen, wenn eine Imagedatei geladen wird
     */
    public void prepareUpload() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        imgKennung = params.get("typ");
        String idEditor = params.get("id");
        if (imgKennung.equals("imgMC")) {
            imgKennung = imgKennung+";"+params.get("id");
        }
        imgKennung = imgKennung + "#" + idEditor + "#" + params.get("index");
    }

    /**
     * Loads the first selected question of the question list when no question is open.
     */
    public void checkQuestionLoaded() {
        if (q == null) {
            List<QuestionListDTO> ql = getQuestionList().getSelectedQuestions();
            if (ql != null && ql.size() > 0) {
                showQuestion(ql.get(0).getId());
            }
        }
    }

    public void defineMaximaVal() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String maxima = params.get("maxima");
            q.setMaxima(maxima);
        } catch (Exception ex) {
        }
    }

    public void showQuestionTextHistory() {
        if (q==null) {
            textHistory = new Vector<>();
            return;
        }
        // Loads the stored text history of the question; without a question the list is empty.
        textHistory = DTO.get(editService.question.loadHistory(q.getId(), login.getLoginToken()));
    }

    /**
     * Puts the historic text into the question text, refreshes the editor and saves at once.
     */
    public void setCKEditorTextFromHistory(QuestionTextHistoryDTO hist) {
        if (q==null) return;
        q.getQuestionText().setText(hist.getText());
        setCKEditorText("ckEditForm_qText",0);
        saveQuestion();
    }

    public boolean isQuestionFeedback() {
        if (q==null) return false;
        try {
            // Feedback counts as present when the second text exists and is not empty.
            return !Cmd.isEmpty(q.getMoodleTexte().get(1).getText());
        } catch(Exception e) {return false;}
    }
    public boolean isQuestionZusatzInfo() {
        if (q==null) return false;
        try {
            return !Cmd.isEmpty(q.getQuestionInfo());
        } catch(Exception e) {return false;}
    }

    /**
     * Clones the math or the text plugin DTO, depending on the plugin type's info, and removes
     * each set of variables the type does not use. pluginQuestionDTOs must be loaded first.
     */
    public PluginQuestionDto getPluginQuestionDto(String typ) {
        PluginGeneralInfo conf = pluginservice.getPluginGeneralInfo(typ);
        PluginQuestionDto q = (conf.isMath()) ? pluginQuestionDTOs.getPluginDto_math().clone() :
                pluginQuestionDTOs.getPluginDto_txt().clone();
        if (!conf.isUseVars())  q.setVars(null);
        if (!conf.isUseCVars()) q.setCvars(null);
        if (!conf.isUseMVars()) q.setMvars(null);
        if (!conf.isUseVarsMaxima()) q.setVarsMaxima(null);
        return q;
    }

    @Getter @Setter
    private PluginQuestionDTOs pluginQuestionDTOs;

    /**
     * Builds the plugin DTOs of the open question for dataset dsNr, using the services of the
     * school set in the question list.
     */
    public void loadPluginQuestionDto(int dsNr) {
        FremdServices fr = questionList.getFr();
        pluginQuestionDTOs = CreatePluginDto.loadPluginQuestionDto(dsNr, q, questionService,
                mc.getImageService(),fr, login.getLoginToken(), mc.getLeTToProperties());
    }

    /**
     * Returns false only when the tag equals imgKennung; setPreview uses this to skip a plugin tag
     * that matches it.
     */
    public boolean isChanged(String imgKennung) {
        if (this.imgKennung!=null && this.imgKennung.equals(imgKennung)) return false;
        return true;
    }

    /**
     * Stores the plugin definition, reloads pluginList and the plugin DTOs for dataset 0, and
     * sends the new plugin context to the editor.
     */
    public void setPluginText(String pi) {
        if (q==null) return;
        q.setPlugins(pi);
        pluginList = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(), q.getPlugins());
        loadPluginQuestionDto(0);
        PrimeFaces.current().executeScript(loadPluginContext());
    }

    /**
     * Escapes single and double quotes with a backslash, so "it's" becomes "it\'s".
     */
    public String escapeChars(String text) {
        return text.replace("'","\\'").replace("\"","\\\"");
    }



    /**
     * Results of one dataset keyed by name, loaded by loadVorschau and changeDataset.
     */
    @Getter @Setter
    private Map<String, DatasetItem> previewResults;
    /**
     * Results are computed from the stored question, so the question is saved first and dataset 0
     * is loaded.
     */
    public void loadVorschau() {
        dsNr = 0;
        if (!saveQuestion()) {
            callFunction(this, "loadVorschau");
            return;
        }
        previewResults = DTO.get(questionService.loadResult(q.getId(), dsNr, login.getLoginToken()));

    }

    public void changeDataset(int d) {
        // The index stays between 0 and 39: at 39 a step of +1 keeps 39.
        dsNr+=d;
        if (dsNr>39) dsNr = 39;
        if (dsNr<0) dsNr = 0;
        previewResults = DTO.get(questionService.loadResult(q.getId(), dsNr, login.getLoginToken()));
    }


    /**
     * Keeps datasets whose names appear in calculated or boolean answer formulas, in "{var}"
     * placeholders of the question text, or in plugin variables. Any other dataset is removed
     * unless a maxima result of dataset 0 contains its variable or the results of dataset 0 have
     * an entry with its name. The removal changes q only; this method does not save again.
     */
    public void deleteDatasets() {
        // The results are computed from the stored question, so the edits are saved first.
        if (!saveQuestion()) {
            callFunction(this, "deleteDatasets");
            return;
        }
        // HashSet, da die Maximavariablen-Namen eindeutig sein müssen
        // Variablen für Formeln ermitteln
        HashSet<String> found = new HashSet<String>();
        for (SubQuestionDTO subQ : q.getSubQuestions()) {
            if (subQ.getMode() == SQMODE.CALCULATED || subQ.getMode() == SQMODE.BOOLSCH) {
                for (AnswerDTO a : subQ.getAnswers()) {
                    String Loesung = a.getText();
                    // An answer whose formula cannot be parsed adds no variables.
                    try {
                        // Formelparser erkennt die Variablen
                        HashSet<String> vars = Calculate.calculateUsedVars(Loesung);
                        found.addAll(vars);
                    } catch (Exception ex) {}
                }
            }
        }

        String Angabe = q.getQuestionText().getText();
        Matcher matcher = extractVariables.matcher(Angabe);
        while (matcher.find()) {
            String var = matcher.group("var");
            if (!found.contains(var)) found.add(var);
        }

        // Variablen in Plugins nicht löschen
        HashMap<String,LettoPlugin> plugins = getPluginList();
        for(String key: plugins.keySet()) {
            LettoPlugin pi = plugins.get(key);
            for(String v: pi.getVars()) found.add(v);
        }

        Vector<DatasetDefinitionDTO> delDatasets = new Vector<DatasetDefinitionDTO>();
        // Datasets nicht mehr verwendet, und evtl. nicht in Vars eingetragene Variable aus Maxima mitnehmen
        VarHashes vars = DTO.get(questionService.loadVarhashes(q.getId(), 0, login.getLoginToken()));
        Map<String,DatasetItem> result = DTO.get(questionService.loadResult(q.getId(), 0, login.getLoginToken()));

        for (DatasetDefinitionDTO ds : q.getDatasetDefinitions()) {
            if (!found.contains(ds.getName())) {
                // in Maxima gefundene Variablen nicht löschen
                boolean maximafound = false;
                VarHash maximaVars = new VarHash(vars.getVarsMaxima());
                for (String key : maximaVars.keySet()) {
                    if (maximaVars.getErgebnis(key).containsVar(ds.getName())) maximafound = true;
                }
                // im Ergebnis gefundene Variable nicht löschen
                if (result.keySet().contains(ds.getName())) maximafound = true;
                if (!maximafound) delDatasets.add(ds); // Dataset löschen
            }
        }
        if (delDatasets.size() > 0) q.getDatasetDefinitions().removeAll(delDatasets);
    }



    /**
     * One item per SQMODE, labelled with the mode name in lower case.
     */
    public Object[] getSubquestionModes() {
        SelectItem[] items = new SelectItem[SQMODE.values().length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new SelectItem(SQMODE.values()[i], SQMODE.values()[i].toString().toLowerCase());
        }
        return items;
    }


    /**
     * Shows the preview and the editor for text 1, the feedback.
     */
    public void loadFeedback() {
        setPreview(1);
        setCKEditorText("ckEditFeedbackForm_qText",1);
    }

    /**
     *
     * @param index
     * index 0 -> Fragetext
     * index 1 -> Feedback
     */
    public void setPreview(int index) {
        // The preview is cleared first, so a text without a matching image or plugin tag shows
        // nothing.
        preview.clearPreview();
        if (q==null) return;
        MoodleTextDTO t = q.getMoodleTexte().get(index);
        // Bilder laden
        if (t.getFiles().size() > 0) {
            // Wenn mindestens Bild und [IMG...] auf Fragetext vorkommt - Das erste nehmen
            Matcher m = imgPattern.matcher(t.getText());
            // Only the first "[IMGn]" tag counts, and only when n is below the file count.
            if (m.find()) {
                String nr = m.group(1);
                int i = Integer.parseInt(nr);
                if (i < t.getFiles().size()) {
                    preview(t,i);
                }
            }
            // Nun Angaben Plugins abfragen
        } else {
            // Without files, the question text is searched for a plugin tag, whichever text index
            // was asked for.
            String tx = q.getQuestionText().getText();
            // The editor stores quotes as "&quot;". They are turned back into quotes so the pig
            // pattern can find the quoted part.
            Matcher m = pig.matcher(tx.replaceAll("&quot;", "\""));
            if (m.find()) {
                String pi = m.group("PIG");
                pi = pi.replaceAll("&quot;", "\"");
                // A plugin tag equal to imgKennung is skipped.
                if (pi != null && isChanged(pi)) {
                    m = PluginInfo.pluginPattern.matcher(pi);
                    if (m.find()) {
                        try {
                            LettoPlugin p = pluginList.get(m.group("name"));
                            ImageBase64Dto imgBase64 = pluginservice.getImage(pluginImageService,p.getTyp(), p.getName(), p.getConfig(), m.group("par"), pluginQuestionDTOs.getPluginDto_math());
                            preview.selImage( imgBase64);
                            plugin = pi;
                        } catch (Exception ex) {}
                    }
                }
            } else {
                preview.clearPreview();
            }
        }
    }

    /**
     * Creates new values for every dataset whose range does not start with "import", after
     * removing a leading colon from the range. The question is then saved, and the info message
     * appears only when the save went through.
     */
    public void onMischen() {
        // evtl. Dataset mischen
        for (DatasetDefinitionDTO d : q.getDatasetDefinitions()) {
            if (!d.getZahlenbereich().startsWith("import")) {
                d.setZahlenbereich(d.getZahlenbereich().replaceAll("^:", ""));
                dsService.generateDataset(d, DatasetService.ANZAHL);
            }
        }

        if (!saveQuestion()) {
            return;
        }
        DTO.info("info.msg.q.dsChanged");
    }

    // Teilfrage der ausgewählten Antwort aktivieren
    public void setSubquestion() {
        if (selectedAnswer==null) return;
        sq = selectedAnswer.getParent();
        kompQ.setSubQuestion(selectedAnswer.getParent());
    }


    /**
     * Learn Variables in active Maxime code
     * @param maxima
     * @return
     */
    private static Pattern maxVarsPattern = Pattern.compile("\\s*([a-zA-Z]\\w*)\\s*:");
    public static List<String> loadMaximaVars(String maxima) {
        List<String> erg = new Vector<String>();
        for(String line: maxima.split("\n")) {
            Matcher m = maxVarsPattern.matcher(line);
            if (m.find()) erg.add(m.group(1));
        }
        return erg;
    }


    /**
     * Pending input rows go into the subquestion shown so far, then the chosen one is shown.
     */
    public void selSq(SubQuestionDTO sq) {
        matchingMcInput.addInputsMCtoSQ(this.sq);
        this.sq = sq;
    }

}
