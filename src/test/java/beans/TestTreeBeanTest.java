/*
 * Checks TestTreeBean against in-memory server answers. setUp swaps in a PrimeFaces that does
 * nothing and an ErrMsg that only reports the outcome. It also writes stub RestEditTests and
 * RestEditLehrerKlasse objects into the EditService's private fields. Loading any test returns the
 * one shared TestInhaltDto with id 7, so the tests can compare by identity. tearDown puts the
 * original PrimeFaces back. The static calcTestSum is tested directly, without the stubs.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.*;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.edit.RestEditTests;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;
import at.letto.tools.rest.DtoAndMsg;
import beans.login.LoginEdit;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tree.TestTreeNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.primefaces.PrimeFaces;

import static org.junit.jupiter.api.Assertions.*;

/** The points sum of a test Bereich; test tree actions on an in-memory server answer. */
class TestTreeBeanTest {

    /**
     * The current PrimeFaces is captured when the instance is created, before setUp replaces it,
     * so tearDown can restore it.
     */
    final PrimeFaces primeFaces = PrimeFaces.current();
    final TestTreeBean tt = new TestTreeBean();
    final TestInhaltDto test = new TestInhaltDto();

    @BeforeEach
    void setUp() throws Exception {
        PrimeFaces.setCurrent(TreeBeanTest.quietPrimeFaces());
        tt.DTO = TreeBeanTest.quietErrors();
        tt.editQuestion = TreeBeanTest.savedEditor();
        tt.login = new LoginEdit();
        tt.setTb(new ToolbarBean());
        tt.editService = new EditService("x");
        // Every test id returns the same object, which lets assertSame check that the loaded test
        // is the one being edited.
        TreeBeanTest.set(tt.editService, EditService.class, "tests", new RestEditTests("x") {
            @Override public DtoAndMsg<TestInhaltDto> loadTestInhalt(int idTest, String token) { return DtoAndMsg.ok(test); }
        });
        TreeBeanTest.set(tt.editService, EditService.class, "lehrerKlasse", new RestEditLehrerKlasse("x") {
            // Deleting any activity succeeds.
            @Override public DtoAndMsg<Boolean> deleteActivity(int id, boolean force, String token) { return DtoAndMsg.ok(true); }
        });
        test.setIdTest(7);
        test.setTestEigenschaften(new TestEigenschaftsDto());
    }

    @AfterEach
    void tearDown() { PrimeFaces.setCurrent(primeFaces); }

    @Test
    void testOutsideTheTreeIsOpenedForEditing() {
        // The loaded test has two empty groups; test 7 is loaded for question 1.
        for (int i = 0; i < 2; i++) test.getTestGruppen().add(new TestGruppeDto());
        tt.loadTestQuestion(7, 1);
        assertSame(test, tt.getInsertIntoTest());
    }

    @Test
    void questionsAreNotPastedOntoAClassAndDeletingALinkKeepsTheEditedTest() {
        TestTreeNode lk = new TestTreeNode();
        // A folderLK node is selected, and a plain QuestionList clip is pasted onto it.
        lk.setType("folderLK");
        tt.setSelectedTestNode(lk);
        tt.getTb().setCopyObject(new CopyObject(null, new QuestionListDTO[]{new QuestionListDTO()}, CopyType.QuestionList, false));
        tt.insertClipToTest();
        ActivityDto a = new ActivityDto();
        a.setTyp("InetLink");
        a.setIdTest(null);
        // The link activity has no test id and is built with lk as its parent node; after the
        // delete, lk has no children and the edited test is unchanged.
        tt.setSelectedTestNode(new TestTreeNode(a, lk, -1));
        tt.setInsertIntoTest(test);
        tt.deleteActivity();
        assertTrue(lk.getChildren().isEmpty());
        assertSame(test, tt.getInsertIntoTest());
    }

    static TestFrageDto tf(double points) {
        TestFrageDto t = new TestFrageDto();
        t.setPoints(points);
        return t;
    }

    @Test
    void groupingsCountDrawnQuestionsSinglesTheirOwnPoints() {
        TestBereichDto b = new TestBereichDto();
        // A Bereich with no groupings sums to 0.
        assertEquals(0, TestTreeBean.calcTestSum(b));
        FragenGruppierung singles = new FragenGruppierung(), drawn = new FragenGruppierung();
        singles.getTestFragen().add(tf(1.5));
        singles.getTestFragen().add(tf(2));
        // Trace: the singles group adds 1.5 + 2 = 3.5. The drawn group has id 9 and draws 2 of its
        // 3 questions at 3 points each, adding 6, so the total is 9.5.
        drawn.setIdGruppierung(9);
        drawn.setAnz(2);
        drawn.setPoints(3);
        for (int i = 0; i < 3; i++) drawn.getTestFragen().add(tf(3));
        b.getGruppierungen().add(singles);
        b.getGruppierungen().add(drawn);
        assertEquals(9.5, TestTreeBean.calcTestSum(b));
    }
}
