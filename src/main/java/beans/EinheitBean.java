/*
 * Lets the view edit an answer's unit string as a ZielEinheit object and fills the mode dropdowns
 * and help texts for that editor. setZielEinheitFromString must run first: it parses the answer's
 * unit, using the question's dataset definitions wrapped as Dataset adapters, into zielEinheit.
 * The precision accessors and addFunctionParameter then change zielEinheit. onOK writes
 * zielEinheit.toString() back to the answer and clears it. init builds one SelectItem array per
 * mode enum. The text and help methods build upper-cased resource keys from the enum class name
 * and look them up in the "letto" bundle for the login language.
 */
package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import beans.login.LoginEdit;
import beans.tools.DatasetService;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.faces.model.SelectItem;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.modelmapper.ModelMapper;

@Named("einheit")
@ViewScoped
public class EinheitBean extends EditBase implements Serializable {

    private static final long serialVersionUID = -1L;

    @Inject LoginEdit login;
    @Inject Config config;

    /**
     * Static, so all bean instances share one service and one mapper, and neither is part of the
     * serialized view state.
     */
    private static DatasetService dsService = new DatasetService();
    private static ModelMapper modelMapper = new ModelMapper();

    /**
     * Null until setZielEinheitFromString runs and null again after onOK, so the accessors that
     * read it only work between those two calls.
     */
    private ZielEinheit zielEinheit;
    private DatasetDefinitionDTO[] selDatatsets = new DatasetDefinitionDTO[0];
    private SelectItem[] modes;
    private SelectItem[] complexModes;
    private SelectItem[] forceModes;
    private SelectItem[] precisionModes;
    private SelectItem[] constModes;
    private SelectItem[] datasetConstModes;
    private SelectItem[] optModes;
    private Object[] datasetsQuestion;
    private AnswerDTO answer;

    private String paramName;
    private String paramEH;

    /**
     * Reads the mode from zielEinheit's current PrintPrecision, so it throws if zielEinheit is
     * null.
     */
    public PrintPrecision.PRECISIONMODE getPrecisionMode() {
        return zielEinheit.getPrintPrec().mode;
    }
    public int getPrecisionStellen() {
        return zielEinheit.getPrintPrec().stellen;
    }
    /**
     * PrintPrecision is replaced, not changed in place, and the other part is carried over.
     * Setting mode ABS on a precision with 3 digits gives a new PrintPrecision(ABS, 3).
     */
    public void setPrecisionMode(PrintPrecision.PRECISIONMODE precisionMode) {
        zielEinheit.setPrintPrec(new PrintPrecision(precisionMode, zielEinheit.getPrintPrec().stellen));
    }
    public void setPrecisionStellen(int stellen) {
        zielEinheit.setPrintPrec(new PrintPrecision(zielEinheit.getPrintPrec().mode, stellen));
    }

    /**
     * Only a null name or unit triggers the warning; empty strings pass. After a successful add
     * both fields are reset to "" so the form starts blank for the next parameter.
     */
    public void addFunctionParameter() {
        if (paramName != null && paramEH != null) {
            zielEinheit.calcFunctionParams().add(new FunctionParameter(paramName, paramEH));
            paramName = "";
            paramEH = "";
        } else DTO.warn("warn.msg.eh.inputEmpty");

    }

