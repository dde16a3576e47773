/*
 * Session-scoped JSF bean behind a logged-in student's main page. It builds a PrimeFaces menu tree
 * with dashboard, current school year, all school years and profile nodes, and turns node
 * selections into view changes through the view manager. init reads the school image and name and
 * then calls loadTree. Later navigation looks the clicked node up in the current tree by id, so
 * the tree must exist before navigate, findTreeNode or load run. While a test attempt is
 * unfinished, navigateTo shows an abort prompt and keeps the target in followLink for
 * navigateForce.
 */
package beans.letto;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.TokenException;

import beans.EditBase;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import beans.tree.EmptyNode;
import beans.tree.TestTreeNode;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

@Data
@EqualsAndHashCode(callSuper=true)
@Named("main")
@SessionScoped
public class LettoMainBean extends EditBase implements Serializable {
    @Inject private Config config;
    @Inject private LoginEdit loginEdit;
    @Inject private TestBean tests;

    // Texte von config die öfters abgefragt werden
    private String img;
    private String schoolname; // Schule oder Firma aus dem loginToken

    private String revision = "5xxxx";

    private String title;

    // Schuljahre des eingelogten Benutzers
    private List<SchuljahrDto> schuljahre;

    // Menüstruktur
    private TestTreeNode tree;
    /**
     * Set together with selNode to the same node on every completed navigation.
     */
    private TestTreeNode selectedNode;

    private TestTreeNode selNode;

    // Brotkrümel-Navigation
    private Vector<TreeNode> breadcrumbPath;

    @Inject
    private ViewMangement viewMangement;

    private boolean edit=true;

    /**
     * Id of the last loaded school year whose end date lies after the time of loading; 0 until
     * such a year is found.
     */
    private int idSj = 0;

    /**
     * Ids of teacher-class links that either have assessments for this user or have activities;
     * removeEmptyGegenstaende keeps a link node only if it has activities or its id is listed
     * here.
     */
    private List<Integer> beurteilungenAvailable;

    private List<LehrerKlasseDto> lks;

    /**
     * Also serves as the fallback navigation target when a node is missing or a test id matches no
     * node.
     */
    private TestTreeNode aktSjNode;

    private StudentDto schuelerErgebnisse;

    /**
     * Question HTML keyed by question id, rebuilt on each navigation and filled only for folder
     * nodes.
     */
    private HashMap<Integer,QuestionHtmlDTO> htmlQuestions;

    private static int idCounter = -1;

    /**
     * zu welchem Tree-Node soll erst nach Abbrechen eines Tests navigiert werden
     */
    TestTreeNode followLink;

    //------------------------------------------------------------------------------------

    @Override
    @PostConstruct
    public void init() {
        try {
            // If the token is rejected, the user is redirected to the error page and the method
            // returns before loadTree, so tree stays null.
            img = DTO.get(getEditService().conf.loadGlobal("image", String.class, loginEdit.getLoginToken()));
        } catch (TokenException te) {
            LoginEdit.redirect("error.jsf");
            return;
        }

        schoolname = loginEdit.getToken().getSchool();

        loadTree();
    }

