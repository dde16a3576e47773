/*
 * Builds the student tree of LettoMainBean from school years served by a stubbed lehrerKlasse
 * service. It also uses a stubbed list of LehrerKlasse ids that have assessments. setUp writes the
 * service, ErrMsg, LoginEdit and ViewMangement into private fields by reflection, naming EditBase
 * for the inherited ones. Each test fills years and assessed and then calls loadTree, because the
 * stubs read these lists only when called. The checks cover pruning, the current year, breadcrumbs
 * and navigation, including how previous views are stacked.
 */
package beans.letto;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.edit.RestEditBeurteilung;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.DtoAndMsg;
import beans.EditBase;
import beans.ErrMsg;
import beans.letto.viewManagement.ViewHistory;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import beans.tree.TestTreeNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.primefaces.model.TreeNode;

import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The student menu of LettoMainBean: pruning of empty subjects, the current year, breadcrumbs and the view history of navigation. */
class LettoMainBeanTest {

    /**
     * Milliseconds per day, used to set a year's end date before or after now.
     */
    static final long DAY = 86_400_000L;
    /**
     * The stub returns this list itself, so years added in a test before loadTree are the ones
     * loaded.
     */
    List<SchuljahrDto> years = new ArrayList<>();
    List<Integer> assessed = new ArrayList<>();
    LettoMainBean main = new LettoMainBean();
    ViewMangement vm = new ViewMangement();

    /**
     * The field must be looked up on its declaring class, so inherited fields are set through
     * EditBase.
     */
    static void set(Object o, Class<?> c, String f, Object v) throws Exception {
        Field fd = c.getDeclaredField(f);
        fd.setAccessible(true);
        fd.set(o, v);
    }

    /**
     * The node name is "1A " plus the subject abbreviation, for example "1A MAT".
     */
    static LehrerKlasseDto lk(int id, String abk, ActivityDto... acts) {
        LehrerKlasseDto lk = new LehrerKlasseDto();
        lk.setId(id);
        lk.setName("1A " + abk);
        lk.setAbkGegenstand(abk);
        lk.setActivities(new ArrayList<>(List.of(acts)));
        return lk;
    }

    /**
     * Each year holds one class with id id*10 named "K"+id. Its end date is now plus bisFromNow,
     * which decides whether it counts as current.
     */
    static SchuljahrDto year(int id, long bisFromNow, LehrerKlasseDto... lks) {
        KlasseDto k = new KlasseDto();
        k.setId(id * 10);
        k.setName("K" + id);
        k.setLehrerKlassen(new ArrayList<>(List.of(lks)));
        SchuljahrDto sj = new SchuljahrDto();
        sj.setId(id);
        sj.setName("SJ" + id);
        sj.setBis(new Date(System.currentTimeMillis() + bisFromNow));
        sj.setKlassen(new ArrayList<>(List.of(k)));
        return sj;
    }

    /**
     * A visible Folder activity named "F" plus its id, which keeps its subject from being empty.
     */
    static ActivityDto folder(int id) {
        ActivityDto a = new ActivityDto();
        a.setId(id);
        a.setName("F" + id);
        a.setTyp("Folder");
        a.setVisible(true);
        return a;
    }

    @BeforeEach
    void setUp() throws Exception {
        EditService es = new EditService("x");
        set(es, EditService.class, "lehrerKlasse", new RestEditLehrerKlasse("x") {
            @Override public DtoAndMsg<List<SchuljahrDto>> loadStudentSchuljahre(String token) { return DtoAndMsg.ok(years); }
        });
        set(es, EditService.class, "beurteilung", new RestEditBeurteilung("x") {
            // Returns a copy of the assessed ids taken when the stub is called.
            @Override public DtoAndMsg<List<Integer>> loadLkIdsWithBeurteilungen(int x, int idUser, String token) { return DtoAndMsg.ok(new ArrayList<>(assessed)); }
        });
        set(main, EditBase.class, "editService", es);
        set(main, EditBase.class, "DTO", new ErrMsg());
        set(main, EditBase.class, "login", new LoginEdit());
        set(main, LettoMainBean.class, "viewMangement", vm);
        set(vm, EditBase.class, "DTO", new ErrMsg());
    }

    static List<String> names(TreeNode<?> n) {
        List<String> r = new ArrayList<>();
        // Child names in tree order; every child is assumed to be a TestTreeNode.
        for (Object c : n.getChildren()) r.add(((TestTreeNode) c).getName());
        return r;
    }

    static TestTreeNode child(TreeNode<?> n, String name) {
        for (Object c : n.getChildren()) if (((TestTreeNode) c).getName().equals(name)) return (TestTreeNode) c;
        // A missing child fails the test with the name that was looked for.
        throw new NoSuchElementException(name);
    }

