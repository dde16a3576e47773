/*
 * Session-scoped JSF backing bean that drives the dialog for creating and editing folders,
 * internet links and tests in the teacher's activity tree. createFolder, createLink, createTest or
 * changeActivity fill the shared fields a, test and initTestInfo from the chosen tree node and the
 * edit service. The matching save method then builds an ActivityChangeDto through beforeSave,
 * sends it to the service and hands the returned activity to the test tree. Per-mode test defaults
 * are kept as JSON objects in defaultConfig and are loaded from and stored to a server
 * configuration string whose entries are joined by "<x>". The group count and area text
 * (gruppenzahl, testBereich) are edited as strings and mapped onto the test's groups and areas by
 * onChangeTestGruppe and onChangeBereich.
 */
package beans;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.GroupModes;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.gruppierung.GruppierungBaseDto;
import at.letto.data.dto.gruppierung.GruppierungsDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import at.letto.dto.print.TestFragen;
import at.letto.edit.restclient.EditService;
import at.letto.tools.JSON;

import beans.login.LoginEdit;
import beans.tools.TestBereiche;
import beans.tree.TestTreeNode;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.ValidatorException;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.primefaces.shaded.json.JSONObject;

/**
 * Exposed to pages as "createtest" with one instance per user session, so the fields below carry
 * the dialog state from one request to the next; Lombok generates accessors for every field.
 */
@Named(value = "createtest")
@SessionScoped
@Data
@EqualsAndHashCode(callSuper = true)
public class CreateActivityBean extends EditBase implements Serializable {

    private static final long serialVersionUID = -1L;

    @Inject
    private LoginEdit login;
    @Inject
    private Config config;
    @Inject
    private TestTreeBean testTree;
    /**
     * The IP-range bean is resolved only when get() is called, in createTest and changeActivity.
     */
    @Inject
    private Instance<IpRangeBean> ipRange;

    /**
     * Server data for the test being edited, such as the tests in its folder, the grouping list,
     * the online test kinds and the schemas; name validation, defaults and the mode switch all
     * read it.
     */
    private InitTestInfoDto initTestInfo;
    /**
     * Activity currently shown in the dialog; createActivity, changeActivity and selectActivity
     * replace it, and every save method reads it.
     */
    private ActivityDto a;

    /**
     * Content of the test being edited; set by prepareTest or changeActivity and null until one of
     * them has run.
     */
    private TestInhaltDto test;
    private List<ActivitytypeBaseDto> activityTypes;
    /**
     * Group count as typed in the dialog; onChangeTestGruppe parses it with Integer.parseInt, so
     * text that is not a number throws NumberFormatException there.
     */
    private String gruppenzahl;
    ACTIVITY_CREATE_MODE mode = ACTIVITY_CREATE_MODE.TREE;

    boolean beurteilungsMode = false;
    private List<GruppierungBaseDto> gruppierungen;
    private GruppierungBaseDto gruppierung;
    private BeurteilungsconfigDTO beurtConf;
    /**
     * Comma-separated entries of the form name-percent-minPercent, split apart again by
     * onChangeBereich.
     */
    private String testBereich = ""; // BereichName,Bereichname,Bereichname,;
    private TestBereiche testBereiche;

    private EditService editService;

    public enum ACTIVITY_CREATE_MODE {
        TREE,       // Activity wird im Baum erstellt
        LETTO       // Activity wird im Letto gestartet
    }

    /**
     * Default test properties keyed by the name of an online test kind; every kind known to
     * initTestInfo gets an entry with all property keys filled in.
     */
    private Map<String, JSONObject> defaultConfig = new ConcurrentHashMap<>();

