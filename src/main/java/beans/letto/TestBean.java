/*
 * Runs a student's test session in a JSF page: it loads a test and the user's attempts, starts or
 * reopens an attempt, moves between questions, saves or scores answers, and manages files handed
 * in for a question. The data comes from the edit service's testStudent client, and the bean keeps
 * the current attempt (testVersuch) and the current question (td together with idDetail) as shared
 * state. Every navigation method sets a view through viewMangement and then tells the browser, via
 * a PrimeFaces script call to loadTestDetail, which detail to render. A test must be loaded with
 * loadTest, and init must have created editService, before the start, open, save and file methods
 * can work.
 */
package beans.letto;

import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.FeedbackVersuch;
import at.letto.edit.dto.renderedQuestion.FileOnFileSystemDto;
import at.letto.edit.dto.test.TestVersucheAndTest;
import at.letto.edit.restclient.EditService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import beans.EditBase;
import beans.letto.testBeanComponents.AnswerCheckMethods;
import beans.letto.testBeanComponents.Polling;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;

import com.google.common.util.concurrent.AtomicDouble;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

/**
 * There is one instance per HTTP session, so the attempt and the current question carry over
 * between requests; pages reach the bean under the name "tests".
 */
@SessionScoped
@Named("tests")
public class TestBean extends EditBase implements Serializable {

    /**
     * Provides the user id and the login token that every service call and every client script
     * below passes on.
     */
    @Inject private @Getter @Setter LoginEdit             login;
    @Inject private @Getter @Setter ViewMangement         viewMangement;
    @Inject protected @Getter @Setter Config              config;

    /**
     * Not injected: init takes it from the microservice configuration, so it is null until init
     * has run.
     */
    protected @Getter @Setter EditService editService;

    // Variablen für den Test
    private @Getter @Setter List<TestVersuchDto>     testVersuche;
    /**
     * The attempt in progress; clearTest, windowChange and loadTest (through clearTest) set it
     * back to null.
     */
    private @Getter @Setter TestVersuchDto           testVersuch;
    private @Getter @Setter TestEigenschaftsDto      test;
    private @Getter @Setter BeurteilungsconfigDTO    schema;
    /**
     * Sent unchanged to createTestVersuch when an attempt starts.
     */
    private @Getter @Setter String                   testPassword="";
    /**
     * Id of the question detail currently shown, where 0 means none is loaded; handleFileUpload
     * and delFileFromServer refuse to work while it is 0.
     */
    private @Getter @Setter int                      idDetail=0;
    private @Getter @Setter TestDetailDto            td;                  // aktuell geladenes TestDetail
    private @Getter @Setter Polling                  polling;
    /**
     * Only openTestVersuchByID sets this, and only for tests with a fixed question order; it
     * counts every detail across all areas.
     */
    private @Getter @Setter int                      anzahlFragen;
    /**
     * When false, selQuestionBereich ignores jumps to another question while the attempt is still
     * open.
     */
    private @Getter @Setter boolean                  validation=true;
    private @Getter @Setter List<FileOnFileSystemDto>  filesOnFilesystem;

    @PostConstruct
    @Override
    public void init() {
        // Runs once after injection, so config is already set here.
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        polling = new Polling(this);
    }

    /** Einen Test mit allen Testversuchen des Benutzers laden
     * @param idTest id des Tests, der geladen werden soll
     * @return true wenn der Test geladen werden konnte
     */
    public boolean loadTest( int idTest ) {
        // Clears test, schema and attempt first, so a failed load leaves test null instead of
        // holding the previous test.
        clearTest();
        // A null from DTO.get counts as failure; on success both the attempt list and the test
        // properties are replaced together.
        TestVersucheAndTest ret = DTO.get(editService.testStudent.loadTestVersucheByTestAndUser( idTest, login.getToken().getIdUser().intValue(), login.getLoginToken() ));
        if ( ret == null ) return false;
        testVersuche = ret.getTestVersuche();
        test = ret.getTestEigenschaften();

        return true;
    }

