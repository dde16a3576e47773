/*
 * Drives TestBean, which runs a student's test attempt, inside a hand-built faces request with a
 * replaced PrimeFaces instance and a student logged in through the configured login service. The
 * Faces wrapper reads request parameters from params and writes messages and redirects into msgs
 * and redirects. Tests therefore answer by filling params and check by reading the two lists.
 * setUp must create Faces before bean.init, because the constructor registers it as the current
 * FacesContext. tearDown releases it and puts the earlier PrimeFaces back. Stored attempts are
 * read directly from EditStore.get() to see what the service holds.
 */
package beans.letto;

import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.edit.restclient.EditStore;
import at.letto.security.LettoToken;
import beans.ErrMsg;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import conf.Config;
import conf.MicroServiceConfiguration;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.*;
import jakarta.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.primefaces.PrimeFaces;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** Rules of the student test (bean tests, its Polling) on the in-process edit server, in a minimal faces request. */
class StudentTestBeanTest {

    /**
     * Returned as the request parameter map; answer() writes the "answer" key into it, and the
     * bean reads it from there.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Detail text of each faces message the bean adds, in the order added.
     */
    final List<String> msgs = new ArrayList<>();
    /**
     * URLs passed to redirect, recorded only; no page is loaded.
     */
    final List<String> redirects = new ArrayList<>();
    TestBean bean;
    ViewMangement view;