    /**
     * lesen der aktuellen Daten aus der DB und Aufbau der Menütrees
     */
    public void loadTree() {
        // EmptyNode keeps a static counter; it is reset to 0 before this rebuild creates any
        // EmptyNode.
        EmptyNode.counter = 0;
        // Reference time for deciding which school years still run.
        Date d = new Date();
        // Alle Schuljahre des Eingelogten laden
        List<SchuljahrDto> data = DTO.get(editService.lehrerKlasse.loadStudentSchuljahre(login.getLoginToken()));
        // A null result is replaced by an empty list, so the fixed menu nodes are still built.
        if (data == null) data = new Vector<>();
        // Wurzelknoten
        TestTreeNode root = new TestTreeNode();
        root.setExpanded(true);
        // Dashboard
        new TestTreeNode(new EmptyNode("Dashboard"), root, "dash");
        // aktuelles Schuljahr
        aktSjNode = new TestTreeNode(new EmptyNode("Akt. Schuljahr"), root, "current");
        // alle Schuljahre des eingelogten Schülers
        TestTreeNode sjNodes = new TestTreeNode(new EmptyNode("Schuljahre"), root, "main");

        // The list must be mutable because loadTree appends ids to it below; a null result becomes
        // an empty Vector.
        beurteilungenAvailable = DTO.get(editService.beurteilung.loadLkIdsWithBeurteilungen(-1, login.getIdUser(), login.getLoginToken()));
        if (beurteilungenAvailable == null) beurteilungenAvailable = new Vector<>();

        // Each year goes under "Schuljahre" (flag true); a year ending after now is also added
        // under the current-year node (flag false). Example: years ending last summer and next
        // summer give only the second one under "Akt. Schuljahr", and idSj becomes its id.
        for (SchuljahrDto sj : data) {
            TestTreeNode.add(sj, sjNodes, true).forEach(k -> removeEmptyGegenstaende(k, beurteilungenAvailable));
            if (sj.getBis().after(d)) {
                idSj = sj.getId();
                TestTreeNode.add(sj, aktSjNode, false).forEach(n -> removeEmptyGegenstaende(n, beurteilungenAvailable));
            }

            // Appends the id of every link that has activities or is already listed; an already
            // listed id is appended again, which leaves later contains checks unchanged.
            sj.getKlassen().forEach(k -> k.getLehrerKlassen().forEach(lk -> {
                LehrerKlasseDto add = null;
                if (lk.getActivities() != null && lk.getActivities().size() > 0) {
                    add = lk;
                }
                if (beurteilungenAvailable.contains(lk.getId())) {
                    add = lk;
                }
                if (add != null) {
                    beurteilungenAvailable.add(lk.getId());
                }
            }));

        }

        // Mein Profil
        new TestTreeNode(new EmptyNode("Mein Profil"), root, "user");
        // die neuen Menüdaten speichern
        tree = root;
    }

    /**
     * Only direct children of k are checked; nodes with other data types stay. Removing through
     * the iterator avoids a ConcurrentModificationException while looping.
     */
    private void removeEmptyGegenstaende(TreeNode k, List<Integer> beurteilungenAvailable) {
        Iterator<TreeNode> i = k.getChildren().iterator();
        while (i.hasNext()) {
            TreeNode lkNode = i.next();
            if (lkNode.getData() instanceof LehrerKlasseDto) {
                LehrerKlasseDto lk = (LehrerKlasseDto) lkNode.getData();
                if ((lk.getActivities() == null || lk.getActivities().size() == 0) && !beurteilungenAvailable.contains(lk.getId()))
                    i.remove();
            }
        }
    }

    /**
     * The event's node is cast to TestTreeNode, so the tree must consist of TestTreeNode
     * instances.
     */
    public void onTreeSelect(NodeSelectEvent event) {
        navigate((TestTreeNode)event.getTreeNode());
    }

    /**
     * erfolgt ein navigate-Aufruf durch einen Button in einem Tree* bzw. einem DropdownMenü, wird diese Methode kontrolliert durchlaufen
     * @param n aufgerufernder Knoten
     */
    public void navigate(TestTreeNode n) {
        navigateTo(n, false);
    }

