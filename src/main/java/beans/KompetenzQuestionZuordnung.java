/*
 * Holds per-session editor state for assigning curriculum competencies to one question, several
 * questions or a single subquestion. set and setSubQuestion fetch the competencies of the
 * category's themes and rebuild zuordnungen, with one Item per competency. An Item's marker is "0"
 * when the competency is not linked, "1" when it is linked with a level, and "2" when subquestions
 * or questions disagree. onClick and onMultipleZuordnung then write these markers back into each
 * subquestion's competency links through setKompetenz. quest, subQuest, idCateg and zuordnungen
 * carry over between calls, so one of the setup methods must run before any write.
 */
package beans;

import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.edit.restclient.EditService;
import at.letto.lehrplan.dto.kompetenz.KompetenzBaseDto;
import at.letto.lehrplan.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.lehrplan.responsedto.LehrplanKompetenzenDto;
import at.letto.lehrplan.restclient.RestLehrplanService;
import at.letto.tools.enums.Level;

import beans.login.LoginEdit;
import beans.tools.dto.SelTree;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

@Named("kompQ")
@SessionScoped
public class KompetenzQuestionZuordnung extends EditBase implements Serializable {

    private static final long serialVersionUID = -1L;


    private QuestionDTO[] quest;
    @Inject
    private EditQuestionBean parent;
    @Inject
    private Config config;
    @Inject
    private LoginEdit login;
    private RestLehrplanService lehrplanService;
    private EditService editService;

    private SubQuestionDTO subQuest;
    private int idCateg;
    private boolean force;


    /**
     * One competency row of the assignment table. set is the "0"/"1"/"2" marker, and level is the
     * level used when the marker is "1". The two-argument constructor defaults the level to
     * Grundlagen. Rows sort and print by the competency text.
     */
    @Data
    @AllArgsConstructor
    public class Item implements Comparable<Item> {
        private String set;
        private KompetenzBaseDto kompetenz;
        private Level level;
        public Item(String set, KompetenzBaseDto k) {
            this(set,k, Level.Grundlagen);
        }
        public int compareTo(Item item) {
            return kompetenz.getKompetenz().compareTo(item.kompetenz.getKompetenz());
        }
        public String toString() {
            return kompetenz.getKompetenz();
        }
    }

    private Vector<Item> zuordnungen = new Vector<>();
    /**
     * Level given to rows marked "1" that carry no level of their own, both in onClick and in
     * setKompetenz.
     */
    private Level selLevel = Level.Grundlagen;

