package beans.tree;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestGruppeDto;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Knoten des Test- und Aktivitätenbaums (Lehrerbaum und Schülermenü). Die Id ist die Id der Daten
 * (Schuljahr, Klasse, Lehrer-Klasse, Aktivität, Gruppe, Bereich), Wurzel und feste Knoten haben
 * Ids kleiner oder gleich 0.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TestTreeNode extends DefaultTreeNode {

    private static final long serialVersionUID = 1L;

    private int id;

    /** Wurzel oder Kopie eines Knotens. */
    public TestTreeNode() {
        super();
    }

    /** Fester Menüknoten mit dem Typ dash, current, main oder user. */
    public TestTreeNode(EmptyNode data, TestTreeNode parent, String type) {
        super(type, data, parent);
        id = data.getId();
    }

    /** Wurzel des Lehrerbaums: Schuljahr → Klasse → Lehrer-Klasse → Aktivitäten. */
    public TestTreeNode(List<SchuljahrDto> schuljahre) {
        super();
        setExpanded(true);
        for (SchuljahrDto sj : schuljahre) {
            TestTreeNode sjNode = new TestTreeNode("schuljahr", sj, sj.getId(), this);
            addKlassen(sj, sjNode, true);
        }
    }

    public TestTreeNode(TestGruppeDto g, TestTreeNode parent) {
        this("testgruppe", g, g.getId(), parent);
    }

    public TestTreeNode(TestBereichDto b, TestTreeNode parent) {
        this("testbereich", b, b.getId(), parent);
    }

    /** Aktivität an Position pos (-1 = am Ende) unter parent einfügen; parent darf null sein. */
    public TestTreeNode(ActivityDto a, TestTreeNode parent, int pos) {
        super(activityType(a), a, null);
        id = a.getId() == null ? 0 : a.getId();
        if (parent != null) {
            if (pos < 0 || pos > parent.getChildren().size()) parent.getChildren().add(this);
            else parent.getChildren().add(pos, this);
        }
    }

    private TestTreeNode(String type, Object data, int id, TestTreeNode parent) {
        super(type, data, parent);
        this.id = id;
    }

    /**
     * Ein Schuljahr des Schülermenüs unter parent aufbauen, mit Schuljahrknoten (withYear) oder
     * direkt. Liefert die Klassenknoten, deren Kinder die Lehrer-Klassen sind.
     */
    public static List<TestTreeNode> add(SchuljahrDto sj, TestTreeNode parent, boolean withYear) {
        TestTreeNode sjNode = withYear ? new TestTreeNode("schuljahr", sj, sj.getId(), parent) : parent;
        return addKlassen(sj, sjNode, false);
    }

    private static List<TestTreeNode> addKlassen(SchuljahrDto sj, TestTreeNode sjNode, boolean all) {
        List<TestTreeNode> klassen = new ArrayList<>();
        for (KlasseDto k : sj.getKlassen()) {
            TestTreeNode kNode = new TestTreeNode("klasse", k, k.getId(), sjNode);
            klassen.add(kNode);
            for (LehrerKlasseDto lk : k.getLehrerKlassen()) {
                TestTreeNode lkNode = new TestTreeNode("folderLK", lk, lk.getId(), kNode);
                if (lk.getActivities() != null) addActivities(lk.getActivities(), lkNode, all);
            }
        }
        return klassen;
    }

    /** Aktivitäten nach ihrem Elternordner verschachteln; unsichtbare nur im Lehrerbaum (all). */
    private static void addActivities(List<ActivityDto> activities, TestTreeNode lkNode, boolean all) {
        Map<Integer, TestTreeNode> nodes = new HashMap<>();
        List<ActivityDto> shown = activities.stream().filter(a -> all || !Boolean.FALSE.equals(a.getVisible())).toList();
        shown.forEach(a -> nodes.put(a.getId(), new TestTreeNode(a, null, -1)));
        for (ActivityDto a : shown) {
            Integer idParent = a.getIdParentFolder();
            TestTreeNode parent = idParent != null && idParent > 0 && nodes.containsKey(idParent) ? nodes.get(idParent) : lkNode;
            parent.getChildren().add(nodes.get(a.getId()));
        }
    }

    private static String activityType(ActivityDto a) {
        if ("Folder".equals(a.getTyp())) return "folder";
        if ("InetLink".equals(a.getTyp())) return "link";
        if ("HtmlQuestion".equals(a.getTyp())) return "question";
        if (a.getTest() != null || (a.getIdTest() != null && a.getIdTest() > 0)) return "test";
        if (a.getDokument() != null) return "document";
        return "activity";
    }

    public Object get() {
        return getData();
    }

    /** Alle Nachkommen, in Tiefensuche. */
    public List<TestTreeNode> getChildrenAll() {
        List<TestTreeNode> all = new ArrayList<>();
        for (Object c : getChildren()) {
            TestTreeNode n = (TestTreeNode) c;
            all.add(n);
            all.addAll(n.getChildrenAll());
        }
        return all;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        Object d = getData();
        if (d instanceof EmptyNode e) return e.getName();
        if (d instanceof SchuljahrDto sj) return sj.getName();
        if (d instanceof KlasseDto k) return k.getName();
        if (d instanceof LehrerKlasseDto lk) return lk.getName();
        if (d instanceof ActivityDto a) return a.getName();
        if (d instanceof TestGruppeDto g) return g.getGruppenName();
        if (d instanceof TestBereichDto b) return b.getName();
        return "";
    }

    /** Id der Lehrer-Klasse, zu der der Knoten gehört (0 außerhalb einer Lehrer-Klasse). */
    public int getIdLk() {
        for (TreeNode n = this; n != null; n = n.getParent()) {
            if (n.getData() instanceof LehrerKlasseDto lk) return lk.getId();
            if (n.getData() instanceof ActivityDto a && a.getIDLK() != null && a.getIDLK() > 0) return a.getIDLK();
        }
        return 0;
    }

    /** Ordner, in den eingefügt wird: die Ordneraktivität selbst, sonst deren Elternordner; 0 bei einer Lehrer-Klasse. */
    public int getIdFolder() {
        if (getData() instanceof ActivityDto a) {
            if ("folder".equals(getType())) return id;
            return a.getIdParentFolder() == null ? 0 : a.getIdParentFolder();
        }
        return 0;
    }

    public boolean isActivity() {
        return getData() instanceof ActivityDto;
    }

    @Override
    public String toString() {
        return Objects.toString(getName(), "");
    }
}
