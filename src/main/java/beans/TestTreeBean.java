/*
 * Backs the session's test tree. It loads the teacher's school years, classes, teacher-class nodes
 * and activities into a TestTreeNode tree and indexes activity and teacher-class nodes by id in
 * actMap and lkMap. It answers selection, rename, delete, copy, cut, paste and drag-and-drop by
 * calling the edit service and then patching the in-memory tree instead of rebuilding it.
 * Selecting a test loads its content and fills testfragen for the chosen Bereich, whose question
 * is then shown through the question list bean. Most actions first call saveQuestion and stop when
 * it returns false. Many re-read the test after a server change and find selBereich again by id in
 * the fresh copy, while insertIntoTest and insertIntoFolder hold the test or folder that currently
 * receives inserted questions.
 */
package beans;

import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.fragengruppe.FragengruppeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.schuljahr.SchuljahrBaseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import at.letto.dto.print.TestFragen;
import at.letto.edit.dto.conf.AbosDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.restclient.ExportService;
import at.letto.frontend_client.rest.RestFrontendService;
import at.letto.globalinterfaces.ImageService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;

import beans.listable.ActivityListable;
import beans.listable.KlasseListable;
import beans.listable.LehrerKlasseListable;
import beans.listable.Listable;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tools.dto.SelTree;
import beans.tree.TestTreeNode;
import beans.websocket.WebsocketBean;

import components.Tools;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.primefaces.PrimeFaces;
import org.primefaces.component.tree.TreeDragDropInfo;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.ReorderEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

import service.export.ExportMapService;
import service.export.ImportExportBean;

@Named("testtree")
@SessionScoped
@Data
@EqualsAndHashCode(callSuper = true)
public class TestTreeBean extends EditBase implements Serializable {

    /**
     * Catalogue question list; this bean hands it question ids to display and reads its selected
     * questions when inserting.
     */
    @Inject private QuestionListBean questionList;
    /**
     * Toolbar state read and written here: the current selection kind, the selected node, the copy
     * clipboard and the edit-mode flag.
     */
    @Inject private ToolbarBean tb;
    /**
     * Category tree bean, used to switch the active tree and to jump to a question's category.
     */
    @Inject private TreeBean tree;
    @Inject private ImportExportBean export;
    @Inject SessionManagement sessionManagement;
    @Inject WebsocketBean websocketBean;

    /**
     * Root of the test tree, replaced as a whole by reloadTree.
     */
    private TestTreeNode onlineTests;
    /**
     * Node the user works on. Most actions dereference it without a null check, so they expect a
     * prior selection.
     */
    private TestTreeNode selectedTestNode;
    /**
     * Node read by the isXxx menu predicates. The setter moves it together with selectedTestNode;
     * defineSelNode and onTestFolderSelect set it on their own.
     */
    private TestTreeNode menuTestNode;
    /**
     * Test content being edited from the toolbar; while it is non-null the bean is in test-edit
     * mode, and it is reloaded after inserts, deletes and renames of that test.
     */
    private TestInhaltDto insertIntoTest;
    /**
     * Folder node that insHtmlQuestion adds question activities to, set by workWithFolder.
     */
    private TestTreeNode insertIntoFolder;
    /**
     * Flat, ordered question rows of selBereich as built by loadTestfragen; indexes into it are
     * the positions used throughout.
     */
    private List<TestFrageDto> testfragen;
    /**
     * Rows selected in the test question list; the first element is treated as the current row.
     */
    private List<TestFrageDto> selectedFragen;
    /**
     * Rows of the folder list, one per child of the selected node, rebuilt on each selection.
     */
    private List<Listable> folders;
    private Listable selFolder;
    /**
     * Last loaded content of the selected test, replaced after each server-side change.
     */
    private TestInhaltDto selTest;
    /**
     * Bereich whose questions are listed; null when no Bereich is shown.
     */
    private TestBereichDto selBereich;
    /**
     * Points total of selBereich as computed by calcTestSum.
     */
    private double sumPoints;
    private LettoConfigDto confQuestionLoad;
    private Date datum = new Date();
    private ActivityDto activity;

    /**
     * Static, so all sessions share one field, which each init overwrites.
     */
    private static RestFrontendService restFrontendService;

    private ExportService exportService;

    private String redirectToLink="";

    /**
     * Both maps are filled by iterateNode from the loaded tree. addActivity adds new activity
     * nodes to actMap, and deleteActivity(true) and copyMoveActivity remove entries.
     */
    private HashMap<Integer, TestTreeNode> lkMap = new HashMap<>();
    private HashMap<Integer, TestTreeNode> actMap = new HashMap<>();

    /**
     * Values edited in the grouping dialog: an id above 0 means an existing grouping is changed,
     * otherwise a new one is created.
     */
    private FragengruppeBaseDto fragenGruppe;

    /**
     * Vector is synchronized, so threads other than the request thread may add to it.
     */
    List<String> longRunning = new Vector<>();


    /**
     * Keeps menuTestNode on the same node, so the menu predicates judge what the user just
     * selected.
     */
    public void setSelectedTestNode(TestTreeNode selectedTestNode) {
        this.selectedTestNode=selectedTestNode;
        menuTestNode = selectedTestNode;
    }

    /**
     * Runs once when the session bean is created and loads the tree from cached data (reloadFromDB
     * false) rather than forcing a database read.
     */
    @Override
    @PostConstruct
    public void init() {
        super.init();
        reloadTree(false);
        restFrontendService=config.getMicroServiceConfiguration().getRestFrontendService();
        exportService = config.getMicroServiceConfiguration().getExportService();
    }

    /**
     * When the abos setting cannot be loaded or parsed, the exception is swallowed, abo stays null
     * and every school year is shown. With useCurrentYear set, showSchuljahre is false and only
     * current years appear. Afterwards the stored selection path is restored.
     */
    public void reloadTree(boolean reloadFromDB) {
        if (!saveQuestion("reloadTree"))
            return;
        AbosDto abo = null;
        try {
            String aboUser = DTO.get(getEditService().conf.loadConf("abos", String.class, login.getLoginToken()));
            abo = (AbosDto) JSON.jsonToObj(aboUser, AbosDto.class);
        } catch (Exception e) {
        }
        onlineTests = loadTestTree(abo != null ? !abo.isUseCurrentYear() : true, reloadFromDB);
        selectLastSelectedNode();
    }

    /**
     * With showSchuljahre false, only years whose end date lies after now, or that are marked
     * always valid, are kept, sorted by name. A year that ended last summer is dropped, and one
     * ending next summer stays. A null list from the service becomes empty, so a root is always
     * built.
     */
    public TestTreeNode loadTestTree(boolean showSchuljahre, boolean reloadFromDB) {
        List<SchuljahrDto> data = DTO.get(editService.lehrerKlasse.loadLehrerSchuljahre(reloadFromDB, login.getLoginToken()));
        if (!showSchuljahre && data != null) {
            Date d = new Date();
            data = data.stream()
                    .filter(sj -> sj != null)
                    .filter(sj -> (sj.getBis() != null && sj.getBis().after(d)) || sj.getImmerGueltig())
                    .sorted(Comparator.comparing(SchuljahrBaseDto::getName))
                    .collect(Collectors.toList());
        }
        if (data == null)
            data = new Vector<>();
        TestTreeNode onlineTests = new TestTreeNode(data);
        iterateNode(onlineTests);
        return onlineTests;
    }