    /**
     * Clickevent auf einen Tree sollte beendeten Test verlassen ohne Rückfrage
     * beim Verlassen des Tests wird zuerst die Tree Struktur sichergestellt, denn, wenn ein Test während der Bearbeitung gelöscht wird, darf der Tree nicht mehr gültig sein.
     * @param n Zielknoten
     * @param force laufenden Test ohne Rückfrage verlassen
     */
    public void navigateTo(TestTreeNode n, boolean force) {
        int id = n.getId();

        try {
            // The node is searched by id among all nodes of the current tree, because the caller
            // may hold a node from an older tree. If it is absent, an error message is shown and
            // the current school year view opens.
            Optional<TestTreeNode> node = tree.getChildrenAll().stream().filter(no -> no.getId() == id).findFirst();

            if (!node.isPresent()) {
                DTO.err("err.msg.main.activityNotExists");
                viewMangement.setViewName("start", "main", "navigate", ViewMangement.param(aktSjNode));
                return;
            }

            // From here on the instance from the current tree is used, so selection and
            // breadcrumbs refer to live nodes.
            if (n != node.get())
                n = node.get();

            // A test counts as running only when a test and an attempt are loaded and the attempt
            // is not finished.
            boolean runningTest = tests.getTest() != null && tests.getTestVersuch() != null && !tests.getTestVersuch().isFinished();

            // Without force the abort prompt is shown, carrying n and force, and the target is
            // remembered for navigateForce; the selection stays unchanged.
            if (runningTest && !force) {
                viewMangement.setViewName("tests/testAbortMsg", "form_breadcrumbs,navigation_test", "main", "navigateTo", ViewMangement.param(n,force));
                followLink = n;
                return;
            }
            // The old attempt is cleared only once navigation may proceed.
            tests.clearTestVersuch();

        } catch (Exception e) {
        }

        htmlQuestions = new HashMap<>();
        Object data = n.getData();
        if (data instanceof KlasseDto) {
            viewMangement.setViewName("uebersicht", "main", "navigate", ViewMangement.param(n));    // Übersicht
        } else if (data instanceof ActivityDto || data instanceof LehrerKlasseDto) {
            // Every direct child of type "question" gets its HTML loaded by question id; two
            // children with the same question id share one map entry.
            if (n.getType().equals("folder") || n.getType().equals("folderLK")) { // Die Folder-Struktur
                n.getChildren().forEach(ch -> {
                    TestTreeNode child = (TestTreeNode) ch;
                    if (child.getType().equals("question")) {
                        int idQuest = ((ActivityDto) child.getData()).getIdQuestion();
                        QuestionHtmlDTO html = DTO.get(editService.testStudent.loadHtmlQuestion(idQuest, login.getLoginToken()));
                        htmlQuestions.put(idQuest, html);
                    }
                });
                viewMangement.setViewName("folder", "main", "navigate", ViewMangement.param(n));   // Übungsfolder
            } else if (n.getType().equals("test")) {  // ein Test
                // If the test cannot be loaded, the tree and view are rebuilt and the method
                // returns without changing the selection.
                ActivityDto a = (ActivityDto) n.get();
                if (!tests.loadTest(a.getIdTest())) {
                    reload(); // test wurde nicht gefunden -> tree neu aufbauen
                    return;
                }
                viewMangement.setViewName("tests/testStart", "main", "navigate", ViewMangement.param(n));
            }
        } else if (n.getType().equals("dash")) {
            viewMangement.setViewName("dashboard", "main", "navigate", ViewMangement.param(n));  // übersichtliches Dashboard
        } else if (n.getType().equals("current")) {
            viewMangement.setViewName("start", "main", "navigate", ViewMangement.param(n)); // das Schuljahr
        } else if (n.getType().equals("user")) {
            viewMangement.setViewName("userProfile", "main", "navigate", ViewMangement.param(n));
        } else if (n.getType().equals("main")) {
            viewMangement.setViewName("showSchuljahr", "main", "navigate", ViewMangement.param(n)); // der Schüler-Tree
        }

        // Selection, title, expansion and breadcrumbs are updated after the view was chosen.
        selectedNode = n;
        selNode = n;
        title = n.getName();
        selectedNode.setExpanded(true);
        title = selectedNode.getName();
        // Breadcrumbs
        defineBreadcrumbPath(selectedNode);
    }

    /**
     * Clears the test, then repeats the remembered navigation with force true so the prompt is
     * skipped. Without a remembered target it pops the view stack and returns to the previous
     * view.
     */
    public void navigateForce() {
        tests.clearTest();
        if (followLink != null) {
            navigateTo(followLink, true);
        } else {
            viewMangement.getViewStack().pop();
            viewMangement.backToOldView();
        }
    }

