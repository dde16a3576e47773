/*
 * View-scoped JSF bean that links the category selected in the tree bean to curriculum competences
 * from the Lehrplan service, and saves the choice through the edit service. A dialog starts with
 * loadSingleKompetenzen (one competence per category) or loadKompetenzen (a list of competences).
 * Each sets the single flag and preselects curriculum and subject from what the category already
 * has. setLehrplan and setGegenstand clear the choices below them and call reload, which rebuilds
 * fullKomp and kompetenzen. setSchulstufe and setSemester either reload (single mode) or fill
 * selCatKomp from fullKomp (list mode), and onSingleKompetenzOK or onKompetenzOK then store
 * selKomp or selCatKomp for the category.
 */
package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.edit.restclient.EditService;
import at.letto.lehrplan.dto.gegenstand.GegenstandBaseDto;
import at.letto.lehrplan.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.lehrplan.dto.lehrplan.LehrplanBaseDto;
import at.letto.lehrplan.responsedto.LehrplanForThemenDto;
import at.letto.lehrplan.responsedto.LehrplanGegenstaendeDto;
import at.letto.lehrplan.restclient.RestLehrplanService;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.Schulstufen;
import at.letto.tools.enums.Semestrierung;

import beans.login.LoginEdit;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.Getter;
import lombok.Setter;
import lombok.val;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

@Getter
@Setter
@Named("komp")
@ViewScoped
public class KompetenzSingleCategoryHandler extends EditBase implements Serializable {

    private static final long serialVersionUID = -1L;

    @Inject private LoginEdit login;
    @Inject protected Config config;
    @Inject private TreeBean tree;
    @Inject private QuestionListBean qlist;

    /**
     * Return all constants of the two enums as lists for the view.
     */
    public List<Schulstufen> getSchulstufen() { return Arrays.asList(Schulstufen.values()); }
    public List<Semestrierung> getSemestrierung() { return Arrays.asList(Semestrierung.values()); }
    private String tempCat;
    /**
     * Service clients, taken from the microservice configuration in init.
     */
    protected EditService editService;
    private RestLehrplanService lehrplanService;

    private LehrplanBaseDto selLehrplan;
    private GegenstandBaseDto selGegenstand;
    private Schulstufen selSchulstufe;
    /**
     * Semester filter; reload treats 0 or less as all semesters, and the setters reset it to 0.
     */
    private int selSemester;

    private List<LehrplanBaseDto> lehrplaene;
    private List<GegenstandBaseDto> gegenstaende;
    /**
     * Competence chosen in single mode; onSingleKompetenzOK reads its idThema and text, so it must
     * be set before saving.
     */
    private CategoryKompetenzDto selKomp;
    private Level level;

    /**
     * Unfiltered themes of the current curriculum, subject and level, sorted by level then
     * semester; list mode builds selCatKomp from it without calling the service again.
     */
    private List<KompetenzSchulstufeDto> fullKomp;
    /**
     * Competences assigned to the category in list mode, loaded from and saved back to the edit
     * service.
     */
    private List<CategoryKompetenzDto> selCatKomp = new Vector<>();
    /**
     * fullKomp narrowed by semester and wrapped with the category id, the candidates offered in
     * single mode.
     */
    private List<CategoryKompetenzDto> kompetenzen;
    private boolean single;

