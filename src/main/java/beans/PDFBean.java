/*
 * Backs a print dialog: a caller passes the object to print through setPrintObject, the page binds
 * the output options, and print turns them into a string map of parameters. print then hands the
 * object and a matching map function to ImportExportBean.export. Categories, question lists and
 * single questions use ExportMapService mappers. An activity that points to a test is first built
 * into an ExportTestV1 by load_test_dto_v1, together with the selected attempts, and then passed
 * through the identity mapper map_test_v1. load_test_dto_v1 reads the results that setPrintObject
 * stored and the idVersuche list, so setPrintObject must run before print. exportPrintLk is a
 * separate path that exports a LehrerKlasseDto by its id.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.edit.dto.testresult.VersuchResultDto;
import at.letto.edit.restclient.EditService;
import at.letto.export.dto.ExportIdV1;
import at.letto.export.dto.tests.ExportTestStudentDto;
import at.letto.export.dto.tests.ExportTestV1;
import at.letto.export.dto.tests.TestFragenStudentDto;
import at.letto.security.LettoToken;
import at.letto.tools.tex.Tex;

import beans.login.LoginEdit;

import conf.Config;
import conf.ConfigUser;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import mapper.ExportTestMapper_V1;

import org.mapstruct.factory.Mappers;

import service.export.ExportMapService;
import service.export.ImportExportBean;

@Named("pdf")
@ViewScoped
@Getter
@Setter
public class PDFBean extends EditBase implements Serializable {

    @Serial
    private static final long serialVersionUID = -1;

    @Inject
    private LoginEdit login;
    @Inject
    private Config config;
    @Inject
    private ConfigUser configUser;
    @Inject
    private ImportExportBean export;
    @Inject
    ErrMsg err;

    private TestResultsDto testResults;   // Ergebnisse eines Test wenn es sich um ein Test handelt
    /**
     * Every setPrintObject call replaces this with a fresh empty list, so attempts selected for an
     * earlier object are dropped. load_test_dto_v1 turns each entry into one exported student.
     */
    private List<VersuchResultDto> idVersuche = new Vector<>(); // Liste aller selektierten Versuche

    // Mappers für verschiedene Versionen
    ExportTestMapper_V1 testMapper_v1 = Mappers.getMapper(ExportTestMapper_V1.class);

    // MicroServices die verwendet werden
    private EditService editService;

    /** getter: wird beim Druck als Objekt verwendet */
    private Object printObject;
    public void setPrintObject(Object printObject) {
        this.printObject = printObject;

        // Test oder Selbsttest gefunden
        testResults = null;
        idVersuche = new Vector<>();
        // Results are loaded only for an ActivityDto with a positive test id. Any other object, or
        // an activity without a test, leaves testResults null.
        if (printObject instanceof ActivityDto a && a.getIdTest()>0) {
            TestResultsDto results = DTO.get(editService.tests.loadTestResults(a.getIdTest(), true, false, false, login.getLoginToken()));
            // nur wenn auch Versuche in der Gruppe vorhanden sind
            // Ergebnisse der Versuche für den Druck speichern
            if (results.getGruppen().stream().map(g -> g.getVersuche()).flatMap(Collection::stream)
                    .filter(v -> v.getId()>0).count()>0) {
                // The results are kept only when at least one attempt across all groups has a
                // positive id. For example, groups that hold only attempts with id 0 leave
                // testResults null.
                testResults = results;
            }
        }
    }

    // Parameter Ausgabe:
    private static final int ausgPdf = 0;
    private static final int ausgTex = 1;
    /**
     * ausgTyp holds ausgPdf (0) or ausgTex (1). print sends target pdf only for 0, and any other
     * value gives tex.
     */
    private int ausgTyp = ausgPdf;
    /**
     * print maps ausgArt to a print mode: 1 gives PRINTERGEBNIS, 2 PRINTFORMEL and 3 PRINTINFO. 0
     * and any unmapped value fall back to PRINTFRAGE.
     */
    private int ausgArt = 0;
    /**
     * The dataset definition as the user types it, 1-based and parsed by getDatasetNumbers, so the
     * default 1 selects index 0. It is passed unparsed as print_datasets.
     */
    private String datasets = "1";
    private boolean rekursiv = true;
    private boolean newPage = false;
    private boolean line = false;
    private boolean subcat;

    private ExportMapService exportMapService;


    /** die Seite wird gerade erzeugt */
    @PostConstruct
    public void init() {
        // editService must be set here, because setPrintObject and print both call into it.
        exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        editService = getConfig().getMicroServiceConfiguration().getEditService();
    }

    /** Druckprozess im Hintergrund starten und PDF im Browser oder TEX im Editor anzeigen */
    public void print() {
        // The definition is parsed first so that a malformed entry reports
        // err.msg.pdf.pageNumbers. The parameter map below still gets the unparsed string.
        getDatasetNumbers(datasets);
        Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
        if (ausgArt==1) printmode=Tex.PRINTMODE.PRINTERGEBNIS;
        if (ausgArt==2) printmode=Tex.PRINTMODE.PRINTFORMEL;
        if (ausgArt==3) printmode=Tex.PRINTMODE.PRINTINFO;

        // An empty selection stops here, before any service call is made.
        if (printObject==null) {
            DTO.err("err.msg.pdf.notSelected");
            return;
        }

        // A new ExportMapService is built for each print from the current microservice
        // configuration and passed to the export as the mapper source.
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());

        // All values are strings: ints and booleans are converted by string concatenation, so
        // rekursiv true becomes "true".
        Map<String,String> print_params = new HashMap<>();
        // Standard Parameter zum Druck
        print_params.put("print_printmode", printmode.toString());
        print_params.put("print_ausgTyp",""+ausgTyp);
        print_params.put("print_ausgArt",""+ausgArt); // Fragentext, Ergebnis, usw.
        print_params.put("print_datasets",datasets);
        print_params.put("print_rekursiv",""+rekursiv);
        print_params.put("print_newPage",""+newPage);
        print_params.put("print_line",""+line);
        print_params.put("print_subcats",""+subcat);
        print_params.put("delaytime", "");
        print_params.put("target", (ausgTyp==ausgPdf)?"pdf":"tex");

        // zusätzliche latex parameters
        print_params.put("docEndParameter",         configUser.getUserconf().getDocEndParameter());
        // The LaTeX document hooks are copied from the user's configuration under keys of the same
        // names.
        print_params.put("docInitParameter",        configUser.getUserconf().getDocInitParameter());
        print_params.put("docStartParameter",       configUser.getUserconf().getDocStartParameter());
        print_params.put("docInitQuestionParameter", configUser.getUserconf().getDocInitQuestionParameter());
        print_params.put("docInitTestParameter",    configUser.getUserconf().getDocInitTestParameter());
        print_params.put("docStartQuestionParameter",configUser.getUserconf().getDocStartQuestionParameter());
        print_params.put("docStartTestParameter",   configUser.getUserconf().getDocStartTestParameter());

        // Zusätzliche Variablen für die Fragen
        String tex_question = DTO.get(editService.conf.loadGlobal("moodle.sty", String.class, login.getLoginToken()));
        // tex_question carries the global moodle.sty setting, loaded through the edit service with
        // the login token.
        print_params.put("tex_question", tex_question);

        // Each type picks its own map function. An object that is none of these four types falls
        // through with no export and no message.
        if (printObject instanceof CategoryTreeDto) {
            CategoryTreeDto c = (CategoryTreeDto) printObject;
            export.export(ExportMapService::map_cat_v1, exportMapService, c,
                    "Druck "+c.getName(), print_params);
        } else if (printObject instanceof QuestionListDTO) {
            QuestionListDTO ql = (QuestionListDTO) printObject;
            export.export(ExportMapService::map_question_v1, exportMapService, ql,
                    "Druck "+ql.getName(), print_params);
        } else if (printObject instanceof QuestionDTO) {
            QuestionDTO q = (QuestionDTO) printObject;
            export.export(ExportMapService::map_questionDto_v1, exportMapService, q,
                    "Druck "+q.getName(), print_params);
        } else if (printObject instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) printObject;
            // Only activities with a positive test id are printed; any other activity gets a
            // warning.
            if (a.getIdTest()>0) {
                // Tests/Studienzeitplan/..
                ExportTestV1 test = load_test_dto_v1(a, login.getToken());

                // The test is already fully built, so this bean serves as the mapper source and
                // map_test_v1 passes the test through unchanged.
                export.export(PDFBean::map_test_v1, this, test,
                        "Druck "+a.getName(), print_params);
            } else {
                // Testaktivitäten, Arbeitsaktivität
                DTO.warn("Noch nicht implementiert","");
            }
        }
    }

    // Export LK ------------------------------------------------------------------------------------------
    /** Export LK suchen lehrerKlasse */
    public void exportPrintLk(Object printObject) {
        // Only delaytime and target are set here; no dataset or LaTeX options are sent with this
        // export.
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        Map<String,String> print_params = new HashMap<>();
        print_params.put("delaytime", "");
        print_params.put("target", "pdf");
        // A LehrerKlasseDto with id 0 or below, or any other object, reports err.msg.no.lk.object
        // instead of exporting.
        if (printObject instanceof LehrerKlasseDto && ((LehrerKlasseDto)printObject).getId()>0) {
            LehrerKlasseDto lk = (LehrerKlasseDto)printObject;
            // Only the id and the print_katalog key are handed over, not a mapped object.
            export.export(
                    new ExportIdV1(lk.getId(), "print_katalog"),
                    "Druck "+lk.getName(), print_params);
        } else err.err("err.msg.no.lk.object");
    }

    // Export Mapper ---------------------------------------------------------------------------------
    public ExportTestV1 map_test_v1(ExportTestV1 t, LettoToken token) {
        // This identity mapper fits the (object, token) shape that export expects. It ignores the
        // token because load_test_dto_v1 has already loaded everything.
        return t;
    }

    // Holen der Daten für den Druck von Test/Selbsttests
    public ExportTestV1 load_test_dto_v1(ActivityDto a, LettoToken token) {
        // The test content is loaded with the raw token string, and its properties are mapped to
        // ExportTestV1 using a fresh CycleAvoidingMappingContext for each call.
        TestInhaltDto t = DTO.get(editService.tests.loadTestInhalt(a.getIdTest(), token.getToken()));
        // Übertragen des Tests und der Fragen
        ExportTestV1 test = testMapper_v1.map(t.getTestEigenschaften(), new CycleAvoidingMappingContext());

        // Übertragen der Versuche
        List<ExportTestStudentDto> students = new Vector<>();
        // When idVersuche is not empty, this step needs testResults to find group names, so it
        // relies on setPrintObject having stored results for this activity.
        idVersuche.forEach(v-> { // über alle Versuche starten
            // Studentgruppe für den Ergebnisexport bestimmen
            String gruppe = testResults.getGruppen().stream().filter(g->g.getIdGruppe()==v.getIdGruppe())
                        .map(g->g.getName()).findFirst().orElse("");
            // The group name comes from the first group whose idGruppe matches the attempt, or is
            // empty when none matches. Each attempt detail becomes one TestFragenStudentDto that
            // links the user, the test question and the detail id.
            ExportTestStudentDto s = new ExportTestStudentDto(v.getFullname(), v.getIdUser(), gruppe, v.getStartDatum(),
                v.getDetails().stream()
                        .map(td->new TestFragenStudentDto(v.getIdUser(), td.getIdTestFrage(), td.getId()))
                        .collect(Collectors.toList())
            );
            students.add(s);
        });
        // The students list is replaced, not merged; with no selected attempts it becomes an empty
        // list.
        test.setStudents(students);
        return test;
    }

    /**
     * Turns a 1-based definition into 0-based indices. Semicolons count as commas and all
     * whitespace is dropped, so "1-3; 5" yields 0,1,2,4, and any text containing all yields 0 to
     * 39.
     */
    public Vector<Integer> getDatasetNumbers(String dsDef) {
        Vector<Integer> erg = new Vector<>();
        String t = dsDef.replaceAll(";", ",");
        // Alle Leerzeichen entfernen
        t = t.replaceAll("\\s","");
        if (t.contains("all")) {
            // 0 bis 39
            for (int i=0; i<=39; i++) erg.add(i);
        } else {
            // On a bad number the error is reported and the indices parsed so far are returned, so
            // "2,x" gives [1]. An empty definition or an open range such as "3-" also fails,
            // because Integer.parseInt receives an empty string.
            try {
                String[] p = t.split(",");
                for (int i=0; i<p.length; i++) {
                    if (p[i].contains("-")) {
                        // Sequenz
                        int b = Integer.parseInt(p[i].split("-", -1)[0]);
                        int e = Integer.parseInt(p[i].split("-", -1)[1]);
                        // A reversed range such as 5-3 adds nothing, and duplicates from
                        // overlapping parts are kept.
                        for (int j=b; j<=e; j++) erg.add(j-1);
                    } else {
                        // Einzelner Wert
                        erg.add(Integer.parseInt(p[i])-1);
                    }
                }
            } catch (NumberFormatException e) {
                DTO.err("err.msg.pdf.pageNumbers");
            }
        }
        return erg;
    }

    public boolean isRekursivVisible() {
        // Only category trees offer the recursive option.
        return (printObject instanceof CategoryTreeDto);
    }

    /**
     * Returns an HTML icon tag followed by the name. TestEigenschaftsDto is checked before
     * ActivityDto.
     */
    public String getName() {
        if (printObject instanceof CategoryTreeDto) {
            CategoryTreeDto c = (CategoryTreeDto) printObject;
            return "<i class=\"pi pi-folder-open yellow\"></i> " + c.getName();
        } else if (printObject instanceof QuestionListDTO) {
            QuestionListDTO ql = (QuestionListDTO) printObject;
            return "<i class=\"pi pi-file-o green\"></i> " + ql.getName();
        } else if (printObject instanceof QuestionDTO) {
            QuestionDTO q = (QuestionDTO) printObject;
            return "<i class=\"pi pi-file-o green\"></i> " + q.getName();
        } else if (printObject instanceof TestEigenschaftsDto) {
            TestEigenschaftsDto t = (TestEigenschaftsDto) printObject;
            return "<i class=\"pi pi-book black\"></i> " + t.getName();
        } else if (printObject instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) printObject;
            return "<i class=\"pi pi-book black\"></i> " + a.getName();
        }
        // Fallback text for null or for any other type.
        return "Nichts definiert!";
    }

    public boolean isTest() {
        // True only for a TestEigenschaftsDto; an ActivityDto that points to a test returns false.
        return (printObject instanceof TestEigenschaftsDto);
    }


}