    /**
     * Each help getter passes a resource prefix and any one constant of its enum; the constant is
     * used only to find the enum class.
     */
    public String getComplexHelp() { return getEnumHelp("COMPLEXMODE", ZielEinheit.COMPLEXMODE.standard); }
    public String getPrintPrecHelp() { return getEnumHelp("PRECISIONMODE", PrintPrecision.PRECISIONMODE.ABS); }
    public String getModeHelp() { return getEnumHelp("EHMODE", ZielEinheit.MODE.EINHEIT); }
    public String getGeneralHelpForceMode() { return getEnumHelp("FORCEMODE", ZielEinheit.FORCEMODE.EINHEIT); }
    public String getOptModeHelp() { return getEnumHelp("OPTMODE", ZielEinheit.OPTMODE.BOOLSCH); }
    public String getConstModeHelp() { return getEnumHelp("CONSTMODE", ZielEinheit.CONSTMODE.ALL); }
    public String getDatasetConstModeHelp() { return getEnumHelp("DATASETCONSTMODE", ZielEinheit.DATASETCONSTMODE.ALL); }
    /**
     * Builds HTML: the "<type>.GENERAL" text, a header row, then one row per constant. For type
     * OPTMODE and constant BOOLSCH that row uses keys "OPTMODE.TEXT.BOOLSCH" (label) and
     * "OPTMODE.BOOLSCH" (description).
     */
    private String getEnumHelp(String type, Enum en) {
        String resname = type+".GENERAL";
        String ret = text(resname)+"<br>";
        ret+="<table><tr><td>"+text("Modus")+"</td><td>"+text("Beschreibung")+"</td></tr><hr><br><hr>";
        //den genauen Enum-Typ finden, damit auch Unterklassen unterstützt werden
        Enum[] enumValues = ((Class<? extends Enum>)en.getDeclaringClass()).getEnumConstants();
        for(Enum o : enumValues) {
            ret+="<tr><td>"+text(type+".TEXT."+o.name().toUpperCase())+"</td><td>"+text(type+"."+o.name().toUpperCase())+"</td></tr>";
        }
        ret+="</table>";
        return ret;
    }

    /**
     * Runs once after injection. Each array holds every constant of its enum as the value, with
     * getText() as the label. All arrays except constModes and datasetConstModes also get
     * getHelp() as the item description.
     */
    @Override
    @PostConstruct
    public void init() {
        modes=new SelectItem[ZielEinheit.MODE.values().length];
        for(int i=0; i< modes.length; i++) {
            modes[i] = new SelectItem(ZielEinheit.MODE.values()[i], ZielEinheit.MODE.values()[i].getText());
            modes[i].setDescription(ZielEinheit.MODE.values()[i].getHelp());
        }

        complexModes=new SelectItem[ZielEinheit.COMPLEXMODE.values().length];
        for(int i=0; i< complexModes.length; i++) {
            complexModes[i] = new SelectItem(ZielEinheit.COMPLEXMODE.values()[i], ZielEinheit.COMPLEXMODE.values()[i].getText());
            complexModes[i].setDescription(ZielEinheit.COMPLEXMODE.values()[i].getHelp());
        }

        optModes=new SelectItem[ZielEinheit.OPTMODE.values().length];
        for(int i=0; i< optModes.length; i++) {
            optModes[i] = new SelectItem(ZielEinheit.OPTMODE.values()[i], ZielEinheit.OPTMODE.values()[i].getText());
            optModes[i].setDescription(ZielEinheit.OPTMODE.values()[i].getHelp());
        }

        constModes=new SelectItem[ZielEinheit.CONSTMODE.values().length];
        for(int i=0; i< constModes.length; i++) {
            constModes[i] = new SelectItem(ZielEinheit.CONSTMODE.values()[i],ZielEinheit.CONSTMODE.values()[i].getText());
        }

        datasetConstModes=new SelectItem[ZielEinheit.DATASETCONSTMODE.values().length];
        for(int i=0; i< datasetConstModes.length; i++) {
            datasetConstModes[i] = new SelectItem(ZielEinheit.DATASETCONSTMODE.values()[i],ZielEinheit.DATASETCONSTMODE.values()[i].getText());
        }

        forceModes=new SelectItem[ZielEinheit.FORCEMODE.values().length];
        for(int i=0; i< forceModes.length; i++) {
            forceModes[i] = new SelectItem(ZielEinheit.FORCEMODE.values()[i], ZielEinheit.FORCEMODE.values()[i].getText());
            forceModes[i].setDescription(ZielEinheit.FORCEMODE.values()[i].getHelp());
        }

        precisionModes=new SelectItem[PrintPrecision.PRECISIONMODE.values().length];
        for(int i=0; i< precisionModes.length; i++) {
            precisionModes[i] = new SelectItem(PrintPrecision.PRECISIONMODE.values()[i], PrintPrecision.PRECISIONMODE.values()[i].getText());
            precisionModes[i].setDescription(PrintPrecision.PRECISIONMODE.values()[i].getHelp());
        }

    }

