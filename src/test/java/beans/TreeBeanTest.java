/*
 * Tests the category-tree bean and also holds the shared fixtures other bean tests reuse:
 * reflective field setting, an ErrMsg that does nothing, a PrimeFaces that does nothing, an editor
 * whose saves succeed, and builders for CategoryTreeDto trees. setUp puts a stub RestEditCategory
 * into the EditService and a QuestionListBean that only records moves, then selects category 2.
 * The stub accepts moves, refuses every insert after recording its name, and accepts privacy
 * changes only while serverAccepts is true. The tests check the DTO tree after drag and drop and
 * after row reorder.
 */
package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.edit.RestEditCategory;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.login.LoginEdit;
import jakarta.faces.component.UIOutput;
import jakarta.faces.component.behavior.AjaxBehavior;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.primefaces.PrimeFaces;
import org.primefaces.event.ReorderEvent;
import org.primefaces.event.TreeDragDropEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Category tree: paste of a test-question clip, symbolic paste, the user category, the private flag on refusal, the DTO tree after drag and reorder. */
class TreeBeanTest {

    final TreeBean tree = new TreeBean();
    /**
     * Each recorded entry holds the question ids of one moveQuestions call.
     */
    final List<List<Integer>> moved = new ArrayList<>();
    final List<String> inserted = new ArrayList<>();
    /**
     * Decides whether the setPrivate stub accepts or refuses; the private-flag test changes it.
     */
    boolean serverAccepts = true;
    /**
     * The tree is 0 with children 1 and 2, and 1 has children 11, 12 and 13.
     */
    final CategoryTreeNode root = new CategoryTreeNode(cat(0, cat(1, cat(11), cat(12), cat(13)), cat(2)));

    static void set(Object o, Class<?> c, String f, Object v) throws Exception {
        // getDeclaredField searches only class c itself, so c must be the class that declares the
        // field, such as EditService here.
        Field fd = c.getDeclaredField(f);
        fd.setAccessible(true);
        fd.set(o, v);
    }

    /** ErrMsg without a Faces request: only the outcome of a server answer. */
    static ErrMsg quietErrors() {
        return new ErrMsg() {
            // Returns only whether the result is ok, and shows no message, so no Faces request is
            // needed.
            @Override public boolean check(DtoAndMsg res) { return res.checkOk(); }
            @Override public void err(String txt, String... details) { }
        };
    }

    /** A PrimeFaces whose scripts and ajax updates go nowhere, for bean actions outside a Faces request. */
    static PrimeFaces quietPrimeFaces() {
        return new PrimeFaces() {
            @Override public void executeScript(String s) { }
            // The ajax update is a no-op too, because beans call it after most tree changes.
            @Override public Ajax ajax() { return new Ajax() { @Override public void update(String... ids) { } }; }
        };
    }

    static EditQuestionBean savedEditor() {
        return new EditQuestionBean() {
            // Reports every save as successful, so actions that save the open question first go
            // on.
            @Override public boolean saveQuestion() { return true; }
            @Override public void updateQuestionFields(String ids) { }
        };
    }

    static CategoryTreeDto cat(int id, CategoryTreeDto... subs) {
        CategoryTreeDto c = new CategoryTreeDto();
        c.setId(id);
        // Every built category allows inserts unless a test clears the flag.
        c.setInsert(true);
        // Mutable copy, because drag and reorder add and remove children.
        c.setCategories(new ArrayList<>(List.of(subs)));
        return c;
    }

    static List<Integer> ids(CategoryTreeDto c) {
        // Child ids in list order, used to check the DTO tree after moves.
        return c.getCategories().stream().map(CategoryTreeDto::getId).collect(Collectors.toList());
    }

    @BeforeEach
    void setUp() throws Exception {
        tree.DTO = quietErrors();
        tree.editQuestion = savedEditor();
        tree.login = new LoginEdit();
        tree.editService = new EditService("x");
        set(tree.editService, EditService.class, "category", new RestEditCategory("x") {
            @Override public DtoAndMsg<Boolean> moveCateg(int idCat, int idTarget, int pos, String token) { return DtoAndMsg.ok(true); }
            @Override public DtoAndMsg<CategoryTreeDto> insertCategory(int idParent, String name, int pos, boolean global, boolean priv, String link, String token) {
                inserted.add(name);
                // Records the requested name and answers with an error, so no category DTO comes
                // back.
                return DtoAndMsg.error("stop");
            }
            @Override public DtoAndMsg<Boolean> setPrivate(int idCat, boolean priv, String token) {
                return serverAccepts ? DtoAndMsg.ok(true) : DtoAndMsg.error("cat.noChangeRight");
            }
        });
        tree.setQuestionList(new QuestionListBean() {
            @Override public void moveQuestions(Integer pos, List<QuestionListDTO> questions) {
                // Records only the ids; no server is involved.
                moved.add(questions.stream().map(QuestionListDTO::getId).collect(Collectors.toList()));
            }
            @Override public void reloadList() { }
        });
        tree.setToolbar(new ToolbarBean());
        // Child index 1 of the root is category 2, the target for paste and drop.
        tree.setSelNode((CategoryTreeNode) root.getChildren().get(1));
    }