    @Override
    @PostConstruct
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        lehrplanService = mc.getLehrplanService();
        // A null result leaves an empty list, so lehrplaene is never null after init.
        var lp = lehrplanService.loadLehrplaene();      // liefert Liste aller Lehrpläne
        if (lp!=null) lehrplaene = lp.getLehrplaene(); else lehrplaene = new ArrayList<>();
    }

    /**
     * Reports an error message and returns null when no tree node is selected; the action methods
     * below stop on that null.
     */
    private CategoryTreeDto loadSelCat() {
        val selCat = tree.getSelNode().get();
        if (selCat==null) {
            DTO.err("err.msg.kompetenz.noCatSelected");
            return null;
        }
        return selCat;
    }

    /**
     * Turns the selected level into an absolute school year: enum position plus the curriculum's
     * first year, e.g. ordinal 2 with start year 9 gives 11, or -1 when no level is chosen.
     */
    private int loadSchulstufe() {
        if (selSchulstufe==null) return -1;
        return selSchulstufe.ordinal() + selLehrplan.getStartJahrgang();
    }

    /** reload der Kompetenzen aus dem Service */
    private void reload() {
        // Without a selected category nothing changes; without both curriculum and subject both
        // lists become empty.
        val selCat = loadSelCat();
        if (selCat==null) return;
        int idCat = selCat.getId();
        if (selLehrplan!=null && selGegenstand!=null) {   // normaler Download
            try {
                // Any failure of the service call, including a missing result, yields an empty
                // list instead of an exception in the view.
                fullKomp = lehrplanService.loadThemen(selLehrplan.getId(), selGegenstand.getKuerzel(), loadSchulstufe()).getThemen();
                fullKomp.sort(Comparator.comparing(KompetenzSchulstufeDto::getSchulstufe).thenComparing(KompetenzSchulstufeDto::getSemester));
            } catch (Exception e) {
                fullKomp = new Vector<>();
            }
            // A semester of 0 or less keeps every theme; otherwise only themes of that semester
            // remain.
            kompetenzen = fullKomp.stream().filter(k -> {
                if (selSemester<=0) return true;
                return k.getSemester()==selSemester;
            }).map(k -> new CategoryKompetenzDto(idCat, k.getId(), k.getKompetenz()))
                    .collect(Collectors.toList());
        } else {
            kompetenzen = new Vector<>();
            fullKomp = new Vector<>();
        }
    }

    public void setLehrplan() {
        val selCat = loadSelCat();
        if (selCat==null) return;
        // Loads the subjects of the chosen curriculum and clears subject, level and semester, so
        // the following reload empties the lists.
        LehrplanGegenstaendeDto gegDto = lehrplanService.loadGegenstaende(selLehrplan.getId());
        gegenstaende = gegDto.getGegenstaende();
        selGegenstand = null;
        selSchulstufe = null;
        selSemester = 0;
        reload();
    }

    public void setGegenstand() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat==null) return;
        // Fachspezifische Kompetenz auswählen (nur für Einzelbearbeitung)
        selSchulstufe = null;
        selSemester = 0;
        reload();
        // Preselects the competence the category already has by matching its idKompetenz against
        // theme ids; null when the category has none or the subject lacks it.
        selKomp = kompetenzen.stream().filter(c -> (selCat.getIdKompetenz()!=null && selCat.getIdKompetenz().intValue()==(c.getIdThema()))).findFirst().orElse(null);
    }

    public void setSchulstufe() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat==null) return;
        // Single mode reloads with the new level and no semester filter, but keeps the old lists
        // when the level is cleared. List mode replaces selCatKomp with all themes of that year
        // from fullKomp.
        if (single) {
            selSemester = 0;
            if (selSchulstufe == null) return;
            reload();
        } else {
            // Komplettliste der Schulstufe für die Mehrfachbearbeitung laden
            selCatKomp = fullKomp.stream()
                    .filter(k -> k.getSchulstufe()== loadSchulstufe())
                    .map(k -> new CategoryKompetenzDto(selCat.getId(), k.getId(), k.getKompetenz()))
                    .collect(Collectors.toList());
        }
    }

    public void setSemester() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat==null) return;
        // A semester applies only within a chosen level: single mode reloads so reload's semester
        // filter applies, list mode replaces selCatKomp with themes of that year and semester.
        if (selSchulstufe == null) return;
        if (single) reload(); else {
            // Komplettliste der Schulstufe und des Semesters für die Mehrfachbearbeitung laden
            selCatKomp = fullKomp.stream()
                    .filter(k -> k.getSchulstufe()== loadSchulstufe())
                    .filter(k -> k.getSemester()==selSemester)
                    .map(k -> new CategoryKompetenzDto(selCat.getId(), k.getId(), k.getKompetenz()))
                    .collect(Collectors.toList());
        }
    }

    public void onSingleKompetenzOK(boolean deleteExisting) {
        // Curriculum and subject are cleared before saving, so the next dialog must choose them
        // again; selKomp must not be null here.
        selLehrplan = null;
        selGegenstand = null;
        val selCat = loadSelCat();
        if (selCat==null) return;
        if (level==null) level = Level.Grundlagen;
        val save = new SaveSingleKompetenzenDto(selKomp.getIdThema(), selCat.getId(), level, deleteExisting);
        var ret = editService.category.saveSingleKompetenzenForCategory(save, login.getLoginToken());
        // On a failed save the tree node keeps its old competence; on success the node is updated
        // locally and the question list reloaded to show it.
        if (!DTO.check(ret)) return;
        selCat.setIdKompetenz(selKomp.getIdThema());
        selCat.setKompetenz(selKomp.getText());
        qlist.reloadList();
    }

    public String onKompetenzOK() {
        val selCat = loadSelCat();
        if (selCat==null) return "";
        // Saves the whole selCatKomp list for the category; the same empty string is returned
        // whatever the result.
        val save = new SaveKompetenzenDto(selCatKomp, selCat.getId());
        var ret = editService.category.saveKompetenzenForCategory(save, login.getLoginToken());
        DTO.check(ret);
        return "";
    }

    public void loadKompetenzen() {
        // Level and semester are cleared before the category check, so they reset even when no
        // category is selected.
        single = false;
        selSchulstufe = null;
        selSemester = 0;
        val selCat = loadSelCat();
        if (selCat==null) return;
        selCatKomp = DTO.get(editService.category.loadKompetenzenForCategory(selCat.getId(), login.getLoginToken()));
        if (selCatKomp==null) selCatKomp = new Vector<>();
        if (selCatKomp.size()>0) {
            // Wenn Kategorie Kompetenzen enthält, dann den Lehrplan und Gegenstand ermitteln
            List<Integer> ids = selCatKomp.stream().map(k -> k.getIdThema()).collect(Collectors.toList());
            // The category's stored themes identify their curriculum and subject, which are
            // preselected along with that curriculum's subjects before reload rebuilds the lists.
            LehrplanForThemenDto ret = lehrplanService.loadLehrplan(ids);
            if (ret != null) {
                selLehrplan = ret.getLehrplane();
                selGegenstand = ret.getGegenstand();
                if (selLehrplan!=null) {
                    LehrplanGegenstaendeDto gegDto = lehrplanService.loadGegenstaende(selLehrplan.getId());
                    gegenstaende = gegDto.getGegenstaende();
                }
            }
        }
        reload();
    }

    public void loadSingleKompetenzen() {
        single = true;
        CategoryTreeDto selCat = loadSelCat();
        if (selCat==null) return;
        // Only a positive competence id is looked up; otherwise the previous selection stays and
        // nothing is reloaded.
        if (selCat.getIdKompetenz()!=null && selCat.getIdKompetenz()>0) {
            List<Integer> ids = new Vector<>();
            ids.add(selCat.getIdKompetenz());
            LehrplanForThemenDto ret = lehrplanService.loadLehrplan(ids);
            if (ret != null) {
                selLehrplan = ret.getLehrplane();
                selGegenstand = ret.getGegenstand();
                try {
                    if (selLehrplan!=null) {
                        LehrplanGegenstaendeDto gegDto = lehrplanService.loadGegenstaende(selLehrplan.getId());
                        gegenstaende = gegDto.getGegenstaende();
                    }
                    // The returned level is an index into Schulstufen; an index outside the enum
                    // or a failing subject load is swallowed so the preselection continues.
                    if (ret.getSchulstufe() >= 0) selSchulstufe = Schulstufen.values()[ret.getSchulstufe()];
                } catch (Exception ignore) {}
                val komp = lehrplanService.loadKompetenzen(ids);
                List<KompetenzSchulstufeDto> themen = komp == null ? new Vector<>() : komp.getThemen();
                if (themen.size()>0) {
                    // The first theme returned for the stored id becomes the preselected
                    // competence.
                    selKomp = themen.stream().map(k -> new CategoryKompetenzDto(selCat.getId(), k.getId(), k.getKompetenz())).findFirst().get();
                }
            }
            reload();
        }

    }

}
