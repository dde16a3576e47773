/*
 * Manages characteristic curves, held as CsvDto objects, for the question being edited, drawing on
 * three sources. The first is the curves stored in the question's JSON map under keys starting
 * with "kennlinie". The second is an archive loaded from the edit service, grouped by category.
 * The third is a CSV upload. An upload goes through CsvImporter: uploadKennlinie reads the file
 * and detects delimiter, quote and decimal point, and parse re-reads it with the user's settings;
 * both refresh the import preview. From the importer, saveToQuestion prepares a curve that
 * addToQuestion then stores in the question, while saveToFile stores it in the selected archive
 * category. The importer exists only after an upload, so parse, saveToQuestion and saveToFile need
 * uploadKennlinie first.
 */
package beans.dialoge;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.math.csv.CsvDto;
import at.letto.math.csv.CsvImporter;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;

import beans.CategoryTreeNode;
import beans.EditBase;
import beans.EditQuestionBean;
import beans.TreeBean;
import beans.login.LoginEdit;
import beans.preview.PreviewBean;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

@Named("kennlinie")
@ViewScoped
public class KennlinienDialog extends EditBase implements Serializable {

    private static final long serialVersionUID = -1L;

    @Inject
    private Config config;
    @Inject   EditQuestionBean editQuestion;
    @Inject   PreviewBean preview;
    @Inject   TreeBean treeBean;
    @Inject   LoginEdit login;


    /**
     * Set by uploadKennlinie and replaced by each parse; stays null until the first successful
     * upload.
     */
    private CsvImporter csvImporter;
    private QuestionDTO question;
    /**
     * Curves decoded from the current question's JSON map; initQuestion rebuilds it after every
     * add or remove.
     */
    private List<CsvDto> kennlinien;
    private CsvDto selKennlinie;
    private List<String> categories;
    private String selCateg;
    /**
     * Archive contents as category name to curves; initArchiv always assigns a map, empty when the
     * service returns nothing.
     */
    private Map<String,List<CsvDto>> storedMap;
    /**
     * Curves of selCateg, taken straight from storedMap.get, so null when the category has no
     * stored entry.
     */
    private List<CsvDto> selInCateg = new Vector();

    private CsvDto csvDto;
    private String varName;
    private String bezeichnung = "";
    private String zusatzInfos = "";
    private String datenquelle = "";
    /**
     * Delimiter, text quote and decimal point are bound to the upload form; uploadKennlinie fills
     * them from detection and parse applies the edited values.
     */
    private char delimiter;
    private char textQuote;
    private char decimalPoint;
    /**
     * Preview of an existing curve (question or archive); the import preview is kept separately so
     * the two dialogs don't overwrite each other.
     */
    private KennliniePreview vorschau;
    private KennliniePreview kennlinienVorschauImport;

    @Override
    @PostConstruct
    public void init() {
        // Order matters: initArchiv must fill storedMap before selectThema reads it. Categories
        // are the names of the tree root's direct children, and categories.get(0) fails if the
        // root has none.
        initQuestion();
        initArchiv();
        Stream<String> s =  treeBean.getRoot().getChildren().stream().map(cat -> ((CategoryTreeNode)cat).get().getName());
        categories = s.collect(Collectors.toList());
        selCateg = categories.get(0);
        selectThema();

        selKennlinie = null;
        vorschau = null;
        kennlinienVorschauImport = null;
    }