    @Test
    void emptySubjectsArePrunedUnlessAssessed() {
        // MAT has a folder, PHY and ENG are empty but ENG (13) is assessed, and BIO has a null
        // list. Only MAT and ENG must remain, both under Schuljahre and under the current-year
        // node.
        LehrerKlasseDto noList = lk(14, "BIO");
        noList.setActivities(null);
        years.add(year(1, 100 * DAY, lk(11, "MAT", folder(111)), lk(12, "PHY"), lk(13, "ENG"), noList));
        assessed.add(13);
        main.loadTree();
        TestTreeNode klasse = child(child(child(main.getTree(), "Schuljahre"), "SJ1"), "K1");
        assertEquals(List.of("1A MAT", "1A ENG"), names(klasse));
        assertEquals(List.of("1A MAT", "1A ENG"), names(child(main.getAktSjNode(), "K1")));
        assertEquals(List.of("Dashboard", "Akt. Schuljahr", "Schuljahre", "Mein Profil"), names(main.getTree()));
    }

    @Test
    void currentYearIsTheOneEndingAfterNow() {
        // Year 1 ended 100 days ago and year 2 ends in 200 days, so year 2 is current; Schuljahre
        // still lists both, in loaded order.
        years.add(year(1, -100 * DAY, lk(11, "MAT", folder(111))));
        years.add(year(2, 200 * DAY, lk(21, "MAT", folder(211))));
        main.loadTree();
        assertEquals(2, main.getIdSj());
        assertEquals(List.of("K2"), names(main.getAktSjNode()));
        assertEquals(List.of("SJ1", "SJ2"), names(child(main.getTree(), "Schuljahre")));
    }

    @Test
    void noCurrentYearLeavesTheCurrentNodeEmpty() {
        years.add(year(1, -100 * DAY, lk(11, "MAT", folder(111))));
        main.loadTree();
        // With no year ending after now, the current year id is 0.
        assertEquals(0, main.getIdSj());
        assertTrue(main.getAktSjNode().getChildren().isEmpty());
    }

    @Test
    void breadcrumbPathRunsFromRootToNode() {
        years.add(year(1, 100 * DAY, lk(11, "MAT", folder(111))));
        main.loadTree();
        TestTreeNode f = child(child(child(main.getAktSjNode(), "K1"), "1A MAT"), "F111");
        main.defineBreadcrumbPath(f);
        List<String> path = main.getBreadcrumbPath().stream().map(n -> ((TestTreeNode) n).getName()).collect(Collectors.toList());
        // The path starts at the root, whose name is empty, and runs through each ancestor down to
        // the folder.
        assertEquals(List.of("", "Akt. Schuljahr", "K1", "1A MAT", "F111"), path);
    }

    @Test
    void navigationSwitchesViewsAndStacksThePreviousOnes() {
        years.add(year(1, 100 * DAY, lk(11, "MAT", folder(111))));
        main.loadTree();
        // Each navigate sets the new view. The previous view is pushed onto the stack, so the last
        // view, showSchuljahr, is not on the stack.
        main.navigate(child(main.getTree(), "Dashboard"));
        assertEquals("dashboard", vm.getViewName());
        main.navigate(child(main.getTree(), "Mein Profil"));
        assertEquals("userProfile", vm.getViewName());
        main.navigate(child(main.getAktSjNode(), "K1"));
        assertEquals("uebersicht", vm.getViewName());
        assertEquals("K1", main.getTitle());
        // The class node carries its KlasseDto, and isSemestriert follows that DTO's semester
        // setting.
        KlasseDto k1 = (KlasseDto) main.getSelectedNode().getData();
        k1.setSemester(Semestrierung.WinterSemester);
        assertTrue(main.isSemestriert());
        k1.setSemester(Semestrierung.GanzesJahr);
        assertFalse(main.isSemestriert());
        main.navigate(child(main.getTree(), "Schuljahre"));
        assertEquals("showSchuljahr", vm.getViewName());

        List<String> stack = vm.getViewStack().stream().map(ViewHistory::getView).collect(Collectors.toList());
        assertEquals(List.of("dashboard", "userProfile", "uebersicht"), stack);
        // a rebuilt tree still finds the node of an old history entry by its id
        TestTreeNode old = child(main.getTree(), "Mein Profil");
        main.loadTree();
        main.navigate(old);
        // assertSame shows the selected node is the one in the rebuilt tree, not the old object
        // passed to navigate.
        assertSame(main.getSelectedNode(), child(main.getTree(), "Mein Profil"));
        assertEquals("userProfile", vm.getViewName());
    }
}