    /**
     * Runs once after injection; editService must be set first because every later service call
     * goes through it. If loading the activity types fails, the list is left empty, so
     * createActivity later reports activityTypNotFound instead of failing here.
     */
    @PostConstruct @Override
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        // Testbereiche Definition
        testBereiche = new TestBereiche(confString("testBereiche"),null);
        if ( initTestInfo == null ) initTestInfo = new InitTestInfoDto();
        loadDefaultConfig();
        try {
            activityTypes= editService.lehrerKlasse.loadActivityTypes(login.getLoginToken()).getData();
        } catch (Exception e) {
            activityTypes=new Vector<>();
        }
    }

    private String confSave(String param,String val) {
        return DTO.get(editService.conf.saveConf(param,val,login.getLoginToken()));
    }


    /*****************************************************************************************************************
     * Folder
     *****************************************************************************************************************/

    // Erstellt einen Folder unter der angegebenen Node
    public void createFolder(TestTreeNode parent, ACTIVITY_CREATE_MODE mode) {
        a = createActivity(parent,"Folder");
        a.setVisible(true);
        this.mode = mode;
    }
    // Erstellt ein Link unter der angegebenen Node
    public void createLink(TestTreeNode parent, ACTIVITY_CREATE_MODE mode) {
        a=createActivity(parent,"InetLink");
        a.setVisible(true);
        a.setLink(new InetlinksBaseDto());
        this.mode = mode;
    }
    // Erstellt einen Test unter der angegebenen Node
    public void createTest(TestTreeNode parent, ACTIVITY_CREATE_MODE mode) {
        // The return value is ignored because createActivity already assigns the field a.
        // onChangeTestmode needs the test that prepareTest loaded; the test date defaults to now
        // only when none is set.
        createActivity(parent,"Test");
        a.setVisible(true);
        a.setTest(new TestsBaseDto());
        this.mode = mode;
        onChangeTestmode();
        if (test!=null && test.getTestEigenschaften()!=null)
            if (test.getTestEigenschaften().getTestDatum()==null) test.getTestEigenschaften().setTestDatum(new Date());
        // The dialog's IP-range boxes show the ranges of this test.
        ipRange.get().init();
    }

    /**
     * Only nodes holding an ActivityDto are handled. For a test, its content and init info are
     * reloaded, and the test's grouping is replaced by the entry with the same id from
     * initTestInfo's list, so both refer to one object.
     */
    public void changeActivity(TestTreeNode node, ACTIVITY_CREATE_MODE mode) {
        Object data = node.get();
        if (!(data instanceof ActivityDto)) return;
        a = (ActivityDto)data;
        if (node.getType().equals("test")) {
            test = DTO.get(editService.tests.loadTestInhalt(a.getIdTest(),login.getLoginToken()));
            initTestInfo = DTO.get(editService.tests.loadInitTestInfo(
                    test.getIdTest(), a.getIdParentFolder(), a.getIDLK(), login.getLoginToken()));
            initTestInfo.getGruppierungen().stream().filter(gr -> (gr.getId()==test.getTestEigenschaften().getIdGruppierungen())).findFirst().ifPresent(
                    g -> test.getTestEigenschaften().setGruppierungen(g)
            );
            // The dialog's Gruppen and Bereiche fields show this test's groups and layout.
            gruppenzahl = "" + test.getTestGruppen().size();
            testBereich = TestBereiche.eigene(test);
            ipRange.get().init();
        }
        if (node.getType().equals("link")) {
            a.setLink(DTO.get(editService.lehrerKlasse.loadInetLink(a.getIdLink(),login.getLoginToken())));
        }
        this.mode = mode;
    }

    // Startet Activity speichern
    public void saveFolder() {
        // A visibility of null is sent as false; the activity returned by the service is added to
        // the tree.
        ActivityChangeDto change = beforeSave();
        change.setName(a.getName());
        change.setVisible(a.getVisible()==null?false:a.getVisible());
        change.setMode(ActivityChangeDto.CHANGE_MODE.FOLDER);
        ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveChangeTest(change, login.getLoginToken()));
        testTree.addActivity(ret.getRetVal(),-1);
    }


    /*****************************************************************************************************************
     * LINK
     *****************************************************************************************************************/
    public void saveLink() {
        ActivityChangeDto change = beforeSave();
        change.setName(a.getName());
        change.setLink(a.getLink().getLinkAdress());
        change.setVisible(a.getVisible()==null?false:a.getVisible());
        change.setMode(ActivityChangeDto.CHANGE_MODE.LINK);
        ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveChangeTest(change, login.getLoginToken()));
        testTree.addActivity(ret.getRetVal(),-1);
    }


    /*****************************************************************************************************************
     * TEST
     *****************************************************************************************************************/
    public void saveTest() {
        // Negative grouping ids are the temporary ones that prepareTest gives to unsaved
        // groupings; they go back to 0 before sending. The JSON round trip builds a fresh object
        // graph, so the DTO that is sent shares no references with the session's test.
        ActivityChangeDto change = beforeSave();
        // Gruppierung zurücksetzen
        if (test.getTestEigenschaften().getGruppierungen()!=null)
            if (test.getTestEigenschaften().getGruppierungen().getId()<0)
                test.getTestEigenschaften().getGruppierungen().setId(0);
        change.setTestInhalt(test);
        change.setMode(ActivityChangeDto.CHANGE_MODE.TEST);
        String json = JSON.objToJson(change);
        change = JSON.jsonToObj(json,ActivityChangeDto.class);
        ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveChangeTest(change, login.getLoginToken()));
        testTree.addActivity(ret.getRetVal(),-1);
        testTree.workWithTest();
    }

    /**
     * An existing activity (positive id) keeps its own class, parent folder and id. A new one
     * takes its place from the tree node selected now: an activity node becomes its parent folder,
     * and a class node puts it at top level with folder 0. Any other node leaves the ids at their
     * defaults.
     */
    private ActivityChangeDto beforeSave() {
        ActivityChangeDto change = new ActivityChangeDto();
        if (a.getId()!=null && a.getId()>0) {
            change.setIdLk(a.getIDLK());
            change.setIdParentFolder( a.getIdParentFolder()!=null?a.getIdParentFolder():0);
            change.setIdAct(a.getId());
            return change;
        }
        Object data = testTree.getSelectedTestNode().get();
        // Parent Folder bestimmen
        if (data instanceof ActivityDto parent) {
            change.setIdLk(parent.getIDLK());
            change.setIdParentFolder(parent.getId() != null ? parent.getId() : 0);
        }
        if (data instanceof LehrerKlasseDto lk) {
            change.setIdLk(lk.getId());
            change.setIdLk(lk.getId());
            change.setIdParentFolder(0);
        }
        return change;
    }


    /*****************************************************************************************************************
     * FOLDER, TEST und LINK
     *****************************************************************************************************************/

    //-------------------------------------------------------------------------------------------------
    // weitere Hilfsfunktionen


    // lädt den Activitytyp mit einer Beschreibung
    private ActivitytypeBaseDto loadActivityType(String typ) {
        // Matches the description exactly and returns null when no loaded type has it.
        return activityTypes.stream().filter(t -> (t.getDescription().equals(typ))).findFirst().orElse(null);
    }

    // Wird beim selektieren einer Activity ausgeführt
    public void selectActivity(TestTreeNode node) {
        // Nodes that hold no activity leave a unchanged.
        if (node==null) return;
        Object data = node.get();
        if (data instanceof ActivityDto) a=(ActivityDto)data;
    }

    // erstellt für einen Knoten unter dem ausgewählt wurde eine Activity
    private ActivityDto createActivity(TestTreeNode node, String actType) {
        if (node==null) return null;
        a = new ActivityDto();
        Object data = node.get();
        if (data instanceof ActivityDto parent) {
            a.setIdParentFolder(parent.getId());
            a.setIDLK(parent.getIDLK());
        } else {
            if (data instanceof LehrerKlasseDto lk) {
                a.setIDLK(lk.getId());
            }
        }
        ActivitytypeBaseDto typ = loadActivityType(actType);
        // When the type is unknown, an error message is shown and the bare activity is returned
        // with no test prepared.
        if (typ==null) { DTO.err("err.msg.activityTypNotFound"); return a; }
        if (typ.getDescription().equals("Folder")) {
        } else if (typ.getDescription().equals("InetLink")) {
            a.setLink(new InetlinksBaseDto());
        } else if (typ.getDescription().equals("Test")) {
            prepareTest(a.getIdTest(),a.getIdParentFolder(),a.getIDLK());
        }
        return a;
    }


    //-----------------------------------------------------------------------------------------------------------------------------
    // Testname validation

    public void validateTestName(FacesContext context, UIComponent component, Object value){
        String val = (String) value;
        if (val.contains("/") || val.contains("\\")) {
            FacesMessage msg = new FacesMessage("Der Name darf keine Sonderzeichen enthalten!");
            throw new ValidatorException(msg);
        }
        for (TestsBaseDto t : initTestInfo.getTestsInFolder() ) {
            if (t.getId()!=test.getIdTest() && t.getName()!=null) {
                if (t.getName().equals(value)) {
                    FacesMessage msg = new FacesMessage("Dieser Name wird schon verwendet!");
                    throw new ValidatorException(msg);
                }
            }
        }
    }


    //---------------------------------------------------------------------------------------------------------------
    // Testdefaults

    public void loadDefaultConfig() {
        String defConf = confString("defaultTestConfig");
        defaultConfig = loadDefaultConfig(initTestInfo,defConf);
    }

    /**
     * Parses "name=json" entries joined by "<x>"; the split limit of 2 keeps any '=' inside the
     * JSON. Entries whose name is not an online test kind are dropped. Afterwards each online test
     * kind gets an object with any missing key filled in. For example, "SA={"gewichtung":2}"
     * yields gewichtung 2, visible taken from the kind, both shuffle flags true and the other
     * flags false.
     */
    public static HashMap<String, JSONObject> loadDefaultConfig(InitTestInfoDto initTestInfo, String defConf) {
        HashMap<String, JSONObject> defaultConfig = new HashMap<>();
        if (defConf!=null) {
            for (String d : defConf.split("<x>")) {
                String[] y = d.split("=", 2);
                BeurteilungsartGlobalDTO ba = null;
                try {
                    for (BeurteilungsartGlobalDTO c : initTestInfo.getOnlineTests()) {
                        if (c.getName().equals(y[0])) {
                            ba=c;
                            break;
                        }
                    }
                } catch (Exception e) { }
                if (ba!=null) {
                    defaultConfig.put(ba.getName(), new JSONObject(y[1]));
                }
            }
        }
        initTestInfo.getOnlineTests().forEach( ot -> {
            if(!defaultConfig.containsKey(ot.getName())) {
                JSONObject j = new JSONObject();
                defaultConfig.put(ot.getName(),j);
            }
            JSONObject j = defaultConfig.get(ot.getName());
            if(!j.has("gewichtung")) j.put("gewichtung",1);
            if(!j.has("visible"))    j.put("visible",ot.isVisible());
            if(!j.has("fragenMischen")) j.put("fragenMischen",true);
            if(!j.has("antwortMischen")) j.put("antwortMischen",true);
            if(!j.has("fixReihenfolge")) j.put("fixReihenfolge",false);
            if(!j.has("dontLeave")) j.put("dontLeave",false);
            if(!j.has("abzugBeiMehrfachantwort")) j.put("abzugBeiMehrfachantwort",false);
            if(!j.has("feedback")) j.put("feedback", FeedbackMode.NoFeedback);
            if(!j.has("onRamp")) j.put("onRamp", false);
            if(!j.has("focuslostOnSizeChange")) j.put("focuslostOnSizeChange", false);
        });
        return defaultConfig;
    }

    /**
     * Writes the inverse of the format that loadDefaultConfig parses; entries follow the map's key
     * order, and the whole string replaces the stored value.
     */
    public void storeDefaultConfig() {
        String defConf = "";
        for (String key : defaultConfig.keySet()) {
            String k = key + "=" + String.valueOf(defaultConfig.get(key));
            if (defConf.length()>0) defConf +="<x>";
            defConf+=k;
        }
        confSave("defaultTestConfig",defConf);
    }

    /**
     * Takes the current test's properties as the new default for its mode and stores the defaults
     * of all modes. The extra keys testBereiche and password are saved too, but loadTestDefault
     * does not read them back.
     */
    public void changeDefaultConfig() {
        TestEigenschaftsDto t = test.getTestEigenschaften();
        if (t==null) return;
        JSONObject j = new JSONObject();
        j.put("gewichtung",t.getGewichtung());
        j.put("visible", t.isVisible());
        j.put("fragenMischen", t.isFragenMischen());
        j.put("antwortMischen", t.isAntwortMischen());
        j.put("fixReihenfolge", t.isFixReihenfolge());
        j.put("feedback", t.getFeedback());
        j.put("testBereiche",testBereich);
        j.put("password", t.getPassword());
        j.put("dontLeave", t.isDontLeave());
        j.put("abzugBeiMehrfachantwort",t.isAbzugBeiMehrfachantwort());
        j.put("feedback", t.getFeedback());
        j.put("onRamp",t.isOnRamp());
        j.put("dontLeave",t.isDontLeave());
        j.put("focuslostOnSizeChange",t.isFocuslostOnSizeChange());
        defaultConfig.put(t.getMode(),j);
        storeDefaultConfig();
    }

    /**
     * Returns the running number for the next test of a kind, which is the stored count plus one.
     * For example, a pair (3, "SA") gives 4, and a kind with no pair gives 1.
     */
    private int loadTestAnzahlInKlasse(List<PairIntString> anzahlList, String mode) {
        for (PairIntString pair : initTestInfo.getTestTypes()) {
            if (pair.getVal2().equals(mode)) return pair.getVal1()+1;
        }
        return 1;
    }

    /**
     * Defaults are reloaded first and applied to the test properties last, after the name,
     * visibility and groups are set.
     */
    public void onChangeTestmode() {
        TestEigenschaftsDto t = test.getTestEigenschaften();

        loadDefaultConfig();

        // Matches names of the automatic form "<number>. <kind>" for any online test kind, with
        // Pattern.quote escaping regex characters in kind names. Only such names or a missing name
        // are replaced, so a name the user typed survives a mode change.
        Pattern p = Pattern.compile("^\\d+\\. (?:("+
                initTestInfo.getOnlineTests().stream()
                        .map(ba -> Pattern.quote(ba.getName()))
                        .collect(Collectors.joining(")|("))
                +"))"+"$");
        if (t.getName()==null || p.matcher(t.getName()).find()) {
            int anz = loadTestAnzahlInKlasse(initTestInfo.getTestTypes(), t.getMode());
            if (t.getMode()!=null) t.setName(anz + ". " + t.getMode());
        }
        a.setVisible(t.isVisible());
        // A test always keeps at least one group; gruppenzahl and testBereich mirror its groups and layout.
        if (test.getTestGruppen().size()==0) {
            TestGruppeDto g = new TestGruppeDto();
            g.setGruppenName("Gruppe 1");
            test.getTestGruppen().add(g);
        }
        gruppenzahl = "" + test.getTestGruppen().size();
        testBereich = TestBereiche.eigene(test);
        loadTestDefault(t);
    }

    /**
     * Applies the stored defaults only when the mode exists in the class's schema or the default
     * schema and has an entry in defaultConfig. The typed getters throw JSONException on a missing
     * key, which the key filling in loadDefaultConfig prevents.
     */
    public void loadTestDefault(TestEigenschaftsDto t) {
        if (t == null) return;
        if (t.getMode()==null) return;
        BeurteilungsartDTO ba = initTestInfo.getSchema().getBeurteilungsartHash().get(t.getMode());
        if (ba==null) ba = initTestInfo.getDefaultSchema().getBeurteilungsartHash().get(t.getMode());
        if (ba==null) return;
        if (!defaultConfig.containsKey(t.getMode())) return;
        JSONObject j = defaultConfig.get(t.getMode());

        t.setGewichtung(j.getDouble("gewichtung"));
        t.setVisible(j.getBoolean("visible"));
        t.setFragenMischen(j.getBoolean("fragenMischen"));
        t.setAntwortMischen(j.getBoolean("antwortMischen"));
        t.setFixReihenfolge(j.getBoolean("fixReihenfolge"));
        t.setAbzugBeiMehrfachantwort(j.getBoolean("abzugBeiMehrfachantwort"));
        t.setFeedback(j.getEnum(FeedbackMode.class,"feedback"));
        t.setOnRamp(j.getBoolean("onRamp"));
        t.setDontLeave(j.getBoolean("dontLeave"));
        t.setFocuslostOnSizeChange(j.getBoolean("focuslostOnSizeChange"));
    }

    /**
     * Groupings that have id 0 get distinct negative ids so they can be told apart when matched by
     * id. For example, three of them become -1, -2 and -3; saveTest turns these back into 0.
     */
    private void prepareTest(int idTest, int idParent, int idLk) {
        initTestInfo = DTO.get(editService.tests.loadInitTestInfo(idTest, idParent, idLk, login.getLoginToken()));
        int i=-1;
        for (GruppierungsDto gr : initTestInfo.getGruppierungen()) {
            if (gr.getId()==0) gr.setId(i--);
        }
        test = initTestInfo.getTest();
        testBereiche = new TestBereiche(initTestInfo.getTestbereiche(),test);
        test.getTestEigenschaften().setIdLk(idLk);
    }


    //------------------------------------------------------------------------------------------

    public double calcGruppenSumme(TestGruppeDto g) {
        // Adds up TestTreeBean.calcTestSum over the group's areas in order; a group with no areas
        // gives 0.
        double sum = 0;
        for (TestBereichDto b : g.getBereiche()) {
            sum+= TestTreeBean.calcTestSum(b);
        }
        return sum;
    }

    /**
     * Concatenates the questions of all the group's areas, area by area.
     */
    public List<TestFrageDto> loadTestFragen(TestGruppeDto g) {
        List<TestFrageDto> ret = new Vector<>();
        for (TestBereichDto b : g.getBereiche()) {
            ret.addAll(TestFragen.loadTestfragen(b));
        }
        return ret;
    }


    //-------------------------------------------------------------------------------------------
    // Gruppen
    public List<GroupModes> getGroupModes () {
        return Arrays.asList(GroupModes.values());
    }

    public void onChangeGruppierung() {
        System.out.println();
    }

    // Erstellt ein Testbereich für jede Gruppe, der aus dem BereichString entnommen wird
    public void onChangeBereich() {
        if (testBereich==null) testBereich="";
        String[] bereicheArray = testBereich.split(",");
        int len = testBereich.isEmpty()?0:bereicheArray.length;

        // Compared before any group is trimmed below.
        boolean eigene = testBereich.equals(TestBereiche.eigene(test));
        // Überprüfen ob Fragen in einem Bereich vorhanden
        for (TestGruppeDto g: test.getTestGruppen())  {
            // Aborts with an error as soon as a group's areas hold any question and the text is not
            // the test's own layout; groups after it stay unchanged.
            if (!eigene && g.getBereiche().stream().map(b -> b.getGruppierungen()).flatMap(Collection::stream).flatMap(gr -> gr.getTestFragen().stream()).count()>0) {
                DTO.err("err.msg.activity.bereicheNotPossible");
                return;
            }
            // überprüfen ob Bereiche gelöscht werden müssen
            if (g.getBereiche().size()>len)
                while (len<g.getBereiche().size())
                    g.getBereiche().remove(len);
        }

        int i=0;
        if (len==0) return;

        for (String ber : bereicheArray) {
            // Name, Prozent und Mindestprozent des Bereichs auslesen
            String[] x = ber.split("-");
            String bereich = x[0];
            double proz=0;
            double minProz=0;
            try {
                proz = Double.parseDouble(x[1]);
            } catch (Exception e) {};
            try {
                minProz = Double.parseDouble(x[2]);
            } catch (Exception e) {};
            // Hier wird nun die Bereichsverteilung ermittelt
            for (TestGruppeDto g: test.getTestGruppen())  {
                TestBereichDto b;
                if (g.getBereiche().size()>=i+1) {
                    b=g.getBereiche().get(i);
                } else {
                    b = new TestBereichDto();
                    b.setIdGruppe(g.getId());
                    g.getBereiche().add(b);
                }
                b.setName(bereich);
                b.setProzentBereich(proz);
                b.setProzentForPositiv(minProz);
            }
            i++;
        }
    }

    // Erstellt eine Default-TestGruppe, wenn sich die Gruppenanzahl ändert
    public void onChangeTestGruppe() {
        if (a==null) return;
        if (test == null) return;
        // For example, "2" with three groups removes the group at index 2, while "2" with one
        // group adds "Gruppe 2". onChangeBereich then gives new groups the same areas as the
        // others.
        int anz = Integer.parseInt(gruppenzahl);
        if (test.getTestGruppen().size()>anz) {
            for (int i=test.getTestGruppen().size()-1; i>=anz; i--) {
                test.getTestGruppen().remove(i);
            }
        } else {
            for (int i=test.getTestGruppen().size(); i<anz; i++) {
                TestGruppeDto g = new TestGruppeDto();
                g.setGruppenName("Gruppe "+(i+1));
                g.setIdTest(test.getIdTest());
                test.getTestGruppen().add(g);
            }
        }
        onChangeBereich();
    }

    public List<FeedbackMode> getFeedbackModes() {
        return Arrays.asList(FeedbackMode.values());
    }

    public ShowTestResults[] loadShowTestResults() {
        return ShowTestResults.values();
    }


    // Load Onlinetests für Beurteilungsschema
    public List<String> getOnlineTests() {
        // When no schema is loaded yet, generic init info is fetched with ids 0 and replaces the
        // field.
        if (initTestInfo.getSchema()==null) initTestInfo=DTO.get(editService.tests.loadInitTestInfo(0,0,0,login.getLoginToken()));
        return initTestInfo.getOnlineTests().stream().map(ta -> ta.getName()).collect(Collectors.toList());
    }

    /**
     * Looks up "createtest.feedback." plus the enum name in the login language; any failure yields
     * an empty string.
     */
    public String fb(FeedbackMode f) {
        try {
            return config.textFromBundle("createtest.feedback." + f, login.getLanguage(), "edit");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On-ramp mode excludes both a fixed order and question shuffling; changeReihenfolge applies
     * the same rule the other way round.
     */
    public void changeOnRamp() {
        TestEigenschaftsDto t = test.getTestEigenschaften();
        if (t.isOnRamp()) {
            t.setFixReihenfolge(false);
            t.setFragenMischen(false);
        }
    }

    public void changeReihenfolge() {
        TestEigenschaftsDto t = test.getTestEigenschaften();
        if (t.isFixReihenfolge() || t.isFragenMischen()) {
            t.setOnRamp(false);
        }
    }

}