    /**
     * Startet den Test
     */
    public void startTest() {
        // -1 is passed as the group id when no group is chosen.
        startTestByGroupID(-1);
    }
    public String startTestByGroupID(int idGruppe) {
        if ( test == null ) return "";

        // Reloads the test by its own id so that the attempt list and properties are current
        // before a new attempt is created.
        boolean loadTestOk=loadTest(test.getId());
        if(!loadTestOk) return "Test konnte nicht geladen werden";

            int idUser = login.getToken().getIdUser();
            HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
            // Returns null when the header is missing, and that null is sent to the service.
            String ip = request.getHeader("X-Real-IP");

            // On a failed response DTO.check shows the message and the method ends before
            // testVersuch is changed.
            DtoAndMsg<TestVersuchDto> res = editService.testStudent.createTestVersuch(test.getId(), idUser, idGruppe, testPassword, ip, login.getLoginToken());
            if ( !DTO.check(res) ) return "";
            testVersuch = res.getData();

        /* anzeigen, mit erster Frage */
        viewMangement.setViewName("tests/testfrage", "form_questList","tests","openTestVersuchByID",new Object[]{testVersuch.getId()});

        try {
            // Opens the first detail of the first area. If the attempt has no areas or details,
            // the lookup throws, the catch swallows it, and td and idDetail keep their earlier
            // values.
            td = testVersuch.getBereiche().get(0).getTestDetails().get(0);
            int idTd = ( testVersuch.getBereiche().get(0).getTestDetails().get(0) ).getId();
            idDetail = idTd;
            String pathProjekte = completePath("pathProjekte");
            loadFilesOnFileSystem(td,pathProjekte);
            // The token is quoted into the script so the browser can fetch the detail itself.
            PrimeFaces.current().executeScript("loadTestDetail(" + idTd + ",'" + login.getLoginToken() + "');");
        } catch ( Exception e ) { }

        //Fullscreen-api
        if(test.isFocuslostOnSizeChange() && !testVersuch.isFinished())
            PrimeFaces.current().executeScript("fullscreen();");

        return "";
    }

    /**
     * Einen bestehenden Testversuch wieder öffnen und fortsetzen
     */
    public void openTestVersuchByID(int idVersuch) {
        // Its result is not used.
        login.getToken().getIdUser();
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        String ip = request.getHeader("X-Real-IP");
        // test must already be loaded, because its id goes into the request.
        DtoAndMsg<TestVersuchDto> res = editService.testStudent.openTestVersuchByID(idVersuch, test.getId(), ip, login.getLoginToken());
        if ( !res.checkOk() ) {
            String msg = res.getMsg().getMeldung();
            List<String> details = res.getMsg().getDetails();
            if (msg == null) msg = "";
            // A timing error opens its own view and registers this method with the same attempt id
            // so the view can retry.
            if (msg.equals("err_test_time_error")) {
                viewMangement.setViewName("tests/testTimeErr", "tests", "openTestVersuchByID", idVersuch);
            } else if (msg.equals("err_test_versuch_not_existing")) {
                // The service may name the missing attempt in the first detail; with no details
                // the message gets an empty string.
                DTO.err("err.msg.versuch.notfound",details.size()>0?details.get(0):"");
            } else if (msg.equals("err_test_versuch_no_results")) {
                DTO.check(res);
            } else {
                DTO.check(res);
            }
            return;
        }
        TestVersuchDto v = res.getData();

        testVersuch = v;

        // A finished attempt without any areas has nothing to show, so results are switched off
        // for this test before the result view opens.
        if ( v.getBereiche().size() == 0 && v.isFinished() ) {
            test.setTestResults(ShowTestResults.KEINE_ERGEBNISSE);
            viewMangement.setViewName("tests/testresult", "tests", "windowChange");
            return;
        }

        // An attempt closed by a focus loss sends the user back to the start page and is not
        // reopened.
        if ( v.isFocusLost() ) {
            viewMangement.setViewName("tests/testStart", "tests", "windowChange");
            return;
        }

        String protokoll = v.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        // Each reopen appends one line to the protocol: "E:" with the date when the attempt is
        // finished, otherwise "F:" with the time. The attempt is then saved with that line.
        if (v.isFinished()) protokoll += "E:" + Datum.simpleDateFormat.format(new Date()) + "\n";
        else protokoll += "F:" + Datum.simpleTimeFormat.format(new Date()) + "\n";

        v.setFocusLostProtokoll(protokoll);
        editService.testStudent.saveTestVersuch(v,login.getLoginToken());

        int idTd = 0;

        if ( test.isFixReihenfolge() ) {
            int first = -1;
            try {
                // A value that is missing or not a number leaves first at -1, which selects the
                // first unanswered detail instead.
                first = Integer.parseInt(testVersuch.getIndexStartQuestion());
            } catch ( Exception e ) {}
            if (first >= 0) {
                // k counts only areas that have at least one detail. Example: first = 2 with areas
                // A (2 details), B (none), C (1) and D (1) gives A as 0, C as 1 and D as 2, so the
                // first detail of D is opened.
                int k = 0;
                // pro Bereich wird nur das erste TestDetail geprüft
                for (TestBereichDetailsDto b : testVersuch.getBereiche()) {
                    Iterator<TestDetailDto> details = b.getTestDetails().iterator();
                    if (details.hasNext()) {
                        TestDetailDto td = details.next();
                        if (k++ == first) {
                            this.td = td;
                            idTd = td.getId();
                        }
                    }
                    if (idTd > 0) break;
                }
            } else {
                // Picks the first detail, in area order, that has no stored answer JSON; if every
                // detail has one, idTd stays 0 and the finish view opens.
                Optional<TestDetailDto> firstTd = testVersuch.getBereiche().stream()
                        .map(b -> b.getTestDetails())
                        .flatMap(Collection::stream)
                        .filter(td -> Cmd.isEmpty(td.getTestAntwortJson()))
                        .findFirst();
                if (firstTd.isPresent()) {
                    this.td = firstTd.get();
                    idTd = this.td.getId();
                }
            }
            this.anzahlFragen = (int) testVersuch.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(Collection::stream).count();
        } else {
            try {
                // Without a fixed order the attempt always reopens at the first detail; an empty
                // attempt leaves idTd at 0.
                td = testVersuch.getBereiche().get(0).getTestDetails().get(0);
                idTd = (testVersuch.getBereiche().get(0).getTestDetails().get(0)).getId();
            } catch ( Exception e ) {}
        }

        idDetail = idTd;

        // A positive id means a question was found; 0 sends the user to the finish page with
        // closeTestMsg as its action.
        if ( idTd > 0) {
            String pathProjekte = completePath("pathProjekte");
            loadFilesOnFileSystem(td,pathProjekte);
            viewMangement.setViewName("tests/testfrage", "form_questList","tests","openTestVersuchByID",new Object[]{testVersuch.getId()});
            PrimeFaces.current().executeScript("loadTestDetail(" + idTd + ",'" + login.getLoginToken() + "');");

            //Fullscreen-api
            if(test.isFocuslostOnSizeChange() && !testVersuch.isFinished())
                PrimeFaces.current().executeScript("fullscreen();");
        } else {
            viewMangement.setViewName("tests/testFinish", "tests", "closeTestMsg", (Object[]) null);
        }
    }