    /**
     * Erstellen des Breadcrumb-Pfades
     *
     * @param n TreeNode der den Pfad aufnehmen soll
     */
    public void defineBreadcrumbPath(TreeNode n) {
        // The node and all its ancestors are pushed, then popped into the path, giving root-first
        // order. Example: a node under a school year under "Schuljahre" yields [root, Schuljahre,
        // year, node].
        Stack<TreeNode> stack = new Stack<>();
        stack.push(n);
        TreeNode l = n;
        while (l.getParent() != null) {
            l = l.getParent();
            stack.push(l);
        }
        Vector<TreeNode> path = new Vector<>();
        while (!stack.empty()) {
            path.add(stack.pop());
        }
        breadcrumbPath = path;
    }

    public boolean isSemestriert() {
        KlasseDto k = selectedNode.getData() instanceof KlasseDto ? (KlasseDto) selectedNode.getData() : null;
        if (k == null) return false;
        Semestrierung semester = k.getSemester();
        if (semester == null) return false;
        // True only for a selected class whose semester is not GanzesJahr. A null semester or any
        // other selection gives false.
        if (!semester.equals(Semestrierung.GanzesJahr)) {
            return true;
        } else return false;
    }

    /**
     * Matches the activity's own id, not the tree node id; if nothing matches, nothing happens.
     */
    public void selectActivityById(int idActivity) {
        findTreeNode(idActivity).ifPresent(a -> navigate(a));
    }

    /**
     * Returns the first match in getChildrenAll order; only nodes holding an ActivityDto are
     * considered.
     */
    private Optional<TestTreeNode> findTreeNode(int id) {
        return tree.getChildrenAll().stream().filter(node -> {
            if (!(node.getData() instanceof ActivityDto))
                return false;
            ActivityDto a = (ActivityDto) node.getData();
            return a.getId() == id;
        }).findFirst();
    }

    /**
     * Rebuilds the tree, then asks the view manager to reload the current view.
     */
    public void reload() {
        loadTree();
        viewMangement.reloadView();
    }

    public void schuelerBeurteilungen(int idLk, int idUser, Semestrierung sem, String angezeigteBeurteilungen) {
        // The loaded result replaces schuelerErgebnisse for the view to read.
        schuelerErgebnisse = DTO.get(editService.beurteilung.loadBeurteilungenStudent(idLk, idUser, false, sem, angezeigteBeurteilungen, login.getLoginToken()));
    }

    public void checkToken() {
        // Users whose token is not a teacher token are redirected to letto.jsf.
        if (!loginEdit.getToken().isTeacher()) {
            LoginEdit.redirect("letto.jsf");
        }
    }


    public String load() {
        // The return value is the concatenated parameter names, for example "ab" for parameters a
        // and b, or the value of testId when that parameter is present.
        String x = "";
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Map<String, String> params = context.getRequestParameterMap();
        for (String p : params.keySet()) x += p;

        // die folgenden Parameter werden nur auf Gültigkeit geprüft
        if (params.containsKey("showResultsFor")) {
            try {
                Integer.parseInt(params.get("showResultsFor"));
            } catch (Exception e) {
            }
        }

        if (params.containsKey("questID")) {
            try {
                Long.parseLong(params.get("questID"));
            } catch (Exception e) {
            }
        }

        if (params.containsKey("klasseID")) {
            Long.parseLong(params.get("klasseID"));
        }

        // Loads the test by id; if it is not found, the tree is rebuilt and "" is returned.
        // Otherwise the start view gets the first activity node with that test id, or the current
        // year node, and the user is redirected to letto.jsf.
        if (params.containsKey("testId")) {
            x = params.get("testId");
            int idTest = Integer.parseInt(params.get("testId"));

            if (!tests.loadTest(idTest)) {
                reload(); // test wurde nicht gefunden -> tree neu aufbauen
                return "";
            }

            viewMangement.setViewName("tests/testStart", "main", "navigate", ViewMangement.param(tree.getChildrenAll().stream().filter(n -> n.getData() instanceof ActivityDto a && Integer.valueOf(idTest).equals(a.getIdTest())).findFirst().orElse(aktSjNode)));

            LoginEdit.redirect("letto.jsf");
        }

        return x;
    }

}