    /**
     * A null answer returns at once and leaves the previous answer and zielEinheit unchanged. The
     * question is reached through the answer's parent's parent, before the try, so a failure there
     * is not caught below.
     */
    public void setZielEinheitFromString(AnswerDTO answer) {
        if (answer==null) return;
        this.answer = answer;
        // Wandle answer.einheit mit den Datensätzen der Frage zu zielEinheit um
        QuestionDTO q = answer.getParent().getParent();
        try {
            // Each DatasetDefinitionDTO is copied field by field into a Dataset so the ZielEinheit
            // parser gets LettoDatasetDefinition objects.
            List<LettoDatasetDefinition> datasets = new Vector<>();
            q.getDatasetDefinitions().forEach(d->{
                Dataset ds = new Dataset();
                modelMapper.map(d,ds);
                datasets.add(ds);
            });
            zielEinheit = new ZielEinheit(answer.getEinheit(), datasets);
        } catch (Exception e) {
            answer.setEinheit("");
            zielEinheit = new ZielEinheit("");
            DTO.err("err.msg.eh.incorrect");
        }
        List<DatasetDefinitionDTO> ds = q.getDatasetDefinitions();
        datasetsQuestion = new SelectItem[ds.size()];
    }

    /**
     * Assumes setZielEinheitFromString set both answer and zielEinheit. Afterwards zielEinheit is
     * null until the next setZielEinheitFromString.
     */
    public void onOK() {
        answer.setEinheit(zielEinheit.toString());
        zielEinheit = null;
    }

    /**
     * The key is "<EnumClassName>.TEXT.<name>", upper-cased, with MODE mapped to EHMODE.
     * ZielEinheit.MODE.EINHEIT gives "EHMODE.TEXT.EINHEIT". Any exception, such as a value that is
     * not an enum, returns "".
     */
    public String text(SelectItem i) {
        try {
            Enum val = (Enum) i.getValue();
            String t = val.getClass().getSimpleName();
            String v = "";
            switch (t) {
                case "MODE" : v = "EHMODE.TEXT." + val.toString(); break;
                default : v = t+".TEXT." + val.name(); break;
            }
            return config.textFromBundle(v.toUpperCase(), login.getLanguage(), "letto");
        } catch (Exception e) { return  ""; }
    }
    /**
     * Same key scheme as text(SelectItem) but without ".TEXT". ZielEinheit.MODE.EINHEIT gives
     * "EHMODE.EINHEIT".
     */
    public String help(SelectItem i) {
        try {
            Enum val = (Enum) i.getValue();
            String t = val.getClass().getSimpleName();
            String v = "";
            switch (t) {
                case "MODE" : v = "EHMODE." + val.toString(); break;
                default : v = t+"." + val.name(); break;
            }
            return config.textFromBundle(v.toUpperCase(), login.getLanguage(), "letto");
        } catch (Exception e) { return  ""; }
    }