    /**
     * The wrapped context is null, so only the overridden methods below can be called without
     * failing.
     */
    class Faces extends FacesContextWrapper {
        final ExternalContext ext = new ExternalContextWrapper(null) {
            @Override public Map<String, String> getRequestParameterMap() { return params; }
            @Override public Object getRequest() {
                // A proxy whose handler returns null for each call, enough for code that only
                // needs some request object.
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> null);
            }
            @Override public String getRequestContextPath() { return ""; }
            @Override public void redirect(String url) { redirects.add(url); }
        };
        final PartialViewContext pvc = new PartialViewContextWrapper(null) {
            // A mutable list, so the bean can add ids to render.
            final Collection<String> ids = new ArrayList<>();
            @Override public Collection<String> getRenderIds() { return ids; }
        };
        /**
         * Registering itself here is why setUp only has to call new Faces().
         */
        Faces() { super(null); setCurrentInstance(this); }
        @Override public ExternalContext getExternalContext() { return ext; }
        @Override public PartialViewContext getPartialViewContext() { return pvc; }
        @Override public void addMessage(String id, FacesMessage m) { msgs.add(m.getDetail()); }
        @Override public void responseComplete() { }
        /**
         * Clears the thread's current instance so the next test's context starts fresh.
         */
        @Override public void release() { setCurrentInstance(null); }
    }

    PrimeFaces primeFaces;

    @BeforeEach
    void setUp() throws Exception {
        new Faces();
        primeFaces = PrimeFaces.current();
        // Reports a non-ajax request and ignores scripts and ajax updates, so the bean's
        // PrimeFaces calls have no effect.
        PrimeFaces.setCurrent(new PrimeFaces() {
            @Override public boolean isAjaxRequest() { return false; }
            @Override public void executeScript(String s) { }
            @Override public Ajax ajax() { return new Ajax() { @Override public void update(String... ids) { } }; }
        });
        Config config = new Config();
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        LettoToken token = mc.getLoginService().jwtLogin("max.beispiel", "schueler1", "schule", mc.getJwtSecret());
        LoginEdit login = new LoginEdit() {
            @Override public LettoToken getToken() { return token; }
            @Override public String getLoginToken() { return token.getToken(); }
        };
        view = new ViewMangement();
        bean = new TestBean();
        bean.setConfig(config);
        bean.setLogin(login);
        bean.setViewMangement(view);
        // DTO is declared on EditBase, so the field is fetched from that class; a plain ErrMsg
        // serves as the bean's message helper.
        Field dto = beans.EditBase.class.getDeclaredField("DTO");
        dto.setAccessible(true);
        dto.set(bean, new ErrMsg());
        bean.init();
    }

    @AfterEach
    void tearDown() {
        FacesContext.getCurrentInstance().release();
        PrimeFaces.setCurrent(primeFaces);
    }

    /**
     * Builds the JSON the bean parses. For example, answer(7, "3") gives
     * {"idDetail":7,"antwort":{"Q0":"3"}}. q0 is inserted unescaped, so it must contain no quote.
     */
    void answer(int idDetail, String q0) {
        params.put("answer", "{\"idDetail\":" + idDetail + ",\"antwort\":{\"Q0\":\"" + q0 + "\"}}");
    }

    /**
     * Id of the first detail in the first Bereich of the current attempt. second() takes the next
     * one, so test 40 needs at least two questions in that Bereich.
     */
    int first() { return bean.getTestVersuch().getBereiche().get(0).getTestDetails().get(0).getId(); }

    int second() { return bean.getTestVersuch().getBereiche().get(0).getTestDetails().get(1).getId(); }

    @Test
    void onRampMovesOnOnlyWithARightAnswer() {
        assertTrue(bean.loadTest(40));
        bean.startTest();
        // On-ramp mode only lets the student move on after a right answer; the flag is set on the
        // test the bean now holds.
        bean.getTest().setOnRamp(true);       // startTest reloads the test
        assertEquals("tests/testfrage", view.getViewName());
        int q1 = first();
        // Jumping ahead to another question is refused with the on-ramp warning, and the current
        // detail stays q1.
        bean.selQuestionBereich(1, 0);
        assertEquals(List.of("warn.msg.test.onramp"), msgs);
        assertEquals(q1, bean.getIdDetail());
        answer(q1, "");                       // empty answer: stays, no NullPointerException
        bean.scoreAndNextQuestionJsf();
        assertEquals(q1, bean.getIdDetail());
        answer(q1, "5");                      // wrong: stays
        bean.scoreAndNextQuestionJsf();
        assertEquals(q1, bean.getIdDetail());
        // Three messages: the on-ramp warning, plus one each for the empty and the wrong answer.
        assertEquals(3, msgs.size());
        answer(q1, "3");                      // U=12, R=4: right, on to the next question
        bean.scoreAndNextQuestionJsf();
        assertEquals(second(), bean.getIdDetail());
        // getTd must follow getIdDetail, so the question's files shown belong to the new question.
        assertEquals(second(), bean.getTd().getId());
        params.clear();                       // no answer at all: no NullPointerException
        bean.scoreAndNextQuestionJsf();
    }

    @Test
    void nextQuestionShowsTheNextQuestionAndFinishScores() {
        bean.loadTest(40);
        bean.startTest();
        answer(first(), "3");
        bean.nextQuestionJsf();
        assertEquals(second(), bean.getIdDetail());
        assertEquals(second(), bean.getTd().getId(), "the files listed belong to the question shown");
        answer(second(), "2;3");
        bean.nextQuestionJsf();                // last question: the close message
        assertEquals("tests/testFinish", view.getViewName());
        bean.closeTestVersuch();
        assertEquals("tests/testresult", view.getViewName());
        assertTrue(bean.getTestVersuch().isFinished());
        // Sums the points of every answer in the first Bereich; each detail must hold an answer,
        // or getPoints is called on null.
        assertEquals(3.0, bean.getTestVersuch().getBereiche().get(0).getTestDetails().stream()
                .mapToDouble(d -> d.getTestAntwort().getPoints()).sum());
        bean.closeTestMsg();                   // finished attempt
        assertEquals("tests/testClosed", view.getViewName());
        answer(first(), "4");                  // a finished attempt takes no answer
        bean.saveQuestionJsf();
        assertEquals(List.of("err.msg.versuch.finished"), msgs);
    }

    @Test
    void answerWhoseSaveFailedIsSavedAgain() {
        bean.loadTest(40);
        bean.startTest();
        // The stored attempt is taken straight from EditStore, so setting its finished flag
        // changes what the service sees on the next save.
        TestVersuchDto v = EditStore.get().versuch(bean.getTestVersuch().getId());
        v.setFinished(true);                   // the service refuses the save
        answer(first(), "3");
        bean.saveQuestionJsf();
        v.setFinished(false);
        // params still holds the same answer, so this second call sends it again now that the
        // attempt is open.
        bean.saveQuestionJsf();
        assertNotNull(v.getBereiche().get(0).getTestDetails().get(0).getTestAntwort());
    }

    @Test
    void wrongPasswordStartsNoAttempt() {
        bean.loadTest(60);
        // Number of attempts before the refused start; reloading afterwards must give the same
        // number, showing that no attempt was stored.
        int n = bean.getTestVersuche().size();
        bean.setTestPassword("falsch");
        bean.startTest();
        assertEquals(List.of("err.msg.test.password"), msgs);
        assertNull(bean.getTestVersuch());
        // The view stays at "start" instead of moving to the question page.
        assertEquals("start", view.getViewName());
        bean.loadTest(60);
        assertEquals(n, bean.getTestVersuche().size());
    }

    @Test
    void resumeInFixedOrderStartsAtTheStoredBereich() {
        bean.loadTest(40);
        bean.startTest();
        TestVersuchDto v = EditStore.get().versuch(bean.getTestVersuch().getId());
        // Adds a second Bereich with one detail for question 103 to the stored attempt and sets
        // the start index to "1". With fixed order, reopening must begin at that detail.
        TestBereichDetailsDto b = new TestBereichDetailsDto();
        TestDetailDto d = new TestDetailDto();
        d.setId(EditStore.get().newId());
        d.setIdQuestion(103);
        b.getTestDetails().add(d);
        v.getBereiche().add(b);
        v.setIndexStartQuestion("1");
        bean.getTest().setFixReihenfolge(true);
        bean.openTestVersuchByID(v.getId());
        assertEquals(d.getId(), bean.getIdDetail());
        assertEquals("tests/testfrage", view.getViewName());
        // Three questions: the two in the first Bereich plus the one added here.
        assertEquals(3, bean.getAnzahlFragen());
    }

    @Test
    void leavingTheWindowEndsAndSavesTheAttempt() {
        bean.loadTest(60);
        // Test 60 needs a password, and "geheim" is the one that lets the start through.
        bean.setTestPassword("geheim");
        bean.startTest();
        int id = bean.getTestVersuch().getId();
        // Reports that the student left the test window.
        bean.getPolling().windowChange();
        assertEquals("tests/testStart", view.getViewName());
        // The attempt is looked up in the list the bean reloaded, so the stored state is checked
        // rather than the bean's own object.
        TestVersuchDto v = bean.getTestVersuche().stream().filter(x -> x.getId() == id).findFirst().orElseThrow();
        assertTrue(v.isFinished() && v.isFocusLost());
        assertTrue(v.getFocusLostProtokoll().contains("X:"));
        assertTrue(bean.isFocusLost());
    }

    @Test
    void pollingEndsTheAttemptAtTheTimeLimit() {
        bean.loadTest(60);
        bean.setTestPassword("geheim");
        bean.startTest();
        bean.getPolling().onPollRemainingTime();
        // Right after start the remaining time must read between 0:50 and 1:00, so test 60 is
        // expected to allow one minute.
        assertTrue(bean.getPolling().getRemainingTimeSec().matches("0:[5]\\d|1:00"), bean.getPolling().getRemainingTimeSec());
        assertTrue(redirects.isEmpty());
        // Moving the start 61 seconds back puts the attempt past that minute. The next poll must
        // then finish it and redirect to /letto.jsf, since the context path is empty.
        bean.getTestVersuch().setStartDatum(new Date(System.currentTimeMillis() - 61000));
        bean.getPolling().onPollRemainingTime();
        assertEquals(List.of("/letto.jsf"), redirects);
        assertEquals("tests/testresult", view.getViewName());
        assertTrue(bean.getTestVersuch().isFinished());
    }
}
