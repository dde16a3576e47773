/*
 * Tests editor rules through EditQuestionBean, Matching_MC_Input and EinheitBean. The helper sq
 * builds a subquestion with one answer per given fraction, and fractions reads them back for
 * comparison. The private renaming method is reached through reflection. Error beans are replaced
 * by recorders or TreeBeanTest.quietErrors so that message keys can be checked or ignored.
 */
package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Rules of the question editor: subquestion renaming, fraction spreading of choice rows, unit penalty bounds. */
class EditorRulesTest {

    /**
     * The pairs alternate old and new names, e.g. "Q1","Q0" maps Q1 to Q0.
     */
    static String rename(String maxima, String... pairs) throws Exception {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        // The method is private, so it is fetched and made accessible through reflection.
        Method r = EditQuestionBean.class.getDeclaredMethod("renameMaximaSubQuestion", String.class, HashMap.class);
        r.setAccessible(true);
        return (String) r.invoke(new EditQuestionBean(), maxima, m);
    }

    @Test
    void renumberRenamesEveryStandaloneNameOnly() throws Exception {
        // Both renames apply at once: Q1 becomes Q0 and Q2 becomes Q1, and the new Q1 is not
        // renamed again to Q0.
        assertEquals("x:Q0+Q1", rename("x:Q1+Q2", "Q1", "Q0", "Q2", "Q1"));
        assertEquals("Q0*2", rename("Q1*2", "Q1", "Q0"));
        assertEquals("x:Q5", rename("x:Q5", "Q1", "Q0"), "unknown names stay");
        // A name counts only when no letter or digit joins it, so "aQ1" and "Q1b" stay.
        assertEquals("aQ1+Q1b", rename("aQ1+Q1b", "Q1", "Q0"), "parts of longer names stay");
    }

    static SubQuestionDTO sq(SQMODE mode, Schwierigkeit s, double... fractions) {
        // A null parent; the test sets a QuestionDTO where the code needs one.
        SubQuestionDTO sq = new SubQuestionDTO(null);
        sq.setMode(mode);
        sq.setSchwierigkeit(s);
        // Starts with an empty mutable list, so answers can be added without a default.
        sq.setAnswers(new ArrayList<>());
        for (double f : fractions) {
            AnswerDTO a = new AnswerDTO(sq);
            a.setFraction(f);
            sq.getAnswers().add(a);
        }
        return sq;
    }

    static List<Double> fractions(SubQuestionDTO sq) {
        return sq.getAnswers().stream().map(AnswerDTO::getFraction).toList();
    }

    @Test
    void autoFractionSpreadsHundredOverTickedAnswers() {
        Matching_MC_Input mci = new Matching_MC_Input();
        SubQuestionDTO normal = sq(SQMODE.MULTICHOICE, Schwierigkeit.Normal, 100, 100, 0, 100);
        mci.autoFraction(normal);
        // Three ticked of four: 100 / 3 gives 33 each and the leftover 1 goes to the first, 34 +
        // 33 + 33 = 100; the unticked answer gets -100.
        assertEquals(List.of(34., 33., -100., 33.), fractions(normal));
        SubQuestionDTO mild = sq(SQMODE.MULTICHOICE, Schwierigkeit.Mild, 100, 0, 100);
        mci.autoFraction(mild);
        // Mild: two ticked share 100 as 50 each, and the unticked answer loses only 50.
        assertEquals(List.of(50., -50., 50.), fractions(mild));
        SubQuestionDTO hundert = sq(SQMODE.MULTICHOICE, Schwierigkeit.HundertProz, 100, 100, 100, 0);
        mci.autoFraction(hundert);
        // HundertProz: every ticked answer keeps 100.
        assertEquals(List.of(100., 100., 100., -100.), fractions(hundert));
        SubQuestionDTO none = sq(SQMODE.MULTICHOICE, Schwierigkeit.Normal, 0, 0);
        mci.autoFraction(none);
        // With none ticked, every answer gets -100.
        assertEquals(List.of(-100., -100.), fractions(none));
        SubQuestionDTO single = sq(SQMODE.SINGLECHOICE, Schwierigkeit.Normal, 100, 100);
        mci.autoFraction(single);
        assertEquals(List.of(100., 100.), fractions(single), "single choice is left alone");
    }

