/*
 * Holds the polling handlers for a running test attempt, all working on the attempt and test taken
 * from the owning TestBean. The remaining-time poll formats the time left and closes the attempt
 * once it is used up. Window changes and lost connections mark the attempt finished and
 * focus-lost, add a timestamped entry to its focus-lost log and save it through the edit service.
 * The window-change path also reloads the test and switches the view back to the test start.
 */
package beans.letto.testBeanComponents;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.tools.Datum;

import beans.letto.TestBean;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;

import java.util.Date;

import lombok.Data;

import org.primefaces.PrimeFaces;

@Data
public class Polling {

    private TestBean testBean;

    private ViewMangement viewMangement;

    /**
     * Remaining time as "minutes:seconds" with two-digit seconds; stays empty until a limited
     * attempt has been polled.
     */
    private String remainingTimeSec = "";

    /**
     * Only updated by pollConnectionTimer, and only when it has been set.
     */
    private ConnectionTimer connectionTimer;

    public Polling(TestBean testBean) {
        this.testBean = testBean;
        this.viewMangement = testBean.getViewMangement();
    }


    /**
     * Does nothing without an attempt or when the test has no time limit.
     */
    public void onPollRemainingTime() {
        TestVersuchDto testVersuch = testBean.getTestVersuch();
        TestEigenschaftsDto test = testBean.getTest();
        if (testVersuch == null) {
            return;
        }
        if (!test.isBegrenzung()) {
            return;
        }
        Date d = new Date();
        // elapsed time in whole seconds, displayed as minutes and seconds
        int duration = (int) ((d.getTime() - testVersuch.getStartDatum().getTime()) / 1000);
        // Worked example: Dauer 30 minutes and a start 125 s ago give rest = 1800 - 125 = 1675,
        // shown as "27:55".
        int rest = test.getDauer() * 60 - duration;
        remainingTimeSec = (rest / 60) + ":" + String.format("%02d", rest % 60);
        // The display string is set before this check, so the last value is still written when
        // time is up; then the attempt is closed and the browser is sent to letto.jsf.
        if (rest <= 0) {
            testBean.closeTestVersuch();
            LoginEdit.redirect("letto.jsf");
            return;
        }
    }    // end of method onPollRemainingTime()


    public void pollConnectionTimer() {
        if (connectionTimer != null) {
            connectionTimer.update();
        }
    }


    //--------------------------------------------------------------------------------
    // Bei veraendern der Fenstergröße vom Browser
    //--------------------------------------------------------------------------------
    public void windowChange() {
        TestVersuchDto testVersuch = testBean.getTestVersuch();
        if (testVersuch == null) {
            return;
        }
        // check if user has left the test view ------------------------------------------------------------------------------
        if (testVersuch != null) {
            // Only tests that forbid leaving are affected, and an attempt that is already finished
            // is not logged again.
            if (testBean.getTest().isDontLeave() && !testVersuch.isFinished()) { // test versuch wurde nicht abgebrochen
                focusLost(testVersuch);                                                // durch verlassen des fenster
                testVersuch = null;
                return;
            }
        }
    }

    /**
     * Marks the attempt finished and focus-lost, appends an "X:" entry to its log, saves it and
     * reloads the test. It then switches the view to the test start and refreshes "main" and
     * "questList".
     */
    public void focusLost(TestVersuchDto testVersuch) {
        testVersuch.setFinished(true);                                        // do not allow further changes to the test versuch
        testVersuch.setFocusLost(true);
        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll == null) {
            protokoll = "";
        }
        // Each entry is a prefix, the time and ";" plus a newline, so the log grows by one line
        // per event.
        protokoll += "X:" + Datum.simpleTimeFormat.format(new Date()) + ";\n";
        testVersuch.setFocusLostProtokoll(protokoll);

        // The save must come before the reload, so that the reloaded test reflects the finished
        // attempt.
        testBean.getDTO().check(testBean.getEditService().testStudent.saveTestVersuch(testVersuch, testBean.getLogin().getLoginToken()));
        testBean.loadTest(testBean.getTest().getId()); // reload the test

        // nachdem der Focus verloren wurde zurück zum TestStart
        viewMangement.setViewName("tests/testStart", "tests", "windowChange");
        PrimeFaces.current().ajax().update("main", "questList");
        // Formulas in the refreshed components have to be typeset again by MathJax.
        PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /**
     * Same marking as focusLost but with a "NoConn:" entry; it only saves and does not reload the
     * test or change the view.
     */
    public void focusLostNoResponse() {

        TestVersuchDto testVersuch = testBean.getTestVersuch();
        if (testVersuch == null) {
            return;
        }
        testVersuch.setFinished(true);                                        // do not allow further changes to the test versuch
        testVersuch.setFocusLost(true);
        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll == null) {
            protokoll = "";
        }
        protokoll += "NoConn:" + Datum.simpleTimeFormat.format(new Date()) + ";\n";
        testVersuch.setFocusLostProtokoll(protokoll);

        // Übertragung erzwingen über direkten Zugriff auf EditService
        testBean.getDTO().check(testBean.getEditService().testStudent.saveTestVersuch(testVersuch, testBean.getLogin().getLoginToken()));
    }

    /**
     * True only when a test is loaded, it forbids leaving, and it also counts a size change as
     * losing focus.
     */
    public boolean isFocusLostOnSizeChange() {
        TestEigenschaftsDto t = testBean.getTest();
        if (t == null) return false;
        if (!t.isDontLeave()) return false;
        return t.isFocuslostOnSizeChange();
    }
}