    @Test
    void testQuestionClipIsPastedOnceAsAWhole() {
        TestFrageDto a = new TestFrageDto(), b = new TestFrageDto();
        a.setIdQuestion(7);
        b.setIdQuestion(8);
        // Two test questions, 7 and 8, must arrive in a single move call as [7, 8], not one call
        // per question.
        tree.getToolbar().setCopyObject(new CopyObject(null, new TestFrageDto[]{a, b}, CopyType.TestQuestionList, false));
        tree.moveClipToCategory();
        assertEquals(List.of(List.of(7, 8)), moved);
    }

    @Test
    void symbolicPasteOfACategoryIntoAnEmptyCategory() {
        tree.getToolbar().setCopyObject(new CopyObject(null, cat(5), CopyType.Category, false));
        // An empty question list makes category 2 an empty target.
        tree.getQuestionList().setQuestionsInCategory(new ArrayList<>());
        PrimeFaces pf = PrimeFaces.current();
        // PrimeFaces is swapped only for this call and restored in finally, even if the action
        // throws.
        PrimeFaces.setCurrent(quietPrimeFaces());
        try {
            assertDoesNotThrow(tree::symbolicQuestion);
        } finally {
            PrimeFaces.setCurrent(pf);
        }
    }

    @Test
    void userWithCapitalsMayInsertTheirUserCategory() {
        // The expected inserted name below is the user name in lower case: "l-muster (Admin)"
        // becomes "l-muster (admin)".
        LettoToken t = LettoToken.create("l-muster (Admin)", "schule", 1, List.of("teacher"), "de", 60, "s");
        tree.login = new LoginEdit() { @Override public LettoToken getToken() { return t; } };
        // The selected category's insert flag is cleared before the user category is requested.
        tree.getSelNode().get().setInsert(false);
        tree.insUserCategory();
        assertEquals(List.of("l-muster (admin)"), inserted);
    }

    @Test
    void privateFlagFollowsOnlyAnAcceptedChange() {
        CategoryTreeDto c = tree.getSelNode().get();
        // First refused, so the flag must stay false; then accepted, so it must turn true.
        serverAccepts = false;
        tree.setCategoryPrivate();
        assertFalse(c.isPrivateCategory(), "refused: unchanged");
        serverAccepts = true;
        tree.setCategoryPrivate();
        assertTrue(c.isPrivateCategory());
    }

    @Test
    void dragAndDropMovesTheCategoryInTheDtoTree() {
        CategoryTreeNode a = (CategoryTreeNode) root.getChildren().get(0), b = tree.getSelNode();
        CategoryTreeNode x = (CategoryTreeNode) a.getChildren().get(0);
        b.getChildren().add(0, x); // the tree component has already moved the node
        tree.onDragDrop(new TreeDragDropEvent(new UIOutput(), new AjaxBehavior(), x, b, 0, false));
        // The handler must also update the DTOs: 1 keeps 12 and 13, 2 gets 11, and 11's DTO parent
        // becomes 2's DTO.
        assertEquals(List.of(12, 13), ids(a.get()));
        assertEquals(List.of(11), ids(b.get()));
        assertSame(b.get(), x.get().getParent());
    }

    @Test
    void folderReorderReordersTheDtoList() {
        CategoryTreeNode a = (CategoryTreeNode) root.getChildren().get(0);
        // Category 1 is selected, so its children 11, 12 and 13 become the folder rows.
        tree.setSelNode(a);
        tree.showFoldersInQuestionList();
        // the folder table has already moved row 0 to row 2
        tree.getFolders().add(2, tree.getFolders().remove(0));
        // Moving row 0 to 2 must reorder both the DTO list and the tree node children to 12, 13,
        // 11.
        tree.onCategoryRowReorder(new ReorderEvent(new UIOutput(), new AjaxBehavior(), 0, 2));
        assertEquals(List.of(12, 13, 11), ids(a.get()));
        assertEquals(List.of(12, 13, 11), a.getChildren().stream().map(n -> ((CategoryTreeNode) n).get().getId()).collect(Collectors.toList()));
    }
}