    @Test
    void inputRowsAreAddedOnceAndMatchingRowsTrimmed() {
        Matching_MC_Input mci = new Matching_MC_Input();
        // Creates the empty input rows the editor shows.
        mci.defineInputMC();
        SubQuestionDTO mc = sq(SQMODE.MULTICHOICE, Schwierigkeit.Normal);
        // Only rows with a filled first field become answers; a ticked row gives 100, an unticked
        // one -100.
        mci.getInputsMC().get(0).setFeld1("2");
        mci.getInputsMC().get(0).setCheck(true);
        mci.getInputsMC().get(3).setFeld1("4");
        mci.addInputsMCtoSQ(mc);
        // The second call adds no further answers.
        mci.addInputsMCtoSQ(mc);
        assertEquals(List.of(100., -100.), fractions(mc));
        // The new answers get the subquestion as parent.
        assertSame(mc, mc.getAnswers().get(1).getParent());

        SubQuestionDTO zu = sq(SQMODE.ZUORDNUNG, Schwierigkeit.Normal);
        mci.getInputsMC().get(1).setFeld1(" Ohm ");
        mci.getInputsMC().get(1).setFeld2(" R ");
        // For matching, both text and answer are trimmed.
        mci.addInputsMCtoSQ(zu);
        assertEquals("Ohm", zu.getAnswers().get(0).getText());
        assertEquals("R", zu.getAnswers().get(0).getAnswer());
    }

    @Test
    void pendingInputRowsGoToTheSubquestionShownSoFar() {
        EditQuestionBean eq = new EditQuestionBean();
        SubQuestionDTO a = sq(SQMODE.MULTICHOICE, Schwierigkeit.Normal), b = sq(SQMODE.MULTICHOICE, Schwierigkeit.Normal);
        eq.setSq(a);
        eq.getMatchingMcInput().defineInputMC();
        eq.getMatchingMcInput().getInputsMC().get(0).setFeld1("x");
        // Switching the subquestion first moves the pending rows into the one shown so far, a; b
        // stays empty.
        eq.selSq(b);
        assertEquals(1, a.getAnswers().size());
        assertTrue(b.getAnswers().isEmpty());
    }

    /** A unit that does not parse is cleared, also after the dialog of another answer was closed without OK. */
    @Test
    void badUnitIsNotReplacedByTheUnitOfTheAnswerBefore() {
        EinheitBean e = new EinheitBean();
        e.DTO = TreeBeanTest.quietErrors();
        SubQuestionDTO s = sq(SQMODE.CALCULATED, Schwierigkeit.Normal, 100, 100);
        s.setParent(new QuestionDTO());
        s.getAnswers().get(0).setEinheit("mA");
        s.getAnswers().get(1).setEinheit("{x}");
        // Loading answer 0 sets the target unit to "mA"; loading answer 1 must not keep it, since
        // "{x}" does not parse.
        e.setZielEinheitFromString(s.getAnswers().get(0));
        e.setZielEinheitFromString(s.getAnswers().get(1));
        // OK writes the cleared unit to answer 1, not "mA".
        e.onOK();
        assertEquals("", s.getAnswers().get(1).getEinheit());
    }

    @Test
    void unitPenaltyIsKeptBetweenZeroAndOne() {
        List<String> errors = new ArrayList<>();
        EditQuestionBean eq = new EditQuestionBean();
        // Records the message keys, so the test can count one error per value clamped.
        eq.DTO = new ErrMsg() {
            @Override public void err(String txt, String... details) { errors.add(txt); }
        };
        eq.setQ(new QuestionDTO());
        eq.getQ().setUnitPenalty(-0.5);
        // Below 0 becomes 0, above 1 becomes 1, and 0.3 stays without an error.
        eq.checkEhKorr();
        assertEquals(0., eq.getQ().getUnitPenalty());
        eq.getQ().setUnitPenalty(1.5);
        eq.checkEhKorr();
        assertEquals(1., eq.getQ().getUnitPenalty());
        eq.getQ().setUnitPenalty(0.3);
        eq.checkEhKorr();
        assertEquals(0.3, eq.getQ().getUnitPenalty());
        assertEquals(List.of("err.msg.q.eh", "err.msg.q.eh"), errors);
    }
}