    /**
     * Same as text(SelectItem) but takes the enum itself and always uses toString(), also for
     * types other than MODE.
     */
    public String textEnum(Enum en) {
        try {
            String t = en.getClass().getSimpleName();
            String v = "";
            switch (t) {
                case "MODE" : v = "EHMODE.TEXT." + en.toString(); break;
                default : v = t+".TEXT." + en.toString(); break;
            }
            return config.textFromBundle(v.toUpperCase(), login.getLanguage(), "letto");
        } catch (Exception e) { return  ""; }
    }
    /**
     * Same lookup as help(SelectItem), but takes the enum directly. For MODE the key is "EHMODE."
     * plus the constant, for every other type its name plus "." and the constant.
     */
    public String helpEnum(Enum en) {
        try {
            String t = en.getClass().getSimpleName();
            String v = "";
            switch (t) {
                case "MODE" : v = "EHMODE." + en.toString(); break;
                default : v = t+"." + en.toString(); break;
            }
            return config.textFromBundle(v.toUpperCase(), login.getLanguage(), "letto");
        } catch (Exception e) { return  ""; }
    }

    /**
     * Uses the key exactly as given: no upper-casing and no exception catch.
     */
    public String text(String key) {
        return config.textFromBundle(key, login.getLanguage(), "letto");
    }

    /**
     * Inner class adapting a dataset definition DTO to LettoDatasetDefinition. Every method except
     * the item count passes this object to the shared static DatasetService.
     */
    class Dataset extends DatasetDefinitionDTO implements LettoDatasetDefinition {
        public int getNumber_of_items() {
            return getDataset_items().size(); }
        public CalcErgebnis getWert(int nr) {
            return dsService.getWert(this,nr); }
        public boolean changeDataset(String zahlenbereich, String ehString, boolean forceEH) {
            return dsService.changeDataset(this,zahlenbereich, ehString, forceEH); }
        public ZielEinheit.COMPLEXMODE getComplexMode() {
            return dsService.getComplexMode(this); }
    }

    @Override
    public LoginEdit getLogin() {
        return login;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    public ZielEinheit getZielEinheit() {
        return zielEinheit;
    }

    public DatasetDefinitionDTO[] getSelDatatsets() {
        return selDatatsets;
    }

    public SelectItem[] getModes() {
        return modes;
    }

    public SelectItem[] getComplexModes() {
        return complexModes;
    }

    public SelectItem[] getForceModes() {
        return forceModes;
    }

    public SelectItem[] getPrecisionModes() {
        return precisionModes;
    }

    public SelectItem[] getConstModes() {
        return constModes;
    }

    public SelectItem[] getDatasetConstModes() {
        return datasetConstModes;
    }

    public SelectItem[] getOptModes() {
        return optModes;
    }

    public Object[] getDatasetsQuestion() {
        return datasetsQuestion;
    }

    /**
     * The answer being edited, exposed to the view under the property name "a".
     */
    public AnswerDTO getA() {
        return answer;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamEH() {
        return paramEH;
    }

    @Override
    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    public void setZielEinheit(ZielEinheit zielEinheit) {
        this.zielEinheit = zielEinheit;
    }

    public void setSelDatatsets(DatasetDefinitionDTO[] selDatatsets) {
        this.selDatatsets = selDatatsets;
    }

    public void setModes(SelectItem[] modes) {
        this.modes = modes;
    }

    public void setComplexModes(SelectItem[] complexModes) {
        this.complexModes = complexModes;
    }

    public void setForceModes(SelectItem[] forceModes) {
        this.forceModes = forceModes;
    }

    public void setPrecisionModes(SelectItem[] precisionModes) {
        this.precisionModes = precisionModes;
    }

    public void setConstModes(SelectItem[] constModes) {
        this.constModes = constModes;
    }

    public void setDatasetConstModes(SelectItem[] datasetConstModes) {
        this.datasetConstModes = datasetConstModes;
    }

    public void setOptModes(SelectItem[] optModes) {
        this.optModes = optModes;
    }

    public void setDatasetsQuestion(Object[] datasetsQuestion) {
        this.datasetsQuestion = datasetsQuestion;
    }

    public void setA(AnswerDTO answer) {
        this.answer = answer;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamEH(String paramEH) {
        this.paramEH = paramEH;
    }
}
