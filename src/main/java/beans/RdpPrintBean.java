/*
 * Collects the header data for printing an exam (pruefungsArt defaults to RDP) and sends it to the
 * PDF export. On creation it fills in the date and school name and builds a copy of the
 * online-test tree with activities removed. Clicking tree nodes via onSelectTree sets the school
 * year, class, teacher, subject and the class's student list, while setSchuelerName takes free
 * text. print then packs all fields into string parameters and exports either a category or a
 * question list, whichever object rdpData holds.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.user.UserDto;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;
import at.letto.tools.Cmd;
import at.letto.tools.dto.Selectable;
import at.letto.tools.rest.DtoAndMsg;

import beans.login.LoginEdit;
import beans.tree.TestTreeNode;

import conf.Config;
import conf.ConfigUser;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serial;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.model.TreeNode;

import service.export.ExportMapService;
import service.export.ImportExportBean;

/**
 * Exposed to pages as "rdp"; because it is view scoped, the selections below last only while the
 * same view is shown.
 */
@Named("rdp")
@ViewScoped
@Getter
@Setter
public class RdpPrintBean extends EditBase implements Serializable {

    @Serial
    private static final long serialVersionUID = -1L;

    @Inject private LoginEdit login;
    @Inject private Config config;
    @Inject private ConfigUser configUser;
    @Inject private TestTreeBean testTree;
    @Inject ImportExportBean export;

    public List<Termin> getTermine() {
        return Arrays.asList(Termin.values());
    }
    /**
     * Each constant's id is its ordinal, so Hauptermin is 0 and Wiederholung3 is 3; reordering the
     * constants changes the ids.
     */
    public static enum Termin implements Selectable {
        Hauptermin,Wiederholung1,Wiederholung2,Wiederholung3;
        public String getText() {
            return this.toString();
        }
        @Override
        public int getId() {
            return this.ordinal();
        }
    }

    private String pruefungsArt = "RDP";

    /**
     * Holds the item to print; print and getName only handle a CategoryTreeNode or a
     * QuestionListDTO, and anything else gives an error or a placeholder text.
     */
    private Object rdpData;

    /**
     * Kept as text because it is passed unchanged as the print_rdp_datasets parameter.
     */
    private String datensaetze = "1";

    private String pruefer;

    private String beisitzer;

    private List<UserDto> schuelerInKlasse  = new Vector<>();

    private UserDto schueler = new UserDto();

    private String themengebiet;

    private String schule;

    private String kandidat;

    private SchuljahrDto schuljahr = new SchuljahrDto();

    private KlasseDto klasse = new KlasseDto ();

    private String gegenstand;

    private String datum;

    private Termin termin;

    private boolean schwerpunktfach = true;

    private boolean wahlfach;

    private boolean zip;

    /**
     * Copy of the online-test tree built in init, without activity nodes.
     */
    private TestTreeNode root;

    private TestTreeNode selectedNode;

    private RestEditLehrerKlasse lkService;

    @Override
    @PostConstruct
    public void init() {
        // Preset to the current day in day.month.four-digit-year form; the user can overwrite it
        // before printing.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        datum = df.format(new Date());
        // lkService must be set before onSelectTree runs, since loading the students of a class
        // goes through it.
        lkService = config.getMicroServiceConfiguration().getEditService().lehrerKlasse;
        root = cloneNode(testTree.getOnlineTests());
        schule = login.getSchulname();
    }

    /**
     * Copies id and data recursively but drops every child whose payload is an ActivityDto,
     * together with that child's whole subtree, so only the category structure stays selectable.
     */
    private TestTreeNode cloneNode(TestTreeNode q) {
        TestTreeNode n = new TestTreeNode();
        n.setId(q.getId());
        n.setData(q.getData());
        for (Object ch : q.getChildren()) {
            TestTreeNode child = (TestTreeNode) ch;
            if (!(child.get() instanceof ActivityDto))
                n.getChildren().add(cloneNode(child));
        }
        return n;
    }

