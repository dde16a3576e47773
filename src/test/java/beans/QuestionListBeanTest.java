/*
 * Covers three parts of QuestionListBean: the history of shown questions, pasting a clip of test
 * questions into the selected category, and importing a question from a foreign server. Server
 * access is replaced by stubs: anonymous RestEditQuestion subclasses are written into the private
 * "question" field of an EditService through TreeBeanTest.set. Each stub records what it was asked
 * to do. The tests then compare those records and the bean's resulting list with the expected ids.
 */
package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.edit.fremdservice.FremdServices;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.edit.RestEditQuestion;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.SaveQuestionInServiceDto;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.rest.DtoAndMsg;
import beans.login.LoginEdit;
import beans.login.SessionManagement;
import beans.login.UserSession;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tree.TestTreeNode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Question list: the history of shown questions, paste of questions copied in the test tree or from a foreign server. */
class QuestionListBeanTest {

    /**
     * JUnit's default lifecycle creates a new test instance for each test method, so every test
     * starts with an empty bean.
     */
    final QuestionListBean ql = new QuestionListBean();

    static QuestionListDTO q(int id) {
        QuestionListDTO q = new QuestionListDTO();
        q.setId(id);
        return q;
    }

    @Test
    void historyHasNoDuplicatesNewestFirstAtMost14() {
        // Twenty additions leave only fourteen entries, with the last one added, id 20, at index
        // 0.
        for (int i = 1; i <= 20; i++) ql.addQuestionToHistory(q(i), new CategoryTreeDto());
        assertEquals(14, ql.getHistory().size());
        assertEquals(20, ql.getHistory().get(0).getQ().getId());
        // Re-adding 15 moves it to the front instead of adding a copy; the size stays 14 and 20
        // shifts to index 1.
        ql.addQuestionToHistory(q(15), new CategoryTreeDto());
        assertEquals(14, ql.getHistory().size());
        assertEquals(15, ql.getHistory().get(0).getQ().getId());
        assertEquals(20, ql.getHistory().get(1).getQ().getId());
    }

    @Test
    void questionsCopiedInTheTestTreeArePastedIntoTheCategory() throws Exception {
        List<String> clones = new ArrayList<>();
        ((EditBase) ql).editQuestion = TreeBeanTest.savedEditor();
        ql.setEditQuestion(TreeBeanTest.savedEditor());
        ql.DTO = TreeBeanTest.quietErrors();
        ql.setLogin(new LoginEdit());
        EditService es = new EditService("x");
        ql.setEditService(es);
        // Loading a category returns an empty list; each clone is recorded as
        // "question>category@position" and answered with a copy whose id is 70.
        TreeBeanTest.set(es, EditService.class, "question", new RestEditQuestion("x") {
            @Override public DtoAndMsg<List<QuestionListDTO>> loadQuestionsInCategory(int idCat, int idTest, String token) { return DtoAndMsg.ok(new ArrayList<>()); }
            @Override public DtoAndMsg<QuestionDTO> cloneQuestion(int idQuestion, int idCat, int pos, String token) {
                clones.add(idQuestion + ">" + idCat + "@" + pos);
                QuestionDTO c = new QuestionDTO();
                c.setId(70);
                return DtoAndMsg.ok(c);
            }
        });
        // Category 5 is reported as the selected node, and updating its question count does
        // nothing.
        CategoryTreeNode target = new CategoryTreeNode(TreeBeanTest.cat(5));
        ql.setTree(new TreeBean() {
            @Override public CategoryTreeNode getSelNode() { return target; }
            @Override public void adaptQuestionSum(int idCat, int anz) { }
        });
        ToolbarBean tb = new ToolbarBean();
        // The clip comes from a test tree node and is marked TestQuestionList, which is the paste
        // path under test.
        tb.setCopyObject(new CopyObject(new TestTreeNode(), null, CopyType.TestQuestionList, false));
        ql.setTb(tb);
        // Pasting question 7 at position 0 must produce exactly one clone "7>5@0", and the clone's
        // id 70 must head the category list.
        ql.moveQuestions(0, List.of(q(7)));
        assertEquals(List.of("7>5@0"), clones);
        assertEquals(70, ql.getQuestionsInCategory().get(0).getId());
    }

    /** After a failed load the list is null; collecting its competences must not fail. */
    @Test
    void noCompetencesOfAListThatFailedToLoad() {
        // The bean has loaded no list here.
        assertDoesNotThrow(ql::setKompetenzen);
    }

    @Test
    void questionFromAForeignServerGoesToTheQuestionServiceWithItsNewId() throws Exception {
        List<Integer> stored = new ArrayList<>();
        // Two services: the foreign one only loads the question, the own one only saves it and
        // assigns id 90.
        EditService foreign = new EditService("x"), own = new EditService("x");
        TreeBeanTest.set(foreign, EditService.class, "question", new RestEditQuestion("x") {
            @Override public DtoAndMsg<QuestionDTO> loadQuestion(int id, String token) { return DtoAndMsg.ok(new QuestionDTO()); }
        });
        TreeBeanTest.set(own, EditService.class, "question", new RestEditQuestion("x") {
            @Override public DtoAndMsg<QuestionDTO> saveQuestion(SaveQuestionDto s, String token) {
                QuestionDTO q = new QuestionDTO();
                q.setId(90);
                return DtoAndMsg.ok(q);
            }
        });
        ql.DTO = TreeBeanTest.quietErrors();
        ql.setEditService(own);
        // The user session is null; the foreign-service stub below ignores it.
        ql.setLogin(new LoginEdit() { @Override public UserSession loadUserSession() { return null; } });
        ql.setExternalSchool(new ExternalSchool() {
            // The FremdServices object wraps the foreign EditService, so loads go to the foreign
            // stub.
            @Override public FremdServices getFremdServices(String server, String school, UserSession s) { return new FremdServices(server, school, "", foreign, null); }
        });
        ql.setEditQuestion(new EditQuestionBean() {
            @Override public QuestionRestService getQuestionService() {
                return new QuestionRestService("x", own) {
                    // Records the id of each question handed to the question service instead of
                    // calculating anything.
                    @Override public DtoAndMsg<CalcMaximaDto> saveQuestionDto(SaveQuestionInServiceDto d, String token) {
                        stored.add(d.getQ().getId());
                        return DtoAndMsg.ok(null);
                    }
                };
            }
        });
        // The server and school are joined with ipTrenner; question 7 goes to category 5 at
        // position 0. [90] shows the question service gets the id from the own save, not the
        // foreign question.
        ql.insFromFremdServer("nord" + SessionManagement.ipTrenner + "nord", 7, 5, 0);
        assertEquals(List.of(90), stored);
    }
}