    /**
     * Also drops the current attempt, but leaves testVersuche, td and idDetail as they were.
     */
    public void clearTest() {
        test = null;
        schema = null;
        clearTestVersuch();
    }

    public void clearTestVersuch() {
        testVersuch = null;
    }

    /* mit der aktuellen Testfrage fortfahren */
    public void continueTest() {
        viewMangement.setViewNameNoStackBack("tests/testfrage");
        // The token is read by the browser script getToken() here instead of being written into
        // the script text.
        PrimeFaces.current().executeScript("loadTestDetail(" + idDetail + ", getToken());");
    }

    public void selQuestionBereichRemote() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String nrTxt = params.get("nr");
            String berTxt = params.get("berNr");
            // The browser sends the question index as "nr" and the area index as "berNr"; a
            // missing or non-numeric value throws, the stack trace is printed, and nothing is
            // selected.
            int nr = Integer.parseInt(nrTxt);
            int berNr = Integer.parseInt(berTxt);
            selQuestionBereich(nr, berNr);
        } catch (Exception e) {e.printStackTrace(); }

    }

    public void informQuestionList() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String idTd = params.get("idTd");
            String answer = params.get("answer");
            // The browser reports an answer it has already stored, so only the local copy is
            // updated here and no save call is made.
            int id = Integer.parseInt(idTd);

            TestAntwortDto a = JSON.jsonToObj(answer, TestAntwortDto.class);
            // Every detail with this id gets both the raw JSON and the parsed answer, so later
            // comparisons in saveAnswer see the new JSON.
            testVersuch.getBereiche().stream()
                    .map(b -> b.getTestDetails())
                    .flatMap(Collection::stream)
                    .filter(td -> td.getId() == id)
                    .forEach(td -> {
                        td.setTestAntwortJson(answer);
                        td.setTestAntwort(a);
                    });
            // A lambda cannot reassign a local double, so the two sums are kept in AtomicDouble
            // holders. ist adds the points reached per answered detail and soll adds the possible
            // points of every detail.
            AtomicDouble soll = new AtomicDouble(0.0);
            AtomicDouble ist = new AtomicDouble(0.0);
            testVersuch.getBereiche().stream()
                    .map(b -> b.getTestDetails())
                    .flatMap(Collection::stream)
                    .forEach(td -> {
                        ist.addAndGet(td.getTestAntwort() != null ? td.getTestAntwort().getPoints() : 0.0);
                        soll.addAndGet(td.getPoints());
                    });
                double proz = 0d;
                try {
                    // Example: ist 7.5 and soll 10 give 0.75. Double division never throws, so
                    // soll 0 is checked here and gives 0.
                    proz = soll.get() > 0 ? ist.get()/soll.get() : 0d;
                } catch ( Exception e ) {}
            // Sends the fraction together with both sums for the whole attempt.
            editService.testStudent.storeProzentTestVersuch(testVersuch.getId(),proz, ist.get(), soll.get(), login.getLoginToken());
            PrimeFaces.current().ajax().update("form_questListDto");
        }catch ( Exception e ) { e.printStackTrace(); }
    }

    public void selQuestionBereich(Integer nr, Integer berNr) {
        if ( testVersuch == null ) return;
        // A finished attempt can always be browsed; an open one can only be browsed while
        // validation is true.
        if ( !testVersuch.isFinished() && !validation) return;
        // In an on-ramp test only question index 0 may be picked while the attempt is open. berNr
        // is not checked, so index 0 of any area is allowed.
        if ( nr != 0 && test.isOnRamp() && !testVersuch.isFinished() ) {
            DTO.warn("warn.msg.test.onramp");
            PrimeFaces.current().executeScript( "PF('statusDialog').hide();" );
            return;
        }
        TestVersuchDto v = testVersuch;
        // A negative area index is clamped to the first area.
        if ( berNr < 0 ) berNr = 0;
        // Set to null first, so a failed lookup leaves no question selected; the method then
        // returns before idDetail changes.
        td = null;
        try {
            td = v.getBereiche().get(berNr).getTestDetails().get(nr);
        } catch(Exception e) {
            DTO.err("err.msg.testquestion.not.loaded");
            return;
        }
        idDetail = td.getId();
        String pathProjekte = completePath("pathProjekte");
        loadFilesOnFileSystem(td,pathProjekte);
        // The view records this method with both indices so that returning to the view selects the
        // same question again.
        viewMangement.setViewName("tests/testfrage", "tests", "selQuestionBereich",ViewMangement.param(nr,berNr));
        PrimeFaces.current().ajax().update("main");
    }

    public void closeTestMsg() {
        // Adding "main" and "form_questList" to the render ids of the current partial request
        // makes both areas re-render with the new view.
        Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
        x.add("main");
        x.add("form_questList");
        // Requires a loaded attempt; a finished one shows the closed page, an open one shows the
        // page that asks to finish.
        if ( testVersuch.isFinished() ) {
            viewMangement.setViewName("tests/testClosed", "tests", "closeTestMsg", (Object[]) null);
        } else {
            viewMangement.setViewName("tests/testFinish", "tests", "closeTestMsg", (Object[]) null);
        }
    }

    public void closeTestVersuch() {
        // The four boolean flags are passed to the rescore call unchanged. On failure DTO.get
        // gives null, and the attempt and view stay as they were.
        TestVersuchDto v = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.rescoreTestVersuch(testVersuch.getId(),testVersuch.getIdTest(),true,false,true,false,login.getLoginToken()));
        if ( v != null)
        {   testVersuch = v;
            viewMangement.setViewName("tests/testresult", "tests", "showTestResult", (Object[]) null);
            PrimeFaces.current().ajax().update("form_questListDto main");
        }
    }

    public String getFeedbackColor(TestDetailDto detail, boolean show) {
        // Feedback for a finished attempt is hidden unless show is true.
        if ( testVersuch.isFinished() && !show) return "";
        TestAntwortDto a = detail.getTestAntwort();
        // An unscored answer that is also empty gets no colour. A null answer is passed on to
        // FeedbackVersuch.
        if ( a != null && a.getBewertung().equals(Score.NotScored) && AnswerCheckMethods.isEmpty(detail.getTestAntwort())) return "";
        return FeedbackVersuch.getFeedbackColor(a);
    }

    /**
     * Linear search through every area in order. It returns the first detail with a matching id,
     * or null when there is no attempt or no match.
     */
    private TestDetailDto findTestDetail(int idTd) {
        if ( testVersuch == null ) return null;
        for (TestBereichDetailsDto b : testVersuch.getBereiche()) {
            for (TestDetailDto td : b.getTestDetails()) {
                if (td.getId() == idTd) return td;
            }
        }

        return null;
    }

    public void saveQuestionJsf() {
        saveAnswer();
    }

    public void nextQuestionJsf() {
        // On-ramp tests must go through scoreAndNextQuestionJsf, so plain forward navigation is
        // refused.
        if(test != null && test.isOnRamp()) {
            DTO.warn("warn.msg.test.onrampReihenfolge");
            return;
        }
        // td becomes whatever saveAnswer returns, which is null when the request has no answer or
        // the save fails. A null td leads to closeTestMsg.
        td = saveAnswer();

        // A positive next id means another question follows; 0 or less ends the run at the finish
        // page.
        if ( td != null && td.getNextDetailId() > 0 ) {
            try {
                idDetail = td.getNextDetailId();
                td = findTestDetail(idDetail);
                String pathProjekte = completePath("pathProjekte");
                loadFilesOnFileSystem(td,pathProjekte);
                PrimeFaces.current().ajax().update("form_questListDto");
                PrimeFaces.current().executeScript("loadTestDetail(" + idDetail + ",'" + login.getLoginToken() + "');");
            } catch ( Exception e ) {}
        } else {
            closeTestMsg();
        }
    }

    public void scoreAndNextQuestionJsf() {
        // Unlike saveAnswer, this asks the service to grade the answer, and the result decides
        // whether the user may move on.
        td = scoreAnswer();
        // Anything but an OK score, including no score at all, reloads the same detail and keeps
        // the user on it.
        if(td != null && (td.getTestAntwort() == null || !td.getTestAntwort().getBewertung().equals(Score.OK))){
            PrimeFaces.current().executeScript("loadTestDetail(" + td.getId() + ",'" + login.getLoginToken() + "');");
            DTO.warn("warn.msg.test.onramp");
            return;
        }

        if ( td != null && td.getNextDetailId() > 0 ) {
            try {
                idDetail = td.getNextDetailId();
                td = findTestDetail(idDetail);
                String pathProjekte = completePath("pathProjekte");
                loadFilesOnFileSystem(td,pathProjekte);
                PrimeFaces.current().executeScript("loadTestDetail(" + idDetail + ",'" + login.getLoginToken() + "');");
            } catch ( Exception e ) {}
        } else {
            closeTestMsg();
        }
    }


    private TestDetailDto saveAnswer() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String answer = params.get("answer");
            // Without an "answer" request parameter nothing is saved and null is returned.
            if (answer == null) return null;

            TestAntwortDto a = JSON.jsonToObj(answer, TestAntwortDto.class);

            // The detail is found through the id inside the answer JSON, not through idDetail.
            TestDetailDto td = findTestDetail(a.getIdDetail());

            if (td == null)
                throw new MsgException("test_err_testdetail_does_not_exist");


            // An empty answer on a question never answered is only sent for fixed-order tests.
            // Once sent, its stored JSON marks the question as visited for the start search in
            // openTestVersuchByID.
            if (AnswerCheckMethods.isEmpty(a) && Cmd.isEmpty(td.getTestAntwortJson())) {
                if(test.isFixReihenfolge()) {
                    a = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.saveAnswer(a, login.getLoginToken()));
                    td.setTestAntwort(a);
                    if (a != null) td.setTestAntwortJson(answer);
                }
            } else if (!answer.equals(td.getTestAntwortJson())) {
                a = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.saveAnswer(a, login.getLoginToken()));
                td.setTestAntwort(a);
                if (a != null) td.setTestAntwortJson(answer);
            }
            return td;
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    private TestDetailDto scoreAnswer() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String answer = params.get("answer");
            if (answer == null) return null;

            TestAntwortDto a = JSON.jsonToObj(answer, TestAntwortDto.class);

            TestDetailDto td = findTestDetail(a.getIdDetail());

            if (td == null)
                throw new MsgException("test_err_testdetail_does_not_exist");


            // An empty answer on an unanswered question is neither scored nor stored, and the
            // detail is returned as it is.
            if (AnswerCheckMethods.isEmpty(a) && Cmd.isEmpty(td.getTestAntwortJson())) {
            } else if (!answer.equals(td.getTestAntwortJson())) {
                a = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.scoreAnswer(a, login.getLoginToken()));
                td.setTestAntwort(a);
                if (a != null) td.setTestAntwortJson(answer);
            }
            return td;
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }


    public void showTestResult() {
        viewMangement.setViewName("tests/testresult", "tests", "showTestResult", (Object[]) null);
    }

    public void windowChange() {
        if ( testVersuch == null ) return;
        // Only tests marked dontLeave end the attempt when the window loses focus, and only while
        // the attempt is still open.
        if ( testVersuch != null && test.isDontLeave() && !testVersuch.isFinished() ) {
            focusLost(testVersuch);
            testVersuch = null;
        }
    }

    public void focusLost(TestVersuchDto testVersuch) {
        // Saves any answer present in the current request first, so the last input is not lost
        // when the attempt is closed.
        saveAnswer();
        testVersuch.setFinished(true);
        testVersuch.setFocusLost(true);
        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        // Adds an "X:" line with the time to the protocol, next to the "E:" and "F:" lines written
        // on reopen.
        protokoll += "X:" + Datum.simpleTimeFormat.format(new Date()) + ";\n";
        testVersuch.setFocusLostProtokoll(protokoll);
        DTO.check(getEditService().testStudent.saveTestVersuch(testVersuch, login.getLoginToken()));
        // Reloading refreshes testVersuche, so isFocusLost sees the flag on the start page.
        loadTest(test.getId());
        viewMangement.setViewName("tests/testStart", "tests", "windowChange");
        // Löscht die MathJax-Formeln und berechnet sie neu!
        PrimeFaces.current().ajax().update("main","questList");
        PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    public boolean isFocusLost() {
        if ( testVersuche == null ) return false;
        // True if any attempt of the loaded test ended through a focus loss; false before a test
        // is loaded.
        return testVersuche.stream().anyMatch(v -> v.isFocusLost());
    }

    public void handleFileUpload(FileUploadEvent event) {
        UploadedFile file = event.getFile();

        if (test == null) {
            DTO.err("err.msg.docs.only.runningtest");
            return;
        }
        // Uploads belong to one question, so a question must be open.
        if(idDetail == 0) {
            DTO.err("err.msg.test.noQuestionLoaded");
            return;
        }

        TestDetailDto testDetail = findTestDetail(idDetail);

        try (InputStream input = file.getInputStream()) {

            String pathProjektAbgaben = completePathAbgaben();
            // The file goes under the pathProjekte folder plus the test's document folder, while
            // the detail stores only the relative part.
            String relPath = test.getPathToDocuments();
            String path = pathProjektAbgaben + relPath;
            if ( !path.isEmpty() ) Files.createDirectories(Paths.get(path));
            String fileName = file.getFileName();
            if (fileName != null) {
                // Keeps only the last segment of the client's file name, so folder parts sent by
                // the browser do not end up in the target path.
                fileName = FilenameUtils.getName(fileName);
            }
            // Example: question "F1", user "u1", detail 42 and file "a.pdf" give "F1_u1_42_a.pdf"
            // before Cmd.renameFile runs.
            String name = testDetail.getFragenname() + "_"+ testVersuch.getUsername() +"_" + testDetail.getId() + "_" + fileName;
            name = Cmd.renameFile(name);
            Files.copy(input, new File(path + "/" + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            if ( !(testDetail.getFiles().contains(relPath + "/" + name)) ) {
                testDetail.getFiles().add(relPath + "/" + name);
            }
            // The whole file list is sent again, not just the new entry.
            String files = TestDetailDto.getAsString(testDetail.getFiles());
            DTO.check(editService.testStudent.saveTestDetailFiles(idDetail, files, login.getLoginToken()));
            loadFilesOnFileSystem(testDetail,pathProjektAbgaben);
            PrimeFaces.current().ajax().update("testfrageForm:filesToQuestion");

        } catch (IOException e) {
            DTO.err("err.msg.test.saveFile");
        }
    }

    /**
     * Rebuilds the list from scratch. Paths that do not exist as given are taken as relative and
     * prefixed with the pathProjekte folder.
     */
    public void loadFilesOnFileSystem(TestDetailDto td,String pathProjektAbgaben) {
        filesOnFilesystem = new ArrayList<>();
        if ( td != null && td.getFiles() != null )
            for (String p : td.getFiles()) {
                if(!(new File(p).exists()))
                {
                    String projPath = completePath("pathProjekte");
                    p= projPath + p;
                }
                filesOnFilesystem.add(new FileOnFileSystemDto(p,td));
            }
    }

    /**
     * Relies on loadFilesOnFileSystem having run, because the list is null until then; this
     * returns the files that are not marked as corrections.
     */
    public List<FileOnFileSystemDto> getStudentFiles(){
        return filesOnFilesystem.stream()
                .filter(f-> !f.isKorr())
                .collect(Collectors.toList());
    }

    /**
     * The counterpart of getStudentFiles: only entries marked as corrections.
     */
    public List<FileOnFileSystemDto> getKorrFiles(){
        return filesOnFilesystem.stream()
                .filter(f->f.isKorr())
                .collect(Collectors.toList());
    }

    private String completePathAbgaben() {
        return completePath("pathProjekte");
    }

    private String completePath(String prop) {
        String path = config.getMicroServiceConfiguration().getLeTToProperties().propertyString(prop);
        // Example: "/data/proj" becomes "/data/proj/", so relative paths can be appended directly.
        if ( !path.endsWith("/") ) path += "/";
        return path;
    }

    public boolean isFeedbackPossible() {
        return isFeedbackPossible(false);
    }

    /**
     * Before its mode is checked, the method needs an attempt that holds a test. Feedback after
     * the test needs a finished attempt, feedback per question is always given, and any other mode
     * gives none.
     */
    public boolean isGeneralFeedback() {
        if ( testVersuch==null ) return false;
        if ( testVersuch.getTest()==null ) return false;
        switch(test.getFeedback()) {
            case FeedbackAfterTest:
                return testVersuch.isFinished();
            case FeedbackQuestion:
                return true;
            case NoFeedback:
                return false;
        }
        return false;
    }

    public boolean isFeedbackPossible(boolean lehrer) {
                            // Returns false for either value of lehrer.
                            return false;
    }

    public void delFileFromServer(String pfad) {
        // Works only on the question that is currently loaded, in td.
        if ( idDetail > 0 && td != null ) {
            String pf = config.getMicroServiceConfiguration().getLeTToProperties().propertyString("pathProjekte");
            if (!pf.endsWith("/")) pf += "/";
            // Both paths use forward slashes, and the projects prefix is stripped. Example: with
            // "/data/proj/", "/data/proj/t1/a.pdf" becomes "t1/a.pdf", the form the detail stores.
            pf = pf.replaceAll("\\\\", "/");
            pfad = pfad.replaceAll("\\\\", "/");
            pfad = pfad.replaceAll(pf, "");
            TestDetailDto testDetail = td;
            String pathProjekte = completePath("pathProjekte");
            try {
                // A path that is not in the detail's list deletes nothing, but the listing is
                // still rebuilt.
                if (testDetail.getFiles().contains(pfad)) {
                    Path p = Paths.get(pathProjekte + pfad);
                    try {
                        String finalPfad = pfad;
                        // The remaining entries are joined with commas before anything is deleted,
                        // so the same string is both saved and used to rebuild td's list.
                        String files = testDetail.getFiles().stream().filter(x -> !x.equals(finalPfad)).collect(Collectors.joining(","));
                        if (p.toFile().exists()) Files.delete(p);
                        DTO.check(editService.testStudent.saveTestDetailFiles(idDetail, files, login.getLoginToken()));
                        // Empty parts are dropped, so removing the only file leaves an empty list
                        // instead of one blank entry.
                        td.setFiles(Arrays.stream(files.split(",")).filter(f -> !f.isEmpty()).collect(Collectors.toCollection(Vector::new)));
                    } catch ( Exception e ) {
                        DTO.err("err.msg.test.delFile", e.getMessage());
                    }
                }

                loadFilesOnFileSystem(testDetail,pathProjekte);
                PrimeFaces.current().ajax().update("testfrageForm:filesToQuestion");
            } catch ( Exception x ) {
                DTO.err("err.msg.test.delFile", x.getMessage());
            }
        } else {
            DTO.err("err.msg.test.noQuestionLoaded");
        }
    }

}