    public void print() {
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        Map<String, String> print_params = new HashMap<>();
        print_params.put("target","pdf");
        print_params.put("print_rdp_thema",themengebiet);
        print_params.put("print_rdp_schule",schule);
        print_params.put("print_rdp_schuljahr",schuljahr.getName());
        print_params.put("print_rdp_klasse",klasse.getName());
        print_params.put("print_rdp_schueler",schueler.getNachname()+" "+schueler.getVorname());
        print_params.put("print_rdp_thema",themengebiet);
        print_params.put("print_rdp_pruefer",pruefer);
        print_params.put("print_rdp_fach",gegenstand);
        print_params.put("print_rdp_beisitzer",beisitzer);
        print_params.put("print_rdp_datasets",datensaetze);
        print_params.put("print_rdp_termin",termin.getText());
        print_params.put("print_rdp_datum",datum);
        // Boolean flags are sent as the strings "true" or "false", like all other parameters.
        print_params.put("print_rdp_schwerpunkt",""+schwerpunktfach);
        print_params.put("print_rdp_wahlfach",""+wahlfach);
        print_params.put("print_rdp_zip",""+zip);
        print_params.put("rdpFragen_sty", configUser.getUserconf().getRdpFragen_sty());
        // The export mapper is chosen by the type of rdpData: categories go through map_cat_v1 and
        // question lists through map_question_v1, and the export title is "Druck " plus the item
        // name.
        if (rdpData instanceof CategoryTreeNode) {
            CategoryTreeDto c = ((CategoryTreeNode) rdpData).get();
            export.export(ExportMapService::map_cat_v1,exportMapService, c,"Druck "+c.getName(),print_params);
        } else if  (rdpData instanceof QuestionListDTO) {
            QuestionListDTO ql = ((QuestionListDTO) rdpData);
            export.export(ExportMapService::map_question_v1,exportMapService, ql,"Druck "+ql.getName(),print_params);
        } else{
            DTO.err("err.msg.pdf.nix");
        }
    }

    public void onSelectTree() {
        // Every click toggles the node open or closed, in addition to any selection it causes.
        selectedNode.setExpanded( !selectedNode.isExpanded() );
        Object c = selectedNode.get();
        if (c instanceof SchuljahrDto) schuljahr = (SchuljahrDto) c;
        // A student picked in another class is not printed with this one.
        if (c instanceof KlasseDto) { klasse = (KlasseDto) c; schueler = new UserDto(); }
        // A teacher-class node also takes the class from its parent and the school year from its
        // grandparent, so those two are only picked up when the tree nests school year, class and
        // teacher-class in that order; the student choice is cleared because the list was just
        // reloaded.
        if (c instanceof LehrerKlasseDto) {
            LehrerKlasseDto lk = (LehrerKlasseDto) c;
            schuelerInKlasse = DtoAndMsg.get(lkService.loadStudentsInKlasse(lk.getIdKlasse(), login.getLoginToken()));
            pruefer = lk.getUser();
            gegenstand = lk.getGegenstand();
            TreeNode p = selectedNode.getParent();
            Object d = p.getData();
            if (d instanceof KlasseDto) klasse = (KlasseDto) d;
            p = p.getParent();
            d = p.getData();
            if (d instanceof SchuljahrDto) schuljahr = (SchuljahrDto) d;
            schueler = new UserDto();
        }
    }

    /**
     * Returns HTML with an icon tag in front of the name, so the page must render it unescaped; a
     * null rdpData gives an empty string.
     */
    public String getName() {
        if (rdpData == null) return "";
        if (rdpData instanceof CategoryTreeNode) {
            CategoryTreeNode c = (CategoryTreeNode) rdpData;
            return "<i class=\"pi pi-folder-open yellow\"></i> "+c.get().getName();
        } else if (rdpData instanceof QuestionListDTO) {
            QuestionListDTO q = (QuestionListDTO) rdpData;
            return "<i class=\"pi pi-file-o green\"></i> "+q.getName();
        }
        return "Nicht definiert!";
    }

    public String getSchuelerName() {
        if (schueler == null) return "";
        return schueler.getNachname()+" "+schueler.getVorname();
    }

    public void setSchuelerName(String name) {
        if (schueler == null) schueler = new UserDto();
        if (Cmd.isEmpty(name)) {
            schueler.setVorname("");
            schueler.setNachname("");
        }
        else {
            // The first space-separated word becomes the last name and the remaining words the
            // first name, each prefixed with a space: "Muster Max Anna" gives last name "Muster"
            // and first name " Max Anna", and a single word leaves the first name empty.
            String[] n = name.split(" ");
            schueler.setNachname(n[0]);
            String vorname = "";
            if (n.length > 1)
                for (int i = 1; i < n.length; i++)  vorname += " "+n[i];
            schueler.setVorname(vorname);
        }
    }

}