    private void initArchiv() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        // The service returns category name to a list of JSON strings; each string is decoded into
        // a CsvDto per category.
        Map<String,List<String>> jsonMap = DTO.get(mc.getEditService().category.loadKennlinien(login.getLoginToken()));
        Map<String,List<CsvDto>> csvs = new HashMap<>();
        if (jsonMap != null) for (String cat: jsonMap.keySet()) {
            List<CsvDto> catCsvs = jsonMap.get(cat).stream().map(json -> JSON.jsonToObj(json,CsvDto.class)).collect(Collectors.toList());
            csvs.put(cat,catCsvs);
        }
        storedMap = csvs;
        if (storedMap==null) storedMap = new HashMap<>();
    }

    private void initQuestion() {
        QuestionDTO q = editQuestion.getQ();
        if (q!=null) {
            // addToQuestion writes keys as "kennlinie_"+varName, which this prefix matches;
            // entries whose JSON decodes to null are dropped.
            kennlinien = q.getJsonMap().keySet().stream().filter(k -> k.startsWith("kennlinie"))
                    .map(k -> q.getJsonMap().get(k))
                    .map(json -> JSON.jsonToObj(json,CsvDto.class))
                    .filter(k -> k!=null)
                    .collect(Collectors.toList());
        } else {
            kennlinien = new Vector<>();
        }
    }

    /**
     * Resets the upload form before a new file: decimal point '.', delimiter ';', text quote the
     * zero char, metadata texts empty.
     */
    public void intUpload() {
        decimalPoint = '.';
        delimiter = ';';
        textQuote = 0;
        bezeichnung = "";
        zusatzInfos = "";
        datenquelle = "";
    }

    public void selectThema() {
        selInCateg = storedMap.get(selCateg);
    }

    /**
     * analyze fills in the detected settings, which are then copied into the form fields. getDto
     * with empty strings gives an unnamed dataset used only for the preview. The default label is
     * the file name without extension, so "motor.csv" gives "motor". On IOException only an error
     * naming the file is shown, and csvImporter keeps its previous value if loading itself failed.
     */
    public void uploadKennlinie(FileUploadEvent event) {
        UploadedFile file = event.getFile();
        try (InputStream input = file.getInputStream()) {
            csvImporter = CsvImporter.loadCsvFile(input);
            csvImporter = csvImporter.analyze();
            csvDto = csvImporter.getDto("","","","");
            bezeichnung = Cmd.getFileNameWithoutExtension(new File(file.getFileName()));
            delimiter = csvImporter.getDelimiter();
            textQuote = csvImporter.getTextQuote();
            decimalPoint = csvImporter.getDecimalPoint();
            varName = "";
            initPreviewImport(csvDto);
        } catch (IOException e) {
            DTO.err("err.msg.import.format", file.getFileName());
        }
    }

    /**
     * Applies the form's delimiter, text quote and decimal point to the current importer and
     * reparses. Only the import preview is rebuilt; the metadata fields stay as they are.
     */
    public void parse() {
        csvImporter = csvImporter.delimiter(delimiter).textQuote(textQuote).decimalPoint(decimalPoint).parse();
        csvDto=csvImporter.getDto("","","","");
        initPreviewImport(csvDto);
    }

    /**
     * The first image name is the localized overview label, followed by one name per entry of
     * dto.getNames(), in the order in which they are passed with the images from calcImages.
     */
    private void initPreview(CsvDto dto) {
        Vector<String> imgNames = new Vector<>();
        imgNames.add(config.res("csv.import.dialog.diagram.uebersicht",login.getLanguage()));
        imgNames.addAll(dto.getNames());
        vorschau = new KennliniePreview(imgNames,CsvImporter.calcImages(dto), CsvImporter.htmlTable(dto,50));
    }

    /**
     * Same construction as initPreview but writes kennlinienVorschauImport, the preview used
     * during upload.
     */
    private void initPreviewImport(CsvDto dto) {
        Vector<String> imgNames = new Vector<>();
        imgNames.add(config.res("csv.import.dialog.diagram.uebersicht",login.getLanguage()));
        imgNames.addAll(dto.getNames());
        kennlinienVorschauImport = new KennliniePreview(imgNames,CsvImporter.calcImages(dto), CsvImporter.htmlTable(dto,50));
    }

    /**
     * Does nothing without a selection and reports an error when varName is empty. setVarName
     * changes the selected CsvDto itself. The key "kennlinie_"+varName means that reusing a name
     * replaces the earlier curve. initQuestion then refreshes the list before the preview dialog
     * is hidden.
     */
    public void addToQuestion() {
        CsvDto k = selKennlinie;
        if (k==null) return;
        if (Cmd.isEmpty(varName)) {
            DTO.err("err.msg.kennlinie.varNotDefined");
            return;
        }
        k.setVarName(varName);
        editQuestion.getQ().getJsonMap().put("kennlinie_"+varName,JSON.objToJson(k));
        initQuestion();
        PrimeFaces.current().executeScript("PF('kennliniePreview').hide();");
    }

    /**
     * Builds the curve with the entered metadata but does not store it yet; the opened
     * variable-name dialog leads on to addToQuestion. The MathJax typeset is queued so that
     * formulas in the dialog render.
     */
    public void saveToQuestion() {
        selKennlinie = csvImporter.getDto(varName,bezeichnung,zusatzInfos,datenquelle);
        PrimeFaces.current().executeScript("PF('kennlinieVarName').show();MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    public void saveToFileStart() {
        PrimeFaces.current().executeScript("PF('kennlinieSelectFolder').show();");
    }

    /**
     * Stores into selCateg, then reloads the archive and reselects the category so selInCateg
     * shows the new entry before the form is updated and both dialogs close.
     */
    public void saveToFile() {
        CsvDto csv = csvImporter.getDto(varName,bezeichnung,zusatzInfos,datenquelle);
        DTO.check(config.getMicroServiceConfiguration().getEditService().category.saveKennline(csv,selCateg,login.getLoginToken()));
        initArchiv();
        selectThema();
        PrimeFaces.current().ajax().update("kennlinienForm");
        PrimeFaces.current().executeScript("PF('kennliniePreview').hide();PF('kennlinieSelectFolder').hide()");
    }

    /**
     * Does nothing without a selection; loadKennlinieLibrary builds the same preview for archive
     * entries.
     */
    public void loadKennlinie() {
        if (selKennlinie==null) return;
        initPreview(selKennlinie);
    }

    public void loadKennlinieLibrary() {
        if (selKennlinie==null) return;
        initPreview(selKennlinie);
    }

    /**
     * The key is rebuilt from the curve's varName, so it must match the name used in
     * addToQuestion. The full init() afterwards also reloads the archive, resets the category to
     * the first one and clears the selection and both previews.
     */
    public void removeFromQuestion(CsvDto k) {
        editQuestion.getQ().getJsonMap().remove("kennlinie_"+k.getVarName());
        init();
    }



    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public EditQuestionBean getEditQuestion() {
        return editQuestion;
    }

    public PreviewBean getPreview() {
        return preview;
    }

    public TreeBean getTreeBean() {
        return treeBean;
    }

    @Override
    public LoginEdit getLogin() {
        return login;
    }

    public CsvImporter getCsvImporter() {
        return csvImporter;
    }

    public QuestionDTO getQuestion() {
        return question;
    }

    public List<CsvDto> getKennlinien() {
        return kennlinien;
    }

    public CsvDto getSelKennlinie() {
        return selKennlinie;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getSelCateg() {
        return selCateg;
    }

    public Map<String, List<CsvDto>> getStoredMap() {
        return storedMap;
    }

    public List<CsvDto> getSelInCateg() {
        return selInCateg;
    }

    public CsvDto getCsvDto() {
        return csvDto;
    }

    public String getVarName() {
        return varName;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public String getZusatzInfos() {
        return zusatzInfos;
    }

    public String getDatenquelle() {
        return datenquelle;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public char getTextQuote() {
        return textQuote;
    }

    public char getDecimalPoint() {
        return decimalPoint;
    }

    public KennliniePreview getVorschau() {
        return vorschau;
    }

    public KennliniePreview getKennlinienVorschauImport() {
        return kennlinienVorschauImport;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void setEditQuestion(EditQuestionBean editQuestion) {
        this.editQuestion = editQuestion;
    }

    public void setPreview(PreviewBean preview) {
        this.preview = preview;
    }

    public void setTreeBean(TreeBean treeBean) {
        this.treeBean = treeBean;
    }

    @Override
    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setCsvImporter(CsvImporter csvImporter) {
        this.csvImporter = csvImporter;
    }

    public void setQuestion(QuestionDTO question) {
        this.question = question;
    }

    public void setKennlinien(List<CsvDto> kennlinien) {
        this.kennlinien = kennlinien;
    }

    public void setSelKennlinie(CsvDto selKennlinie) {
        this.selKennlinie = selKennlinie;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setSelCateg(String selCateg) {
        this.selCateg = selCateg;
    }

    public void setStoredMap(Map<String, List<CsvDto>> storedMap) {
        this.storedMap = storedMap;
    }

    public void setSelInCateg(List<CsvDto> selInCateg) {
        this.selInCateg = selInCateg;
    }

    public void setCsvDto(CsvDto csvDto) {
        this.csvDto = csvDto;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public void setZusatzInfos(String zusatzInfos) {
        this.zusatzInfos = zusatzInfos;
    }

    public void setDatenquelle(String datenquelle) {
        this.datenquelle = datenquelle;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public void setTextQuote(char textQuote) {
        this.textQuote = textQuote;
    }

    public void setDecimalPoint(char decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public void setVorschau(KennliniePreview vorschau) {
        this.vorschau = vorschau;
    }

    public void setKennlinienVorschauImport(KennliniePreview kennlinienVorschauImport) {
        this.kennlinienVorschauImport = kennlinienVorschauImport;
    }
}