    @Override
    @PostConstruct
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        lehrplanService = mc.getLehrplanService();
        editService = mc.getLettoEditService();
    }

    public void setSelection(SelTree name, Object selected) {

    }


    /**
     * Depends on idCateg from an earlier set call; with no positive category it returns before
     * changing any state. Because subQuest is non-null afterwards, onClick works on this
     * subquestion only. Its parent question becomes the sole entry of quest.
     */
    public void setSubQuestion(SubQuestionDTO subQuest) {
        setSelection(SelTree.SubQuestion,null);
        if(idCateg<=0) return;
        if(subQuest == null) { DTO.warn("warn.msg.komp.sqNull"); return; }
        this.subQuest = subQuest;
        this.quest = new QuestionDTO[1];
        quest[0] = subQuest.getParent();
        zuordnungen = new Vector<>();
        List<KompetenzSchulstufeDto> komp = searchKompetenzen(idCateg);
        if(komp==null) return;
        for(KompetenzBaseDto k: komp) {
            Level l = containsKompetenz(subQuest,k);
            if(l == null) {
                zuordnungen.addElement(new Item("0",k,null));
            } else {
                zuordnungen.addElement(new Item("1",k,l));
            }
        }
    }

    /**
     * Returns the level of the first link whose competency id equals k's id, or null when the
     * subquestion has no such link.
     */
    public Level containsKompetenz(SubQuestionDTO sq, KompetenzBaseDto k) {
        for(KompetenzSubquestionDTO l: sq.getKompetenzen()) {
            if(l.getIdKompetenz()==k.getId()) return l.getLevel();
        }
        return null;
    }


    private List<KompetenzSchulstufeDto> searchKompetenzen(int idCategory) {
        // Takes the theme ids linked to the category and asks the curriculum service for their
        // competencies. A null response of either service yields null, and callers then leave the
        // list empty.
        List<CategoryKompetenzDto> themen = DTO.get(editService.category.loadKompetenzenForCategory(idCategory,login.getLoginToken()));
        if(themen==null) return null;
        List<Integer> ids = themen.stream().map(c -> c.getIdThema()).collect(Collectors.toList());
        LehrplanKompetenzenDto komp = lehrplanService.loadKompetenzen(ids);
        if(komp==null) return null;
        return komp.getThemen();
    }


    /**
     * Wraps a single question in a one-element array so that isMultiple is false and each row
     * comes straight from equalKompetenzen.
     */
    public void set(QuestionDTO q, int idCateg) {
        quest = new QuestionDTO[1];
        quest[0]=q;
        set(quest, idCateg);
    }

    /**
     * Resets subquestion mode and rebuilds all rows. With several questions, the first question's
     * row is the reference. A later question whose marker or level differs turns the row into "2"
     * and ends the comparison for that competency.
     */
    public void set(QuestionDTO[] quest, int idCateg) {
        this.quest = quest;
        this.idCateg = idCateg;
        this.subQuest=null;
        zuordnungen = new Vector<>();
        if(quest == null) return;
        List<KompetenzSchulstufeDto> list = searchKompetenzen(idCateg);
        if(list==null) return;

        for(KompetenzBaseDto k: list) {
            if(!isMultiple()) {
                QuestionDTO q = quest[0];
                zuordnungen.addElement(equalKompetenzen(q,k));
            } else {
                int i =0;
                Item item=null;
                for(QuestionDTO q: quest) {
                    if(i++==0) {
                        item = equalKompetenzen(q,k);
                        if(item.set=="2") break;
                    } else {
                        Item item2 = equalKompetenzen(q,k);
                        if(item.set != item2.set || item.level != item2.level) {
                            item = new Item("2",k,null); break;
                        }
                    }
                }
                zuordnungen.addElement(item);
            }
        }
    }

    /**
     * Collapses all subquestions of a question into one row. Example: levels [Grundlagen,
     * Grundlagen] give "1" with Grundlagen, [null, null] give "0", and [Grundlagen, null] give
     * "2". A null question or one without subquestions counts as "0".
     */
    private Item equalKompetenzen(QuestionDTO q, KompetenzBaseDto k) {
        if (q == null || q.getSubQuestions().size()==0) return new Item("0",k,null);
        if(q.getSubQuestions().size()>1) { // Subquestion based set
            Level l = containsKompetenz(q.getSubQuestions().get(0),k);
            for(int i=1; i<q.getSubQuestions().size(); i++) {
                Level lev = containsKompetenz(q.getSubQuestions().get(i),k);
                    if(l!=lev)
                        return new Item("2",k,null);
            }
            if (l==null) return new Item("0", k,null);
            else return new Item("1",k,l);
        } else {
            Level l = containsKompetenz(q.getSubQuestions().get(0),k);
            if (l==null) return new Item("0", k,null);
            else  return new Item("1", k,l);
        }

    }

    /**
     * Applies the rows to every subquestion of every selected question and also to the question
     * open in the editor. The info message appears only when every save succeeded; the first
     * failed save ends the method.
     */
    public void onMultipleZuordnung() {
        for(QuestionDTO q: quest) {
            for(SubQuestionDTO sq:q.getSubQuestions()) {
                setKompetenz(sq);
            }
        }
        for(SubQuestionDTO sq: parent.getQ().getSubQuestions()) {
            setKompetenz(sq);
        }
        // The other questions are stored here; the one in the editor is stored with the editor's save.
        for(QuestionDTO q: quest)
            if(q.getId() != parent.getQ().getId() && !DTO.check(editService.question.saveQuestion(new SaveQuestionDto(q, 0, -1), login.getLoginToken()))) return;
        DTO.info("info.msg.komp.defined");
    }

    /**
     * Writes rows only when exactly one question is loaded outside subquestion mode and its id
     * matches q. Any exception, for example when quest is null, ends the call without a message.
     */
    public void saveKompetenzSingleQuestion(QuestionDTO q) {
        try {
            if(subQuest != null || quest.length != 1 || quest[0].getId() != q.getId()) return;
            for(SubQuestionDTO sq:q.getSubQuestions())
                setKompetenz(sq);
        } catch (Exception e) {}
    }

    /**
     * A row marked "2" cannot be shown for a single subquestion, so in subquestion mode it becomes
     * "0" and its link is removed. Outside that mode it stays "2" and leaves the links untouched.
     */
    public void onClick() {
        for(Item item: zuordnungen) {
            switch(item.set) {
                case "0":
                    break;
                case "1":
                    if(item.level == null) {
                        item.level = selLevel;
                    }
                    break;
                case "2":
                    if(subQuest!=null) {
                        item.set="0";
                    }
                    break;
            }
        }
        if(subQuest != null) setKompetenz(subQuest);
        else {
            if(quest != null && quest.length ==1) {
                // Passes the editor's question object, so the change lands on the instance that
                // the editor later saves.
                saveKompetenzSingleQuestion(parent.getQ());
            }
        }
    }

    /**
     * Brings the subquestion's links in line with the rows. Links of "0" rows are removed by
     * competency id. Links of "1" rows are added, or replace an equal existing link at the same
     * index. Links of "2" rows stay as they are.
     */
    private void setKompetenz(SubQuestionDTO sq) {
        Vector<KompetenzBaseDto> set = new Vector<>();
        Vector<KompetenzBaseDto> del = new Vector<>();
        Vector<KompetenzBaseDto> unchanged = new Vector<>();
        Vector<KompetenzSubquestionDTO> links = new Vector<>();

        // doppelte Zuordnungen entfernen
        Iterator<KompetenzSubquestionDTO> iter = sq.getKompetenzen().iterator();
        while( iter.hasNext() ){
            KompetenzSubquestionDTO l = iter.next();
            // Keeps the first of any links that are equal by equals and drops the later ones.
            if(links.contains(l)) iter.remove();
            else links.add(l);
        }

        // Liste vorbereiten
        for(Item item: zuordnungen) {
            switch(item.set) {
                case "0": del.add(item.kompetenz); break;
                case "1": set.add(item.kompetenz); break;
                case "2": unchanged.add(item.kompetenz);
            }
        }

        // löschen
        iter = sq.getKompetenzen().iterator();
        while( iter.hasNext() ){
            KompetenzSubquestionDTO l = iter.next();
            if (del.stream().anyMatch(k -> k.getId()==l.getIdKompetenz()))
                iter.remove();
        }

        // hinzufügen
        for(KompetenzBaseDto k: set) {
            // The rows in set come from zuordnungen, so find normally returns their own row. Its
            // level wins over selLevel.
            Item i = find(k);
            if(i!=null) {
                Level lev = (i.level != null ? i.level : selLevel);
                // Every new link is built with id 0 and an empty last argument. Whether it counts
                // as equal to an existing link depends on KompetenzSubquestionDTO.equals.
                KompetenzSubquestionDTO l = new KompetenzSubquestionDTO(0, sq, k.getId(), lev, "");
                if (!sq.getKompetenzen().contains(l)) sq.getKompetenzen().add(l);
                else {
                    int pos = sq.getKompetenzen().indexOf(l);
                    sq.getKompetenzen().set(pos, l);
                }
            }
        }
    }

    /**
     * Linear search by KompetenzBaseDto.equals. Returns null when the competency is not in the
     * current rows.
     */
    private Item find(KompetenzBaseDto k) {
        for(Item i: zuordnungen) if(i.kompetenz.equals(k)) return i;
        return null;
    }

    /**
     * True for an empty array as well as for two or more questions. A null array counts as single.
     */
    public boolean isMultiple() {
        if(quest==null) return false;
        return quest.length!=1;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isSubQuestMode() {
        return this.subQuest !=null;
    }
    public SubQuestionDTO getSubQuest() {
        return subQuest;
    }


    public QuestionDTO[] getQuest() { return quest; }

    public EditQuestionBean getParent() {
        return parent;
    }

    public Config getConfig() {
        return config;
    }

    public LoginEdit getLogin() {
        return login;
    }

    public RestLehrplanService getLehrplanService() {
        return lehrplanService;
    }

    public EditService getEditService() {
        return editService;
    }

    public int getIdCateg() {
        return idCateg;
    }

    public Vector<Item> getZuordnungen() {
        return zuordnungen;
    }

    public Level getSelLevel() {
        return selLevel;
    }

    public void setQuest(QuestionDTO[] quest) {
        this.quest = quest;
    }

    public void setParent(EditQuestionBean parent) {
        this.parent = parent;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setLehrplanService(RestLehrplanService lehrplanService) {
        this.lehrplanService = lehrplanService;
    }

    public void setEditService(EditService editService) {
        this.editService = editService;
    }

    public void setSubQuest(SubQuestionDTO subQuest) {
        this.subQuest = subQuest;
    }

    public void setIdCateg(int idCateg) {
        this.idCateg = idCateg;
    }

    public void setZuordnungen(Vector<Item> zuordnungen) {
        this.zuordnungen = zuordnungen;
    }

    public void setSelLevel(Level selLevel) {
        this.selLevel = selLevel;
    }
}