    /**
     * Depth-first walk over the subtree. Each ActivityDto node is registered in actMap and each
     * LehrerKlasseDto node in lkMap under its id. A later node with the same id overwrites the
     * earlier entry, and entries from earlier trees are not cleared.
     */
    private void iterateNode(TestTreeNode node) {
        if (node.get() instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) node.get();
            actMap.put(a.getId(), node);
        }
        if (node.get() instanceof LehrerKlasseDto) {
            LehrerKlasseDto lk = (LehrerKlasseDto) node.get();
            lkMap.put(lk.getId(), node);
        }
        node.getChildren().forEach(n -> iterateNode((TestTreeNode) n));
    }

    /**
     * Wraps the node in the listable class that matches its data type and appends it to folders,
     * which must already exist. Nodes of other types and null are ignored.
     */
    private void addFolder(TestTreeNode node) {
        if (node == null)
            return;
        if (node.getData() instanceof ActivityDto) {
            folders.add(new ActivityListable((ActivityDto) node.get(), node));
        } else if (node.getData() instanceof LehrerKlasseDto) {
            folders.add(new LehrerKlasseListable((LehrerKlasseDto) node.get(), node));
        } else if (node.getData() instanceof KlasseDto) {
            folders.add(new KlasseListable((KlasseDto) node.get(), node));
        }
    }

    /**
     * Collapses the current node and moves the selection one level up, then handles the parent
     * like a fresh click. The current node must have a parent.
     */
    public void selectParentFolder() {
        selectedTestNode.setExpanded(false);
        selectedTestNode = (TestTreeNode) selectedTestNode.getParent();
        onTestCategorySelect();
    }

    public void onTestCategorySelect() {
        onTestCategorySelect(0);
    }

    /**
     * posTestFrage is the row index to preselect in the question list of the Bereich that gets
     * shown. The path is stored before saveQuestion runs, so it is recorded even when the save
     * stops the selection.
     */
    public void onTestCategorySelect(int posTestFrage) {
        selBereich = null;
        // A click inside the test tree, or one with no earlier selection, toggles the expansion.
        // Arriving from another tree always expands the node.
        if (tb.getSelection() == null ||
                tb.getSelection().lastSelected == null ||
                tb.getSelection().lastSelected.equals(SelTree.Test))
            selectedTestNode.setExpanded(!selectedTestNode.isExpanded());
        else
            selectedTestNode.setExpanded(true);

        storeTestPath(selectedTestNode);

        if (!saveQuestion("onTestCategorySelect"))
            return;
        tb.setSelection(SelTree.Test, false);
        Object data = selectedTestNode.get();
        tree.setSelTree(SelTree.Test);

        selectedFragen = new Vector<>();
        // Tells the page script that copy and paste keys act in this window.
        PrimeFaces.current().executeScript("copyPasteInWindow=true;");

        // folders is rebuilt from the children according to the selected data type: a school year
        // lists classes, a class lists teacher-class nodes, and a teacher-class node or folder
        // activity lists activities. Children of another type fail the cast and are skipped by the
        // empty catch.
        folders = new Vector<>();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            // An activity with a test loads that test's content. A folder lists its children. An
            // HtmlQuestion shows its question directly. Any other activity goes to showActivity.
            if (a.getTest() != null) {
                TestsBaseDto t = a.getTest();
                reloadTest(t.getId(), posTestFrage);
            } else if (a.getTyp().equals("Folder")) {
                selectedTestNode.getChildren().forEach(n -> {
                    TestTreeNode node = (TestTreeNode) n;
                    try {
                        folders.add(new ActivityListable((ActivityDto) node.get(), node));
                    } catch (Exception e) {
                    }
                });
                updateQuestion();
            } else if (a.getTyp().equals("HtmlQuestion")) {
                questionList.setFr(null);
                questionList.showQuestion(a.getIdQuestion(), false, false);
            } else {
                showActivity(a);
                updateQuestion();
            }
        } else if (data instanceof SchuljahrDto) {
            selectedTestNode.getChildren().forEach(n -> {
                TestTreeNode node = (TestTreeNode) n;
                try {
                    folders.add(new KlasseListable((KlasseDto) node.get(), node));
                } catch (Exception e) {
                }
            });
            updateQuestion();
        } else if (data instanceof KlasseDto) {
            selectedTestNode.getChildren().forEach(n -> {
                TestTreeNode node = (TestTreeNode) n;
                try {
                    folders.add(new LehrerKlasseListable((LehrerKlasseDto) node.get(), node));
                } catch (Exception e) {
                }
            });
            updateQuestion();
        } else if (data instanceof LehrerKlasseDto) {
            selectedTestNode.getChildren().forEach(n -> {
                TestTreeNode node = (TestTreeNode) n;
                try {
                    folders.add(new ActivityListable((ActivityDto) node.get(), node));
                } catch (Exception e) {
                }
            });
            updateQuestion();
        } else if (data instanceof TestGruppeDto) {
            // For a group node the test is loaded again, and the group with the same id is taken
            // from the fresh copy, so its Bereiche are current.
            TestGruppeDto gr = (TestGruppeDto) data;
            selTest = DTO.get(editService.tests.loadTestInhalt(gr.getIdTest(), login.getLoginToken()));
            selTest.getTestGruppen().stream().filter(g -> g.getId() == gr.getId()).findFirst().ifPresent(g -> showTestQuestions(g));
        } else if (data instanceof TestBereichDto) {
            TestBereichDto ber = (TestBereichDto) data;
            // The test content is loaded again through the parent group, and the Bereich is
            // matched by id inside the fresh copy, so its questions are shown as stored.
            selTest = DTO.get(editService.tests.loadTestInhalt(((TestGruppeDto) selectedTestNode.getParent().getData()).getIdTest(), login.getLoginToken()));
            selTest.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream()).filter(b -> b.getId() == ber.getId()).findFirst()
                    .ifPresent(b -> setTestQuestionInList(b, posTestFrage, true));
        }
    }

    /**
     * Rebuilds the folder list from the children of a folder activity. For any other parent the
     * list stays empty. The folders component is refreshed in both cases.
     */
    public void reloadTestFolders(TestTreeNode parentFolder) {
        Object parent = parentFolder.get();
        folders = new Vector<>();
        if (parent instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) parent;
            if (a.getTyp().equals("Folder")) {
                parentFolder.getChildren().forEach(n -> {
                    TestTreeNode node = (TestTreeNode) n;
                    try {
                        folders.add(new ActivityListable((ActivityDto) node.get(), node));
                    } catch (Exception e) {
                    }
                });
            }
        }
        PrimeFaces.current().ajax().update("questionListForm:folders");
    }

    private void storeTestPath(TestTreeNode node) {
        sessionManagement.storeTestPath(node, login.getSessionId());
    }

    /**
     * Walks the slash-separated id path from the root, each step going into the child with that
     * id. At the first id with no match it stops and keeps the deepest node found; for 3/17/42
     * with 42 missing, node 17 is selected. A missing setting or a non-numeric part throws, and
     * the outer catch leaves the selection unchanged.
     */
    private void selectLastSelectedNode() {
        try {
            String last = confString("lastSelectedTest");
            TestTreeNode n = onlineTests;
            for (String s : last.split("/")) {
                int id = Integer.parseInt(s);
                TestTreeNode found = null;
                for (Object child : n.getChildren()) {
                    TestTreeNode c = (TestTreeNode) child;
                    if (c.getId() == id) {
                        found = c;
                        break;
                    }
                }
                if (found == null)
                    break;
                n = found;
            }

            if (n != null) {
                setSelectedTestNode(n);
                selectedTestNode.setSelected(true);
                TestTreeNode sel = (TestTreeNode) selectedTestNode.getParent();
                // Ancestors are expanded and deselected upward until a null parent or an ancestor
                // whose id is not positive.
                while (sel != null && sel.getId() > 0) {
                    sel.setExpanded(true);
                    sel.setSelected(false);
                    sel = (TestTreeNode) sel.getParent();
                }
                try {
                    // The selection is shown in full only when the isTestTree setting is positive;
                    // otherwise the node is only marked.
                    if (confInteger("isTestTree") > 0)
                        onTestCategorySelect();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sends the inverted visibility flag for the selected activity, then flips the flag on the
     * cached ActivityDto, so the tree shows the new state without a reload.
     */
    public void changeVisibility(){
        if (!saveQuestion("changeVisibility"))
            return;
        Object data = selectedTestNode.get();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            DTO.check(editService.tests.changeActivityVisibility(a.getId(),!a.getVisible(), login.getLoginToken()));
            a.setVisible(!a.getVisible());
        }
    }

    /**
     * In view mode the main question area is refreshed and its token shown; in edit mode the open
     * editor is left alone.
     */
    private void updateQuestion(){
        if (!tb.isEditMode()){
            PrimeFaces.current().ajax().update("mainQuestion");
            PrimeFaces.current().executeScript("showQuestionToken(true);");
        }
    }

    public void startChangeName() {
        startChangeName(true);
    }


    /**
     * Picks the activity that the rename dialog edits: from the tree selection when testTree is
     * true, otherwise from the selected folder-list row. When the data is not an activity,
     * activity keeps its earlier value.
     */
    public void startChangeName(boolean testTree) {
        if (!saveQuestion("startChangeName"))
            return;
        if (testTree) {
            Object data = selectedTestNode.get();
            if (data instanceof ActivityDto) {
                activity = (ActivityDto) data;
            }
        } else {
            try {
                Object data = selFolder.getNode().getData();
                if (data instanceof ActivityDto) {
                    activity = (ActivityDto) data;
                }
            } catch (Exception e) {
            }
        }
    }

    public void changeName() {
        if (!saveQuestion("changeName"))
            return;
        if (activity == null)
            return;
        // A rename asked on a folder-list row acts on that row's node, otherwise on the tree
        // selection.
        Object data = (selFolder != null && selFolder.getNode().get() == activity ? selFolder.getNode() : selectedTestNode).get();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            // The rename is sent only if that node is still the activity picked in
            // startChangeName. Otherwise an error message is shown.
            if (a.getId() == activity.getId()) {
                DTO.check(editService.lehrerKlasse.changeName(activity.getId(), activity.getName(), login.getLoginToken()));
                a.setName(activity.getName());
            } else
                DTO.err("err.msg.tb.act.notFound");
            // When the renamed activity belongs to the test being edited, that test is reloaded
            // through defineInsertIntoTest, and the toolbar button showing it is refreshed.
            if (insertIntoTest != null) {
                if (insertIntoTest.getIdTest() == (a.getIdTest())) {
                    defineInsertIntoTest(a.getId(), a.getIdTest());
                    PrimeFaces.current().ajax().update("toolbarForm:beurtButt");
                }
            }
        }
    }

    /**
     * InetLink oder Dokument anzeigen
     *
     * @param a
     */
    private void showActivity(ActivityDto a) {
        if (a == null)
            return;
        if (!saveQuestion("showActivity", a))
            return;

        tb.setSelection(SelTree.Test, selectedTestNode);

        if (a.getIdQuestion() != null && a.getIdQuestion() > 0) {
            // wenn an der Test Zeile eine Frage gehängt ist
            showQuestion(a.getIdQuestion(), false);
            return;
        }

        // Passing null clears selBereich and the row selection and returns before any list is
        // built.
        setTestQuestionInList(null, 0, true);


        if (a == null) {
            selectedTestNode.setExpanded(true);
            editQuestion.updateQuestionFields("questionListForm,treeTests");
        } else if (a.getDokument() != null) {
            editQuestion.updateQuestionFields("questionListForm,treeTests");
        } else if (a.getIdLink() != null && a.getIdLink() > 0) {
            InetlinksBaseDto l = DTO.get(editService.lehrerKlasse.loadInetLink(a.getIdLink(), login.getLoginToken()));
            redirectToLink = l.getLinkAdress();
            if (!redirectToLink.startsWith("http"))
                redirectToLink = "https://" + redirectToLink;
            PrimeFaces.current().ajax().update("redir:redirectButt");
            PrimeFaces.current().executeScript("redirectExternalLink();");

        }
    }

    /**
     * A real grouping (id above 0) counts only anz of its questions, each at the grouping's
     * points, while ungrouped questions add their own points. For a grouping with anz 2 at 3
     * points plus loose questions worth 1 and 4, the result is 2*3 + 1 + 4 = 11.
     */
    public static double calcTestSum(TestBereichDto b) {
        double sum = 0;
        for (FragenGruppierung gr : b.getGruppierungen()) {
            if (gr.getIdGruppierung() > 0) {
                sum += gr.getAnz() * gr.getPoints();
            } else {
                double s = 0;
                for (TestFrageDto tf : gr.getTestFragen())
                    s += tf.getPoints();
                sum += s;
            }
        }
        return sum;
    }

    /**
     * Makes b the listed Bereich: it resets the row selection, recomputes the sum, rebuilds
     * testfragen and marks groupings with icons. pos below 0 lists the rows without selecting one.
     * A pos past the end is clamped to the last row, so 7 with 5 rows becomes 4. An empty list
     * gives -1, and showQuestion(0) then resets the test question id.
     */
    private void setTestQuestionInList(TestBereichDto b, int pos, boolean update) {
        selBereich = b;
        tb.setSelection(SelTree.Test, b);
        selectedFragen = new Vector<>();
        if (b == null)
            return;
        sumPoints = calcTestSum(b);

        testfragen = loadTestfragen(b);

        // gr counts groupings as they change along the list, so neighbouring groupings get
        // alternating icons. For groupings 5,5,8,0,8 the counts are 1,1,2,skip,2. The 0 row keeps
        // its icon, and the last 8 does not count again because idGr is still 8.
        int gr = 0, idGr = 0;
        for (TestFrageDto tf : testfragen) {
            if (tf.getGruppierung() > 0) {
                if (tf.getGruppierung() != idGr) {
                    idGr = tf.getGruppierung();
                    gr++;
                }
                tf.setIconGruppe(gr % 2 == 0 ? "nologin.jpg" : "notavailable.jpg");
            }
        }

        if (pos < 0)
            return;

        if (testfragen.size() <= pos)
            pos = testfragen.size() - 1;

        if (pos >= 0) {
            selectedFragen.add(testfragen.get(pos));
            showQuestion(selectedFragen.get(0), update);
        } else
            showQuestion(0, update);
    }

    public List<TestFrageDto> loadTestfragen(TestBereichDto b) {
        return TestFragen.loadTestfragen(b);
    }

    /**
     * Shows the catalogue question behind the row and records the row's test question id in
     * editQuestion, so later edits belong to this row of the test.
     */
    private void showQuestion(TestFrageDto tf, boolean refreshList) {
        questionList.setFr(null);
        questionList.showQuestion(tf.getIdQuestion(), refreshList, false);
        editQuestion.setIdTestquestion(tf.getId());
        if (refreshList)
            PrimeFaces.current().ajax().update("questionListForm");
    }


    /**
     * Resets the test question id to 0, because this question is not reached through a test row.
     * An id of 0 or less shows no new question.
     */
    private void showQuestion(int idQuestion, boolean refreshList) {
        // wenn an der Test Zeile eine Frage gehängt ist
        editQuestion.setIdTestquestion(0);
        if (idQuestion > 0)
            questionList.showQuestion(idQuestion, false, false);
        if (refreshList)
            PrimeFaces.current().ajax().update("questionListForm");
    }


    /**
     * Stops when saveQuestion refuses, otherwise loads the test and shows its questions with row
     * posTestfrage selected.
     */
    public void reloadTest(int idTest, int posTestfrage) {
        if (!saveQuestion("reloadTest", idTest))
            return;
        selTest = DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
        showTestQuestions(selTest, posTestfrage);
    }

    /**
     * The selection kind is switched to TestQuestion before saveQuestion, so the toolbar reflects
     * the click even when the save stops the display.
     */
    public void onTestQuestionSelect() {
        tb.setSelection(SelTree.TestQuestion, false);
        if (!saveQuestion("onTestQuestionSelect"))
            return;
        if (selectedFragen.size() > 0) {
            showQuestion(selectedFragen.get(0), false);
        }
    }

    /**
     * Sends the move within selBereich to the server, reloads the test, finds the Bereich again by
     * id in the fresh copy and selects the moved row at its new index. A Bereich missing from the
     * reload makes get() throw.
     */
    public void onTestRowReorder(ReorderEvent event) {
        if (!saveQuestion("onTestRowReorder", event))
            return;
        int from = event.getFromIndex(), to = event.getToIndex();
        DTO.check(editService.tests.moveTestfrage(from,to,selBereich.getId(), selTest.getIdTest(), login.getLoginToken()));
        selTest = DTO.get(editService.tests.loadTestInhalt(selTest.getId(), login.getLoginToken()));
        selBereich = selTest.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
                .filter(b -> b.getId() == selBereich.getId())
                .findFirst().get();
        setTestQuestionInList(selBereich, to, true);
    }

    /**
     * The row at the target index is taken as the moved one. Its move is sent without touching the
     * tree (changeTree false), and the parent's children are then patched by the same indexes.
     * This relies on folders listing the parent's children in the same order. Rows that are not
     * activities only refresh the folders component.
     */
    public void onActivityRowReorder(ReorderEvent event) {
        if (!saveQuestion("onTestRowReorder", event))
            return;
        //beim movement muss die tree-order neu gesetzt werden
        Listable x = folders.get(event.getToIndex());
        if (x.isAct()) {
            TestTreeNode par = (TestTreeNode) x.getNode().getParent();
            TestTreeNode move = x.getNode();
            copyMoveActivity(move, par, event.getToIndex(), false, false);
            par.getChildren().remove(event.getFromIndex());
            par.getChildren().add(event.getToIndex(), move);
        } else {
            PrimeFaces.current().ajax().update("folders");
        }
    }

    /**
     * Lists the test's questions with the first row selected.
     */
    private void showTestQuestions(TestInhaltDto t) {
        showTestQuestions(t, 0);
    }

    /**
     * A reload keeps the Bereich being worked on (delete, grouping) and shows its fresh questions.
     * Otherwise several groups become child nodes of the test, and an empty Bereich clears the
     * question list. With a single group, questions are shown only when it has exactly one
     * Bereich. A test with no groups throws on get(0).
     */
    private void showTestQuestions(TestInhaltDto t, int pos) {
        // Only positive ids can match, so the empty Bereich placed for multi-group tests (id 0) is
        // never kept on reload.
        TestBereichDto keep = selBereich == null ? null : t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream())
                .filter(b -> b.getId() > 0 && b.getId() == selBereich.getId()).findFirst().orElse(null);
        if (keep != null) {
            setTestQuestionInList(keep, pos, false);
        } else if (t.getTestGruppen().size() > 1) {
            // Replaces the test node's children with one node per group, so the user picks a group
            // in the tree before any questions are listed.
            selectedTestNode.setChildren(t.getTestGruppen().stream()
                    .map(g -> new TestTreeNode(g, selectedTestNode)).collect(Collectors.toList()));
            setTestQuestionInList(new TestBereichDto(), pos, false);
        } else {
            TestGruppeDto g = t.getTestGruppen().get(0);
            if (g.getBereiche().size() == 1) {
                setTestQuestionInList(g.getBereiche().get(0), pos, false);
            }
        }
    }

    /**
     * A group with several Bereiche gets them as child nodes to choose from; a group with exactly
     * one has its questions listed with the first row selected.
     */
    private void showTestQuestions(TestGruppeDto g) {
        if (g.getBereiche().size() > 1) {
            selectedTestNode.setChildren(g.getBereiche().stream()
                    .map(b -> new TestTreeNode(b, selectedTestNode)).collect(Collectors.toList()));
        } else {
            TestBereichDto b = g.getBereiche().get(0);

            if (g.getBereiche().size() == 1) {
                setTestQuestionInList(g.getBereiche().get(0), 0, false);
            }
        }
    }

    /**
     * Remembers the index of the first selected row, then deletes each selected question on the
     * server. Only rows that were deleted leave selectedFragen and testfragen, so failed rows stay
     * selected. The index is clamped to the shorter list: deleting the last of 4 rows at index 3
     * leaves 3 rows and moves pos to 2.
     */
    public void delTestQuestion() {
        if (!saveQuestion("delTestQuestion"))
            return;
        if (selectedFragen == null || selectedFragen.size() == 0)
            return;
        int pos = testfragen.indexOf(selectedFragen.get(0));
        for (Iterator<TestFrageDto> iter = selectedFragen.iterator(); iter.hasNext(); ) {
            TestFrageDto tf = iter.next();
            if (DTO.check(editService.tests.delTestFrage(selTest.getIdTest(), tf.getId(), login.getLoginToken()))) {
                iter.remove();
                testfragen.remove(tf);
            }
        }
        if (pos >= testfragen.size())
            pos = testfragen.size() - 1;
        if (pos >= 0)
            selectedFragen.add(testfragen.get(pos));

        reloadTest(selTest.getIdTest(), pos);


        // reloadTest replaced selTest, so the Bereich is found again by id before the sum is
        // recomputed.
        selBereich = selTest.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
                .filter(b -> b.getId() == selBereich.getId())
                .findFirst().get();
        sumPoints = calcTestSum(selBereich);

        if (pos >= 0)
            showQuestion(testfragen.get(pos), true);

        // wenn gerade ein Test bearbeitet wird
        if (insertIntoTest != null) {
            insertIntoTest = DTO.get(editService.tests.loadTestInhalt(selTest.getIdTest(), login.getLoginToken()));
            PrimeFaces.current().ajax().update("toolbarForm:beurtButt");
        }
    }

    /**
     * On success the rows' category ids are set to 0 locally, which showInFragesammlung then
     * treats as no category.
     */
    public void isolateTestQuestions() {
        if (!saveQuestion("isolateTestQuestions"))
            return;
        if (selectedFragen == null || selectedFragen.size() == 0)
            return;
        if (DTO.check(editService.tests.isolateTestFrage(selTest.getIdTest(), selectedFragen, login.getLoginToken()))) {
            selectedFragen.forEach(tf -> tf.setIdCategory(0));
        } else {
            DTO.err("err.msg.tf.isoloate_question");
        }
    }

    /**
     * frage already carries the new points from the input. When the server refuses, the test is
     * reloaded and shown again at this row, which drops the local edit. On success every row of
     * the same grouping gets the points, matching calcTestSum, which counts a grouping's points
     * once per anz.
     */
    public void onPointsTestfrage(TestFrageDto frage) {
        if (!saveQuestion("onPointsTestfrage", frage))
            return;
        if (!DTO.check(editService.tests.updateTestFragePoints(frage.getId(), selTest.getIdTest(), frage.getPoints(), login.getLoginToken()))) {
            selTest = DTO.get(editService.tests.loadTestInhalt(selTest.getId(), login.getLoginToken()));
            showTestQuestions(selTest, testfragen.indexOf(frage));
            return;
        } else {
            if (frage.getGruppierung() > 0) {
                testfragen.stream().filter(tf -> tf.getGruppierung() == frage.getGruppierung())
                        .forEach(tf -> tf.setPoints(frage.getPoints()));
            }
        }
        // For an ungrouped question this also sets the points of the grouping entry with id 0,
        // which calcTestSum does not read for the sum.
        selBereich.getGruppierungen().stream()
                .filter(gr -> gr.getIdGruppierung() == frage.getGruppierung())
                .forEach(gr -> gr.setPoints(frage.getPoints()));
        sumPoints = calcTestSum(selBereich);

    }

    /**
     * Only ungrouped rows may form a new grouping. The dialog values start with count 1 and id 0,
     * which groupTestQuestion treats as a new grouping.
     */
    public void groupTestQuestionStart() {
        if (selectedFragen == null)
            return;
        if (selectedFragen.size() == 0)
            return;
        for (TestFrageDto tf : selectedFragen) {
            if (tf.getGruppierung() > 0) {
                DTO.err("err.msg.tf.group.questionsNotInGroup");
                return;
            }
        }
        fragenGruppe = new FragengruppeBaseDto();
        fragenGruppe.setAnzahl(1);
    }

    /**
     * All selected rows must share one grouping value; fg starts at -1 as not-yet-seen and takes
     * the first row's value. The dialog is prefilled with the current count and grouping id and
     * then opened. Rows that share grouping 0 pass here and are handled as a new grouping later.
     */
    public void changeGroupTestQuestion() {
        if (selectedFragen == null)
            return;
        if (selectedFragen.size() == 0)
            return;
        int fg = -1;
        for (TestFrageDto tf : selectedFragen) {
            if (fg == -1)
                fg = tf.getGruppierung();
            if (fg != tf.getGruppierung()) {
                DTO.err("err.msg.tf.changeGroup");
                return;
            }
        }
        if (fg == -1) {
            DTO.err("err.msg.tf.group.questionMarked");
            return;
        }
        fragenGruppe = new FragengruppeBaseDto();
        fragenGruppe.setAnzahl(selectedFragen.get(0).getAnzahlInGruppe());
        fragenGruppe.setId(fg);
        PrimeFaces.current().executeScript("PF('gruppierungsDialog').show();");
    }

    /**
     * Returns the smallest index in testfragen among the selected rows. A row not in the list
     * contributes -1, and the 10000 start value is returned only when nothing is selected.
     */
    private int getMinPos() {
        int minPos = 10000;
        try {
            for (TestFrageDto f : selectedFragen) {
                int pos = testfragen.indexOf(f);
                if (minPos > pos)
                    minPos = pos;
            }
        } catch (Exception e) {
        }
        return minPos;
    }

    /**
     * With a grouping id above 0, only the count of the existing grouping changes: the server is
     * told, the displayed rows get the count, and the test is reloaded. Otherwise a new grouping
     * is created from the selected rows. Afterwards the sum is recomputed for the Bereich found
     * again.
     */
    public void groupTestQuestion() {
        if (selectedFragen == null || selectedFragen.size() == 0)
            return;
        if (fragenGruppe == null)
            return;

        int pos = getMinPos();

        if (fragenGruppe.getId() > 0) {
            if (selectedFragen.get(0).getGruppierung() == 0) {
                DTO.err("err.msg.tf.group.first");
                fragenGruppe = null;
                return;
            }
            DTO.check(editService.tests.changeGroupingAnzahl(selTest.getIdTest(), fragenGruppe.getId(), fragenGruppe.getAnzahl(), login.getLoginToken()));
            // Gruppe in der Anzeige updaten
            testfragen.forEach(tf -> {
                if (tf.getGruppierung() == fragenGruppe.getId())
                    tf.setAnzahlInGruppe(fragenGruppe.getAnzahl());
            });

            reloadTest(selTest.getIdTest(), 0);
            selBereich = selTest.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
                    .filter(b -> b.getId() == selBereich.getId())
                    .findFirst().get();
        } else {
            // A new grouping must draw fewer questions than are selected: with 3 rows selected a
            // count of 3 is refused and 2 is accepted.
            if (fragenGruppe != null && fragenGruppe.getAnzahl() >= selectedFragen.size()) {
                DTO.err("err.msg.tf.group.anz");
                fragenGruppe = null;
                return;
            }


            // Sorting by position sends the ids in the order they are displayed, whatever order
            // the rows were clicked in.
            List<Integer> ids = selectedFragen.stream().sorted(Comparator.comparingInt(tf -> testfragen.indexOf(tf)))
                    .map(tf -> tf.getId())
                    .collect(Collectors.toList());
            // The server answers with the new test content, which replaces selTest; the list is
            // then rebuilt with the topmost grouped row selected.
            selTest = DTO.get(editService.tests.groupingTestFragen(selTest.getIdTest(), ids, fragenGruppe.getAnzahl(), login.getLoginToken()));
            selBereich = selTest.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
                    .filter(b -> b.getId() == selBereich.getId())
                    .findFirst().get();
            setTestQuestionInList(selBereich, pos, true);
        }

        sumPoints = calcTestSum(selBereich);
    }

    /**
     * Removes the grouping of the first selected row from the whole test, then lists the fresh
     * Bereich with that row's former index selected. Ungrouped rows do nothing.
     */
    public void removeGroupTestQuestion() {
        if (selectedFragen == null || selectedFragen.size() == 0)
            return;
        TestFrageDto tf = selectedFragen.get(0);
        int pos = testfragen.indexOf(tf);
        if (tf.getGruppierung() == 0)
            return;
        selTest = DTO.get(editService.tests.removeGruppierung(selTest.getIdTest(), tf.getGruppierung(), login.getLoginToken()));
        selBereich = selTest.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
                .filter(b -> b.getId() == selBereich.getId())
                .findFirst().get();

        setTestQuestionInList(selBereich, pos, true);
        sumPoints = calcTestSum(selBereich);
    }

    /**
     * Switches to the category tree at the first selected row's category and question, and shows
     * that category's folders. Rows with category 0 do nothing.
     */
    public void showInFragesammlung() {
        if (selectedFragen == null || selectedFragen.size() == 0)
            return;
        TestFrageDto tf = selectedFragen.get(0);

        if (tf.getIdCategory() == 0)
            return;

        tree.selectCategory(tf.getIdCategory(), tf.getIdQuestion());
        tree.showFoldersInQuestionList();
    }

    public void stopTestbearbeitung() {
        insertIntoTest = null;
    }

    /**
     * Leaves test-edit mode in every case and makes the selected node the insert target only when
     * the menu node is a plain folder.
     */
    public void workWithFolder() {
        insertIntoTest = null;
        if (!isFolder())
            return;

        insertIntoFolder = selectedTestNode;
    }

    /**
     * Jumps to Bereich b with row tf preselected, using index 0 when tf is null or not among its
     * questions. The tree lookup searches under the activity of the test being edited, and uses
     * activity id 0 outside test-edit mode. A Bereich not found while editing is listed without a
     * tree selection.
     */
    public void showBereich(TestBereichDto b, TestFrageDto tf){
        if (!saveQuestion(""))
            return;
        int pos = tf != null ? loadTestfragen(b).indexOf(tf):0;
        if (pos < 0)
            pos=0;

        TestTreeNode node = findNodeBereich(b.getId(), insertIntoTest == null ? 0 : insertIntoTest.getTestEigenschaften().getIdAcitiviy(), onlineTests.getChildren());

        if (node == null) {
            if (insertIntoTest != null) {
                setTestQuestionInList(b, pos, true);
                tb.setSelection(SelTree.Test,false);
                tree.setSelection(SelTree.Test, null);
                return;
            } else {
                DTO.err("err.msg.tf.testNotFound");
                return;
            }
        }
        // Every ancestor up to the root is expanded, so the found node is visible.
        TestTreeNode n=node;
        while (n.getParent() != null) {
            n=(TestTreeNode)n.getParent();
            n.setExpanded(true);
        }
        node.setSelected(true);
        tb.setSelection(SelTree.Test, false);
        Object data = node.get();

        if (selectedTestNode != null)
            selectedTestNode.setSelected(false);
        selectedTestNode=node;

        // An activity node stands for a single-group test, so the first Bereich of
        // insertIntoTest's first group is listed; a group node lists its own first Bereich.
        if (data instanceof ActivityDto) {
            TestBereichDto ber = insertIntoTest.getTestGruppen().get(0).getBereiche().get(0);
            setTestQuestionInList(ber, pos, true);
        } else if (data instanceof TestGruppeDto) {
            TestGruppeDto g = (TestGruppeDto) data;
            setTestQuestionInList(g.getBereiche().get(0), pos, true);
        } else  if (data instanceof TestBereichDto) {
            setTestQuestionInList((TestBereichDto) data, pos, true);
        }
        tree.setSelection(SelTree.Test,null);
    }

    /**
     * Starts at the actMap node for idAct and returns a direct Bereich child with the id, or else
     * the first match from findNode in each child's subtree. When nothing matches, the activity
     * node itself is returned, which showBereich then handles as the activity case.
     */
    private TestTreeNode findNodeBereich(int id, int idAct, List<TestTreeNode> children) {
        TestTreeNode node=actMap.get(idAct);
        if (node==null)
            return null;
        for (Object cx : node.getChildren()) {
            TestTreeNode c=(TestTreeNode)cx;
            if (c.get() instanceof TestBereichDto) {
                TestBereichDto b = (TestBereichDto)c.get();
                if (b.getId() == id)
                    return c;
            }
            TestTreeNode ret = findNode(id, c.getChildren());
            if (ret!=null)
                return ret;
        }
        return node;
    }

    /**
     * Depth-first search that compares id with a Bereich id, a group id or an activity's test id
     * and returns the first node that matches. All three kinds of id are compared with the same
     * value.
     */
    private TestTreeNode findNode(int id, List<TestTreeNode> children) {
        for (TestTreeNode c:children) {
            if (c.get() instanceof TestBereichDto) {
                TestBereichDto b = (TestBereichDto)c.get();
                if (b.getId() == id)
                    return c;
            }
            if (c.get() instanceof TestGruppeDto) {
                TestGruppeDto g = (TestGruppeDto)c.get();
                if (g.getId() == id)
                    return c;
            }
            if (c.get() instanceof ActivityDto) {
                ActivityDto a = (ActivityDto)c.get();
                if (a.getIdTest() != null && a.getIdTest() == id)
                    return c;
            }
            TestTreeNode ret = findNode(id, c.getChildren());
            if (ret!=null)
                return ret;
        }
        return null;

    }

    /**
     * The menu predicates compare the type string of menuTestNode and are false when no node is
     * set.
     */
    public boolean isTest() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("test");
    }

    public boolean isDocument() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("document");
    }

    public boolean isTestGroup() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("testgruppe");
    }

    public boolean isTestFolder() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("folderLK") || menuTestNode.getType().equals("folder");
    }

    public boolean isLkFolder() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("folderLK") || menuTestNode.getType().equals("folder");
    }

    public boolean isTestGruppe() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("testgruppe");
    }

    public boolean isTestBereich() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("testbereich");
    }

    public boolean isFolder() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("folder");
    }

    public boolean isLink() {
        if (menuTestNode == null)
            return false;
        return menuTestNode.getType().equals("link");
    }

    /**
     * Unlike the others, this checks the data object's class instead of the type string.
     */
    public boolean isAct() {
        if (menuTestNode == null || menuTestNode.get() == null) {
             return false;
        }
        return menuTestNode.get() instanceof ActivityDto;
    }

    /**
     * Walks up from the menu node to the nearest school year and returns its always-valid flag,
     * treating null as false. The loop stops at a node without a parent, so the root itself is not
     * examined.
     */
    public boolean isBeispielsammlung() {
        if (menuTestNode == null)
            return false;
        TestTreeNode node = menuTestNode;
        while (node.getParent() != null) {
            if (node.get() instanceof SchuljahrDto) {
                SchuljahrDto sj = (SchuljahrDto) node.get();
                return sj.getImmerGueltig() != null ? sj.getImmerGueltig() : false;
            }
            node = (TestTreeNode) node.getParent();
        }
        return false;
    }

    public boolean isTestPrepared() {
        if (!isTest())
            return false;
        Object data = menuTestNode.get();
        if (data == null)
            return false;
        if (!(data instanceof ActivityDto))
            return false;
        return false;
    }

    /**
     * A plain folder with no children; deleteActivity deletes such a folder without asking.
     */
    public boolean isEmptyFolder() {
        if (!isFolder())
            return false;
        return menuTestNode.getChildren().size() == 0;
    }

    public void changeAllTestDatums() {
    }

    /**
     * Deletes without force. On success the node is removed from its parent, test-edit mode ends
     * when the deleted activity held the edited test, and the folder list is rebuilt when the
     * parent folder is in actMap. The tree component is refreshed even when the server refused.
     */
    public void deleteActivity() {
        if (!isAct())
            return;
        // A folder with content is deleted only when the user confirms: deleteActivity(true).
        if (isFolder() && !isEmptyFolder()) {
            PrimeFaces.current().executeScript("openDialog('delActivity');");
            return;
        }
        ActivityDto a = (ActivityDto) selectedTestNode.get();
        if (DTO.check(editService.lehrerKlasse.deleteActivity(a.getId(), false, login.getLoginToken()))) {
            selectedTestNode.getParent().getChildren().remove(selectedTestNode);
            selectedTestNode = null;

            if (insertIntoTest != null) {
                if (Integer.valueOf(insertIntoTest.getIdTest()).equals(a.getIdTest())) {
                    insertIntoTest = null;
                    PrimeFaces.current().ajax().update("toolbarForm:beurtButt");
                }
            }

            Integer idParent = a.getIdParentFolder();
            if (idParent != null && actMap.containsKey(idParent)) {
                reloadTestFolders(actMap.get(idParent));
            }
        }
        PrimeFaces.current().ajax().update("treeTests:testTree");
    }

    /**
     * Deletes with the given force flag, the call made after the user confirms. On success it also
     * drops the activity's id from actMap, so later lookups cannot reach the removed node.
     */
    public void deleteActivity(boolean force) {
        if (!isAct())
            return;
        ActivityDto a = (ActivityDto) selectedTestNode.get();
        if (DTO.check(editService.lehrerKlasse.deleteActivity(a.getId(), force, login.getLoginToken()))) {
            selectedTestNode.getParent().getChildren().remove(selectedTestNode);
            if (a.getId() != null) {
                if (actMap.containsKey(a.getId())) {
                    actMap.remove(a.getId());
                }
            }
            selectedTestNode = null;

            Integer idParent = a.getIdParentFolder();
            if (idParent != null && actMap.containsKey(idParent)) {
                reloadTestFolders(actMap.get(idParent));
            }
        }
        PrimeFaces.current().ajax().update("treeTests:testTree");
    }

    /**
     * The parent is the folder from actMap when idParentFolder is above 0, otherwise the
     * teacher-class node from lkMap. An id already in actMap reuses its node and only swaps the
     * data, and pos is not used; a new id gets a fresh node at pos. A null id is keyed as 0.
     */
    public void addActivity(ActivityDto a, int pos) {
        TestTreeNode parentNode = (a.getIdParentFolder() != null && a.getIdParentFolder() > 0) ? actMap.get(a.getIdParentFolder()) : lkMap.get(a.getIDLK());
        int id = a.getId() != null ? a.getId() : 0;
        TestTreeNode actNode = actMap.containsKey(id) ? actMap.get(a.getId()) : new TestTreeNode(a, parentNode, pos);
        if (!actMap.containsKey(id)) {
            actMap.put(id, actNode);
        } else {
            actNode.setData(a);
        }
        // The selection moves to the new node. The old selection is expanded and deselected, and
        // all ancestors are deselected afterwards.
        selectedTestNode.setExpanded(true);
        selectedTestNode.setSelected(false);
        actNode.setSelected(true);
        selectedTestNode = actNode;
        selectedTestNode.setSelected(true);

        // Internet links are not opened here, because onTestCategorySelect would send them through
        // showActivity, which redirects to the link.
        if (!a.getTyp().equals("InetLink")) {
            onTestCategorySelect();
        }
        TestTreeNode n = selectedTestNode;
        while (n.getParent() != null) {
            n = (TestTreeNode) n.getParent();
            n.setSelected(false);
        }

    }

    /**
     * Clears both insert modes, then enters test-edit mode for the selected activity when it
     * carries a test id above 0.
     */
    public void workWithTest() {
        insertIntoTest = null;
        insertIntoFolder = null;
        if (selectedTestNode != null && selectedTestNode.get() instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) selectedTestNode.get();
            if (a.getIdTest() != null && a.getIdTest() > 0) {
                defineInsertIntoTest(a.getId(), a.getIdTest());
            }
        }
    }

    /**
     * Loads the test into insertIntoTest. When its activity node is in actMap and the test has
     * several groups, one node per group replaces the node's children.
     */
    private void defineInsertIntoTest(int idActivity, int idTest) {
        insertIntoTest = DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
        //die childnodes müssen gesetzt werden, das es nun verschiedene Typen der Kinder gibt
        TestTreeNode node = actMap.get(idActivity);
        if (node != null) {
            if (insertIntoTest.getTestGruppen().size() > 1) {
                node.setChildren(insertIntoTest.getTestGruppen().stream()
                        .map(g -> new TestTreeNode(g, selectedTestNode))
                        .collect(Collectors.toList()));
            }
        }
    }

    public void stopFolderbearbeitung() {
        insertIntoFolder = null;
    }

    /**
     * When the category tree is active, the catalogue selection is inserted; otherwise every row
     * of the current test list is inserted, not only the selected ones. The activities go into
     * insertIntoFolder's teacher-class and folder, with folder id 0 when the folder activity has
     * no id. Each returned activity gets a node appended with -1.
     */
    public void insHtmlQuestion() {
        ActivityDto ins = (ActivityDto)insertIntoFolder.get();
        List<Integer> ids;

        //Frage wird über die Fragenkatalog-Toolbar hinzugefügt
        if (tree.isCat()) {
            ids = questionList.getSelectedQuestions().stream().map(q->q.getId()).collect(Collectors.toList());
        } else {
            //Frage wird über den Test hinzugefügt
            ids = testfragen.stream().map(tf->tf.getIdQuestion()).collect(Collectors.toList());
        }

        InsertHtmlActivities dto = new InsertHtmlActivities(ids,ins.getIDLK(),
                ins.getId() != null?ins.getId():0, login.getToken().getIdUser());
        List<ActivityDto> ret = DTO.get(editService.lehrerKlasse.insHtmlQuestion(dto,login.getLoginToken()));
        if (ret == null)
            return;
        for (ActivityDto activityDto : ret) {
            new TestTreeNode(activityDto, insertIntoFolder, -1);
        }
        //reloadtree
        PrimeFaces.current().ajax().update("treeTests");
    }

    /**
     * Passing null chooses the list overload, which then takes the questions from the current
     * selection.
     */
    public TestInhaltDto insTestQuestion(int idTest, TestBereichDto b) {
        return insTestQuestion(idTest,b,null);
    }

    /**
     * Einfache Funktion, wenn nur eine Frage ausgewählt wurde
     */
    public TestInhaltDto insTestQuestion(int idTest, TestBereichDto b, int idQuestion) {
        List<Integer> idQuestions = new Vector<>();
        idQuestions.add(idQuestion);
        return insTestQuestion(idTest, b,idQuestions);
    }

    public void insTestQuestionFromToolbar(TestBereichDto b){
        // Same overload choice as above. The test being edited is replaced by the reloaded
        // content; when nothing was inserted it stays.
        TestInhaltDto t = insTestQuestion(insertIntoTest.getIdTest(),b, null);
        if (t != null)
            insertIntoTest = t;
    }

    /**
     * With null ids, the source depends on the toolbar's selected node: a TestTreeNode means the
     * selected test rows, anything else the catalogue selection. A catalogue question from a
     * foreign server (non-empty loadFremdServerShort) is imported first, and the id of the local
     * copy is inserted. A null answer from the insert means failure and returns null; otherwise
     * the answer is shown as info and freshly loaded content is returned.
     */
    public TestInhaltDto insTestQuestion(int idTest, TestBereichDto b, List<Integer> idQuestions){

        if (idQuestions == null) {
            idQuestions = new Vector<>();
            // im Testbaum -> selectedFragen in der Test Fragenliste, sonst -> selectedQuestions im Fragenkatalog
            TreeNode selNode = tb.getSelNode();
            if (selNode instanceof TestTreeNode) {
                if (selectedFragen == null || selectedFragen.size() == 0) {
                    DTO.err("err.msg.tf.ins.noQuestionSelected");
                    return null;
                }
                for (TestFrageDto tq : selectedFragen)
                    idQuestions.add(tq.getIdQuestion());
            } else {
                List<QuestionListDTO> ql = questionList.getSelectedQuestions();
                if (ql == null || ql.size() == 0) {
                    DTO.err("err.msg.tf.ins.noQuestionSelected");
                    return null;
                }
                String fremd = questionList.loadFremdServerShort();
                for (QuestionListDTO q : ql){
                    //wenn es eine Fremdfrage ist muss diese importiert werden
                    if (!Cmd.isEmpty(fremd)) {
                        QuestionDTO ret = questionList.insFromFremdServer(fremd, q.getId(), 0, 1);
                        idQuestions.add(ret.getId());
                    } else {
                        idQuestions.add(q.getId());
                    }
                }
            }
        }
        String ret = DTO.get(editService.tests.insertTestQuestion(new InsertTestFrageDto(b.getId(), idTest, idQuestions), login.getLoginToken()));
        if (ret==null)
            return null;
        DTO.info(ret);
        if (insertIntoTest != null) {
            insertIntoTest = DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
            PrimeFaces.current().ajax().update("toolbarForm:beurtButt");
        }
        return DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
    }

    /**
     * True only for a non-null value above 0.
     */
    private boolean is(Integer val) {
        if (val==null)
            return false;
        return val>0;
    }

    /**
     * Puts a snapshot array of the selected rows onto the toolbar clipboard as TestQuestionList,
     * together with the node they were copied from and the cut flag for the later paste. The info
     * message lists the names joined by commas, for example A, B.
     */
    public void copyTestQuestion(boolean cut) {
        if (!saveQuestion("copyTestQuestion"))
            return;
        if (selectedFragen==null)
            return;
        if (selectedFragen.size()==0)
            return;

        StringBuilder sb = new StringBuilder();
        TestFrageDto cp[] = new TestFrageDto[selectedFragen.size()];
        selectedFragen.toArray(cp);
        for (TestFrageDto tf : selectedFragen) {
            if (sb.length()>0)
                sb.append(", ");
            sb.append(tf.getName());
        }
        DTO.info("info.msg.test.copyFrage", sb.toString());

        tb.setCopyObject(new CopyObject(tb.getSelNode(),cp, CopyType.TestQuestionList, cut));
    }

    /**
     * Plain folders and teacher-class folders are not copied. For group and Bereich nodes the
     * error is shown, and the ActivityDto check below then ends the method. Test activities go
     * onto the clipboard as Test and other activities as Aktivitaet, with the node itself as
     * payload.
     */
    public void copyActivity(boolean cut){
        if (!saveQuestion("copyTestQuestion"))
            return;

        tb.setSelection(SelTree.Test, selectedTestNode);
        if (selectedTestNode==null)
            return;
        if (selectedTestNode.getType().equals("folder")) {
            return;
        }
        if (selectedTestNode.getType().equals("folderLK")){
            return;
        }
        if (selectedTestNode.getType().equals("testgruppe")||selectedTestNode.getType().equals("testbereich")) {
            DTO.err("err.msg.tf.copy.testGroup.notAllowed");
        }
        Object node = selectedTestNode.get();
        if (!(node instanceof ActivityDto))
            return;
        ActivityDto cp = (ActivityDto)node;
        StringBuilder sb = new StringBuilder();
        if (cp==null)
            return;
        sb.append(cp.getName());

        DTO.info("info.msg.test.copyActivity", sb.toString());

        CopyType typ = CopyType.Aktivitaet;
        if (selectedTestNode.getType().equals("test"))
            typ = CopyType.Test;

        tb.setCopyObject(new CopyObject(tb.getSelNode(), selectedTestNode, typ, cut));
    }

    /**
     * Pastes the toolbar clipboard according to the target node's type. A teacher-class folder
     * accepts only activity nodes. A folder turns catalogue questions into question activities or
     * takes activity nodes. A test, group or Bereich inserts question rows or catalogue questions
     * into its single Bereich. Every other type shows an error.
     */
    public void insertClipToTest() {
        if (!saveQuestion("moveClipToCategory"))
            return;
        if (selectedTestNode == null)
            return;

        CopyObject copyObject = tb.getCopyObject();
        if (copyObject == null)
            return;

        Object obj = copyObject.getCopyObject();
        Object node = selectedTestNode.get();

        switch (selectedTestNode.getType()) {
            case "folderLK":{
                // Only a tree node, meaning a copied activity, can be pasted directly under a
                // teacher-class folder; question arrays are refused.
                if (obj instanceof TestTreeNode == false) {
                    DTO.err("err.msg.tf.questionInMainFolder");
                    return;
                }
                TestTreeNode fromNode = (TestTreeNode) obj;
                // A cut clipboard moves the activity (copy false); otherwise it is copied.
                copyMoveActivity(fromNode, selectedTestNode, -1, !copyObject.isCut(), true);
                break;
            }
            case "folder": {
                if (! (node instanceof ActivityDto)) {
                    DTO.err("err.msg.tf.pasteNotPossible");
                    return;
                }
                if (obj instanceof QuestionListDTO[]) {
                    //einfügen von Fragen als Aktivitäten
                    QuestionListDTO[] ql = (QuestionListDTO[])obj;
                    ActivityDto ins = (ActivityDto)node;
                    List<Integer> ids = Arrays.stream(ql).map(q -> q.getId()).collect(Collectors.toList());
                    InsertHtmlActivities dto = new InsertHtmlActivities(ids, ins.getIDLK(),
                            ins.getId() != null ? ins.getId() : 0, login.getToken().getIdUser());
                    List<ActivityDto> ret = DTO.get(editService.lehrerKlasse.insHtmlQuestion(dto, login.getLoginToken()));
                    if (ret == null)
                        return;
                    for (ActivityDto activityDto : ret) {
                        new TestTreeNode(activityDto, selectedTestNode, -1);
                    }
                    // The folder list is rebuilt from the folder's children, so the new question
                    // activities show there at once.
                    folders.clear();
                    selectedTestNode.getChildren().forEach(n -> {
                        TestTreeNode nodeX = (TestTreeNode) n;
                        try {
                            folders.add(new ActivityListable((ActivityDto) nodeX.get(), nodeX));
                        } catch (Exception e) {
                        }
                    });


                    //reloadtree
                    PrimeFaces.current().ajax().update("treeTests");

                } else {
                    if (obj instanceof TestTreeNode) {
                        //verschieben-einfügen einer Aktivity
                        TestTreeNode fromNode = (TestTreeNode) obj;
                        copyMoveActivity(fromNode, selectedTestNode, -1, !copyObject.isCut(), true);
                    } else {
                        DTO.err("err.msg.tf.pasteNotPossible");
                        return;
                    }
                }
                break;
            }
            case "testgruppe":
            case "testbereich":
            case "test": {
                // An activity node pasted onto a test, group or Bereich goes through
                // copyMoveActivity; question arrays are inserted into the test.
                if (!(obj instanceof QuestionListDTO[])&&!(obj instanceof TestFrageDto[])) {
                    if (obj instanceof TestTreeNode) {
                        TestTreeNode fromNode = (TestTreeNode)obj;
                        copyMoveActivity(fromNode,selectedTestNode,-1,!copyObject.isCut(), true);
                    }
                } else {
                    //TF muss in den Test eingefügt werden
                    if (selectedTestNode.getChildren().size() > 0) {
                        //wenn bei einer Gruppe bereits Äste gehängt sind sind wir nicht im Endast
                        DTO.err("err.msg.tf.notInFinalGroup");
                        return;
                    }
                    //tf muss von der Aktivity oder Gruppe als Child gehängt werden
                    TestBereichDto testBereich = findTestBereich(selectedTestNode);
                    if (testBereich == null)
                        return;
                    Integer idTest = findTestId(selectedTestNode);
                    if (idTest == null)
                        return;

                    TestInhaltDto test=null;
                    if (obj instanceof QuestionListDTO[]) {
                        QuestionListDTO dtos[] = (QuestionListDTO[])obj;
                        // Each question is a separate insert call, so test holds the content after
                        // the last one. Questions from a foreign server are imported first, and
                        // the local copy is inserted.
                        for (QuestionListDTO q : dtos){
                            if (!Cmd.isEmpty(copyObject.getFremdserver())) {
                                QuestionDTO ret = questionList.insFromFremdServer(copyObject.getFremdserver(), q.getId(), 0, 1);
                                test = insTestQuestion(idTest, testBereich,ret.getId());
                            } else {
                                test = insTestQuestion(idTest, testBereich, q.getId());
                            }

                        }
                    }
                    if (obj instanceof TestFrageDto[]) {
                        TestFrageDto dtos[] = (TestFrageDto[])obj;
                        for (TestFrageDto tf : dtos)
                            test = insTestQuestion(idTest, testBereich, tf.getIdQuestion());
                    }
                    if (test!=null) {
                        // The target Bereich is found again in the returned content and listed.
                        // The cached tree data is updated as well: a group's first Bereich is
                        // replaced, or the Bereich node gets the new data.
                        TestBereichDto ber = test.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(Collection::stream)
                                .filter(b -> b.getId() == testBereich.getId())
                                .findFirst().get();
                        if (ber!=null) {
                            setTestQuestionInList(ber, 0, true);
                            Object data = selectedTestNode.get();
                            if (data instanceof TestGruppeDto) {
                                TestGruppeDto g = (TestGruppeDto)data;
                                g.getBereiche().set(0,ber);
                            } else if (data instanceof TestBereichDto) {
                                selectedTestNode.setData(ber);
                            }
                        }
                    }
                }
                break;
            }
            default:{
                DTO.err("err.msg.tf.pasteNotPossible");
                break;
            }
        }
    }

    /**
     * Questions can be inserted only when the group has exactly one Bereich, which is returned.
     */
    private TestBereichDto findTestBereich(TestGruppeDto g) {
        if (g.getBereiche().size() != 1) {
            //um eine Frage einzufügen muss ein eindeutiger Endast (TestBereich gesetzt werden)
            DTO.err("err.msg.tf.testMitVielenBereichen");
            return null;
        }
        return g.getBereiche().get(0);
    }

    /**
     * An activity must already have a test, and the freshly loaded test must have exactly one
     * group with exactly one Bereich. A group node needs exactly one Bereich, and a Bereich node
     * is returned as it is. Any other node gives null.
     */
    private TestBereichDto findTestBereich(TestTreeNode selectedTestNode) {
        if (selectedTestNode.get() instanceof ActivityDto) {
            ActivityDto act = (ActivityDto)selectedTestNode.get();
            if (act.getTest() == null) {
                //um eine Frage einzufügen muss jedenfalls ein Test bereits angelegt sein
                DTO.err("err.msg.tf.actWithNoTest");
                return null;
            }
            TestInhaltDto t = DTO.get(editService.tests.loadTestInhalt(act.getIdTest(), login.getLoginToken()));
            if (t == null)
                return null;

            if (t.getTestGruppen().size() != 1) {
                //um eine Frage einzufügen muss eine eindeutige Gruppe gesetzt werden sein
                DTO.err("err.msg.tf.testMitVielenGruppen");
                return null;
            }
            TestGruppeDto g = t.getTestGruppen().get(0);
            return findTestBereich(g);
        } else if (selectedTestNode.get() instanceof TestGruppeDto) {
            return findTestBereich((TestGruppeDto)selectedTestNode.get());
        } else if (selectedTestNode.get() instanceof TestBereichDto) {
            return (TestBereichDto)selectedTestNode.get();
        } else {
            return null;
        }
    }

    /**
     * A Bereich node takes the test id from its parent group node. A parent of another type, or
     * any exception, gives null.
     */
    private Integer findTestId(TestTreeNode selectedTestNode) {
        if (selectedTestNode.get() instanceof ActivityDto) {
            ActivityDto act = (ActivityDto) selectedTestNode.get();
            return act.getIdTest();
        } else if (selectedTestNode.get() instanceof TestGruppeDto) {
            return ((TestGruppeDto) selectedTestNode.get()).getIdTest();
        } else if (selectedTestNode.get() instanceof TestBereichDto) {
            try {
                TestTreeNode par = (TestTreeNode)selectedTestNode.getParent();
                if (! (par.get() instanceof TestGruppeDto))
                    return null;
                return ((TestGruppeDto)par.get()).getIdTest();
            } catch(Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The upload is stored by the image service under a returned name with its extension, then
     * registered as a document activity under the selected node's teacher-class. When the node's
     * id equals its teacher-class id, folder id 0 is sent. The returned activity is appended as a
     * new child node.
     */
    public void importDocument(FileUploadEvent event) throws Exception {
        UploadedFile f = event.getFile();
        ImageService imgService = config.getMicroServiceConfiguration().getImageService();
        String ext = imgService.getExtension(event.getFile().getFileName());
        String name= imgService.saveByteArrayImage(event.getFile().getContent(), ext);

        int idLk = selectedTestNode.getIdLk();
        int id = selectedTestNode.getId();
        if (id==idLk)
            id=0;
        ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveDocument(0,true,idLk,id,f.getFileName(),name,ext,f.getSize(),login.getLoginToken()));
        if (ret==null)
            return;

        new TestTreeNode(ret.getRetVal(),selectedTestNode, -1);
        PrimeFaces.current().ajax().update("treeTests");
    }

    /**
     * Sends the file of the selected document activity, kept by the image service, as a download
     * under the activity's name.
     */
    public void loadDocument() {
        ActivityDto a = (ActivityDto) selectedTestNode.get();
        ImageService imgService = config.getMicroServiceConfiguration().getImageService();
        // The stored content comes back Base64 encoded and is decoded before it is sent as a
        // download.
        Tools.download(Base64.getDecoder().decode(imgService.loadImageBase64(a.getDokument())), imgService.getExtension(a.getDokument()), a.getName());
    }

    /**
     * Wenn die Aktivity in einem Test eingefügt wird oder einfach irgendwo, wenn nur der ParentFolder angegeben wird
     * @param from
     * @param to
     * @param pos
     * @param copy
     */
    private boolean copyMoveActivity(TestTreeNode from, TestTreeNode to, int pos, boolean copy, boolean changeTree) {
        // Only activity nodes can be moved. When the target is an activity, the paste lands in its
        // parent at the index of selectedTestNode among the parent's children. When the target is
        // neither an activity nor a folder, nothing is sent and true is returned.
        if (!from.isActivity())
            return false;
        if (to.isActivity() || to.getType().startsWith("folder")) {
            if (!to.getType().startsWith("folder")) {
                try {
                    pos = to.getParent().getChildren().indexOf(selectedTestNode);
                } catch (Exception e) {}
                to = (TestTreeNode)to.getParent();
            }
            ActivityDto a = (ActivityDto)from.get();
            // The server copies or moves the activity into the target's teacher-class and folder
            // at pos and returns the resulting activity; null means failure.
            ActivityDto clone = DTO.get(editService.lehrerKlasse.cutCopyActivity(a.getId(),to.getIdLk(),to.getIdFolder(),pos,copy, login.getLoginToken()));
            if (clone == null)
                return false;
            if (changeTree) {
                // On a move the source node leaves its parent and the returned id leaves actMap,
                // so addActivity builds a fresh node at the new place instead of reusing the old
                // one.
                if (!copy) {
                    from.getParent().getChildren().remove(from);
                    if (actMap.containsKey(clone.getId()))
                        actMap.remove(clone.getId());
                }
                addActivity(clone, pos);
                PrimeFaces.current().ajax().update("treeTests");
            }
        }
        return true;
    }

    /**
     * Copies the activity with a new name, visibility and mode into the selected node's
     * teacher-class and folder, appends it at the end (-1) and selects it.
     */
    public void cloneTest(int idAct, String name, String mode, boolean visible){
        ActivityDto clone = DTO.get(editService.lehrerKlasse.cutCopyActivity(idAct,
                selectedTestNode.getIdLk(),
                selectedTestNode.getIdFolder(),
                -1, true, name, visible, mode, login.getLoginToken()));
        if (clone == null)
            return;
        addActivity(clone,-1);
        PrimeFaces.current().ajax().update("treeTests");
    }


    public boolean onDragDrop(TreeDragDropEvent event) {
        return false;
    }

    /**
     * Accepts only activities dropped onto folder types and moves them on the server without
     * patching the tree (changeTree false). The returned flag tells the tree component whether to
     * accept the drop.
     */
    public boolean onDrop(TreeDragDropInfo info){
        TestTreeNode dragNode = (TestTreeNode) info.getDragNode();
        TestTreeNode dropNode = (TestTreeNode) info.getDropNode();
        Object drag = dragNode.get();
        if (!(drag instanceof ActivityDto))
            return false;
        if (!dropNode.getType().startsWith("folder"))
            return false;
        return copyMoveActivity(dragNode, dropNode, info.getDropIndex(), false,false);
    }

    /**
     * selFolder already holds the clicked row. The old node is deselected but left expanded, and
     * the row's node becomes both the selected and the menu node before it is shown like a tree
     * click.
     */
    public void onTestFolderSelect(SelectEvent<Listable> event){
        if (selectedTestNode != null){
            selectedTestNode.setSelected(false);
            selectedTestNode.setExpanded(true);
        }
        if (selFolder != null){
            selectedTestNode = selFolder.getNode();
            selectedTestNode.setExpanded(true);
            menuTestNode = selectedTestNode;
            onTestCategorySelect();
        }

    }

    /**
     * Points the menu predicates at the node of the selFolder row without changing
     * selectedTestNode.
     */
    public void defineSelNode(){
        menuTestNode = selFolder.getNode();
    }

    /**
     * Node, token and session id are read before the thread starts, so the background export works
     * on values taken at request time. The client id joins the session id and the current
     * milliseconds, so repeated requests differ. The method returns at once with an empty outcome,
     * and errors in the thread are only printed.
     */
    public String prepareTest(String sessionId){
        CategoryTreeNode node = tree.getSelNode();
        LettoToken token=login.getToken();
        String sessId=login.getSessionId();
        new Thread(() -> {
                try {
                    ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
                    ImportExportDto exportDto=exportMapService.map_v1(node,token);
                    String clientID=sessId+"-"+System.currentTimeMillis();
                    // The string pairs become a HashMap; a duplicate key would keep its first
                    // value.
                    HashMap<String, String> params = Stream.of(new String[][] {
                                    { "cmd", "new"},
                                    { "target", "testdelay"},
                                    { "result", "fileurl" },
                                    { "valid", "1h" },
                                    { "files", "url"},
                                    { "delaytime", "2"},
                                    { "server", config.getMicroServiceConfiguration().getLeTToProperties().propertyString("servername")},
                                    { "backlink", "http://localhost/main/info.jsf"}
                    }).collect(Collectors.toMap(data -> data[0], data -> data[1],
                            (v1,v2) -> v1,
                            () -> new HashMap<String, String>()));
                    exportService.exportData(exportDto, clientID, params);
                } catch(Exception e) {
                    e.printStackTrace();
                }
        }).start();
        DTO.info("info.msg.test.longRunning");
        return "";
    }

    /**
     * Redirects to the results page of the selected activity; other node types do nothing.
     */
    public void showTestResults(){
        if (selectedTestNode == null)
            return;
        Object data = selectedTestNode.get();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            login.redirectLettoServer("load.jsf?showResultsFor=" + a.getId());
        }
    }

    /**
     * Imports the uploaded data into the selected teacher-class node at the root, at position -1.
     * Other node types, and any exception, do nothing.
     */
    public void importLk(FileUploadEvent event){
        Map<String, String> params = new HashMap<>();
        params.put("importlk", "root");
        params.put("pos", "-1");

        try {
            Object sel = selectedTestNode.get();
            if (sel instanceof LehrerKlasseDto) {
                LehrerKlasseDto lk = (LehrerKlasseDto) sel;
                params.put("idLk", "" + lk.getId());
                export.sendImportData(event, params);
            }
        } catch (Exception e) {}
    }

    /**
     * Pair of a label and a link. The class is a non-static inner class, so each instance holds a
     * reference to this bean.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    class AfterLongRunning {
        private String bezeichnung;
        private String link;
    }

    /**
     * Finds the group, Bereich and grouping that contain test question idTestfrage, using the
     * first entries where it is not found. It then steps from the activity node into the matching
     * group child, but only when the test has several groups, and into the Bereich child, but only
     * when the group has several. Without an activity node it enters test-edit mode instead of
     * selecting.
     */
    public void loadTestQuestion(int idTest, int idTestfrage) {
        tb.setSelection(SelTree.Test, false);
        TestInhaltDto t = DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
        if (t == null)
            return;
        //testgruppe, testbereich, gruppierung finden
        TestFrageDto tf = null;
        TestBereichDto bereich = null;
        FragenGruppierung fragenGruppierung = null;
        TestGruppeDto gruppe = null;
        for (TestGruppeDto g : t.getTestGruppen()) {
            for (TestBereichDto b : g.getBereiche()) {
                for (FragenGruppierung fg : b.getGruppierungen()) {
                    // Every row of the grouping is scanned; the outer loops break once the row is
                    // found.
                    for (TestFrageDto testFrage : fg.getTestFragen()) {
                        if (testFrage.getId() == idTestfrage) {
                            tf = testFrage;
                        }
                    }
                    if (tf != null) {
                        fragenGruppierung = fg;
                        break;
                    }
                }
                if (tf != null) {
                    bereich = b;
                    break;
                }
            }
            if (tf != null) {
                gruppe = g;
                break;
            }
        }
        //fehlende Ebenen mit den ersten Einträgen belegen
        try {
            if (gruppe == null)
                gruppe = t.getTestGruppen().get(0);
            if (bereich==null)
                bereich=gruppe.getBereiche().get(0);
            if (fragenGruppierung==null)
                fragenGruppierung=bereich.getGruppierungen().get(0);
        } catch (Exception e) {}
        //nun haben wir alle notwendigen Ebenen der Fragengruppierung
        TestTreeNode node = actMap.get(t.getTestEigenschaften().getIdAcitiviy());
        if (node != null && t.getTestGruppen().size()>1) {
            for (Object child : node.getChildren()) {
                TestTreeNode grNode = (TestTreeNode)child;
                if (grNode.getId() == gruppe.getId()) {
                    node=grNode;
                    break;
                }
            }
        }
        if (node != null && gruppe.getBereiche().size()>1) {
            for (Object child : node.getChildren()) {
                TestTreeNode berNode = (TestTreeNode)child;
                if (berNode.getId() == bereich.getId()) {
                    node=berNode;
                    break;
                }
            }
        }
        if (node == null) {
            defineInsertIntoTest(t.getTestEigenschaften().getIdAcitiviy(), t.getIdTest());
            return;
        }
        // The row index is taken after sorting the Bereich's questions by posInGruppe: with
        // positions 2, 0, 1, the question at position 1 ends up at index 1.
        List<TestFrageDto> fragen = bereich.getGruppierungen().stream()
                .map(gr->gr.getTestFragen()).flatMap(Collection::stream)
                .sorted(Comparator.comparing(TestFrageDto::getPosInGruppe))
                .collect(Collectors.toList());
        int pos=0;
        for (int i = 0; i < fragen.size(); i++) {
            TestFrageDto tfx = fragen.get(i);
            if (tfx.getId() == idTestfrage) {
                pos=i;
                break;
            }
        }

        //node selektieren
        selectNode(node,pos);
    }

    /**
     * The old node is collapsed and deselected, the new one is selected, and ancestors are
     * expanded up to the first non-positive id. The node is shown with row pos, and errors while
     * showing are ignored; then the tree is refreshed and scrolled to the selection.
     */
    private void selectNode(TestTreeNode n, int pos) {
        if (selectedTestNode != null) {
            selectedTestNode.setSelected(false);
            selectedTestNode.setExpanded(false);
        }
        selectedTestNode=n;
        selectedTestNode.setSelected(true);
        TestTreeNode sel = (TestTreeNode)selectedTestNode.getParent();
        while (sel != null && sel.getId()>0) {
            sel.setExpanded(true);
            sel.setSelected(false);
            sel = (TestTreeNode)sel.getParent();
        }
        try {
            onTestCategorySelect(pos);
        } catch (Exception e) {}

        PrimeFaces.current().ajax().update("testTree");
        PrimeFaces.current().executeScript("scrollTo('testTree', '.scrollPanelTree');");
    }

    /**
     * findNode matches the test's activity by its test id. When that node has several children,
     * the child whose id equals idTestruppe is taken. showTestQuestions with -1 lists the rows
     * without selecting one, so the rows of question idQuestion can be selected next.
     */
    public void loadTestFromId(int idTest, int idTestruppe, int idQuestion) {
        if (!saveQuestion("loadTestNode", idTest, idTestruppe, idQuestion))
            return;
        TestTreeNode node = findNode(idTest, onlineTests.getChildren());
        if (node == null) {
            DTO.err("err.msg.test.not.found");
            return;
        }
        if (node.getChildren().size()>1) {
            for (Object child : node.getChildren()) {
                TestTreeNode ch = (TestTreeNode)child;
                if (ch.getId()==idTestruppe) {
                    node=ch;
                    break;
                }
            }
        }
        if (selectedTestNode != null)
            selectedTestNode.setSelected(false);
        selectedTestNode=node;
        selectedTestNode.setSelected(true);
        TestTreeNode sel = (TestTreeNode)selectedTestNode.getParent();
        while (sel != null && sel.getId() > 0)
        {
            sel.setExpanded(true);
            sel.setSelected(false);
            sel=(TestTreeNode)sel.getParent();
        }

        selTest = DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
        showTestQuestions(selTest, -1);
        questionList.setFr(null);
        questionList.showQuestion(idQuestion, false, false);
        // Every row that uses the question is selected, which can be more than one; the first one
        // sets the test question id for editing.
        selectedFragen = new Vector<>();
        selectedFragen.addAll(testfragen.stream()
                .filter(tf -> tf.getIdQuestion() == idQuestion)
                .collect(Collectors.toList()));
        tb.setSelection(SelTree.Test,false);
        tree.setSelection(SelTree.Test,null);
        if (selectedFragen.size()>0) {
            editQuestion.setIdTestquestion(selectedFragen.get(0).getId());
            PrimeFaces.current().ajax().update("questionListForm");
        }

    }
}
