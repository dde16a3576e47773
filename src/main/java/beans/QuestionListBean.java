/*
 * Keeps the question list of the selected category in the session and carries out every list
 * action on it: loading, selecting, inserting, cloning, linking, cut, copy and paste, reordering,
 * deleting with a restorable trash, and changing a question's type. The list in
 * questionsInCategory and the selection in selectedQuestions are shared by all methods; most
 * actions change them locally, send the matching call to the edit service with the login token,
 * adjust the question count in the category tree and end by showing a question through
 * showQuestion. When the selected category carries a link to another school,
 * reloadListWithQuestion sets fr, and its token, IP and school are then used to load and show
 * questions and to tag the clipboard. Almost every changing action first calls saveQuestion and
 * stops when it returns false, so pending edits are handled before the list changes.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionKompetenzDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionUsedInTestsDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.edit.fremdservice.FremdServices;
import at.letto.edit.restclient.EditService;
import at.letto.math.calculate.Calculate;
import at.letto.question.dto.SaveQuestionInServiceDto;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.Listen;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.DtoAndMsg;

import beans.login.LoginEdit;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tools.QuestionHistory;
import beans.tools.dto.DeletedQuestion;
import beans.tools.dto.SelTree;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.event.ReorderEvent;

/**
 * Session-scoped bean registered as qList; it works with the injected tree, test tree, toolbar and
 * question editor beans and holds list state across requests.
 */
@Named("qList")
@SessionScoped

public class QuestionListBean extends EditBase implements Serializable {

    @Inject @Setter private LoginEdit login;                   public LoginEdit getLogin() {return login;}
    @Inject @Setter private Config config;                     public Config getConfig() {return config;}
    @Inject @Setter private EditQuestionBean editQuestion;     public EditQuestionBean getEditQuestion() {return editQuestion;}
    @Inject @Setter private TreeBean tree;                     public TreeBean getTree() {return tree;}
    @Inject @Setter private TestTreeBean testtree;             public TestTreeBean getTesttree() {return testtree;}
    @Inject @Setter private ToolbarBean tb;                    public ToolbarBean getTb() {return tb;}
    @Inject @Setter private SessionManagement sessionManagement; public SessionManagement getSessionManagement() {return sessionManagement;}
    @Inject @Setter private ExternalSchool  externalSchool;     public ExternalSchool getExternalSchool() {return externalSchool;}

    @Getter @Setter private MicroServiceConfiguration mc;
    @Getter @Setter private EditService editService;
    @Getter @Setter private List<QuestionListDTO> selectedQuestions;
    /**
     * Questions of the selected category in display order; moves, inserts and reorders change this
     * list, and sortInDatabase sends it as a whole to persist the order.
     */
    @Getter @Setter private List<QuestionListDTO> questionsInCategory=new Vector<>();
    /**
     * One-shot flag: when set, the next onQuestionSelect clears it and returns without loading
     * anything.
     */
    @Getter @Setter private boolean externChanged=false;
    @Getter @Setter private boolean loaded=false;
    /**
     * Trash of questions deleted in this session, each stored as JSON with its name and category
     * so onWiederherstellen can save it again.
     */
    @Getter @Setter private List<DeletedQuestion> mistkuebel=new ArrayList<>();

    /**
     * Penalty as text typed by the user; setQuestionAbzug evaluates it with Calculate before
     * sending it.
     */
    @Getter @Setter String questionPenalty;
    @Getter @Setter private List<QuestionUsedInTestsDTO> tests;
    @Getter @Setter private QuestionUsedInTestsDTO selQuestionInTestGruppe;
    /**
     * Id of the question last loaded by showQuestion (the source id for a linked question);
     * reloadListWithQuestion resets it to -1 and getIdQuestion prefers it when positive.
     */
    @Setter private int idQuestion;
    /**
     * Services of another school; set by reloadListWithQuestion only when the category or one of
     * its parents has a link, otherwise null, which makes showQuestion use the local login token
     * and empty IP and school.
     */
    @Getter @Setter private FremdServices fr;
    @Getter @Setter private String questionToken="";
    /**
     * Most recently selected questions, newest first, with no duplicates and at most 14 entries
     * (see addQuestionToHistory).
     */
    @Getter @Setter private List<QuestionHistory> history=new Vector<>();
    @Getter @Setter private QuestionHistory selHistory;

    /********************************************************************************************************************/
    /** Question auswählen **********************************************************************************************/
    /********************************************************************************************************************/

    /**
     * Es wird eine Frage per Index ausgewählt und angezeigt
     * @param pos ... Position in der Fragenliste
     */
    public void selQuestion(int pos) {
        // A missing node, a negative pos or a category whose tree count is zero all clear the
        // display with id -1 instead of selecting.
        CategoryTreeNode selNode = tree.getSelNode();
        if (selNode==null || pos<0 || selNode.get().getQuestionsInCategory() == 0) {
            // wenn keine Kategorie, oder keine Fragen oder außerhalb des Bereichs
            showQuestion(-1, false, false);
            return;
        }
        // The tree count can be positive while the local list is still empty; then nothing is
        // changed.
        if (questionsInCategory==null || questionsInCategory.size()==0) return;
        // Clamps pos into the list: with 3 questions, pos 7 becomes 2; the following line keeps
        // the result at 0 or above.
        pos = (questionsInCategory.size() <= pos) ? questionsInCategory.size()-1 : pos;
        pos = (pos < 0) ? 0 : pos;

        // Replaces any multi-selection with just the question at pos.
        selectedQuestions = new Vector();
        selectedQuestions.add(questionsInCategory.get(pos));
        // erste selektierte Frage anzeigen
        showQuestion(selectedQuestions.get(0));
    }

    /**
     * Es wird die übergebene Frage geladen. Wenn es sich um eine verlinkte Frage handelt, dann wird direkt die Quellfrage geladen und
     * mit dem Link Field bekanntgemacht, dass es sich um eine verlinkte Frage handelt.
     */
    public void showQuestion(QuestionListDTO q) {
        // A linked question is shown through its source: idUser of the list entry holds the source
        // id, the question is loaded blocked, and the list entry's own id is passed as linkId so
        // selection checks still find the link in the list.
        boolean linked=(q.getQuestionType()== QuestionType.LinkedQuestion);
        int id=(linked)?(int)q.getIdUser():q.getId();
        showQuestion(id, false, linked, linked?q.getId():-1);
    }

    /**
     * Es wird die Frage mit der übergebenen ID geladen.
     * @param id ...        ID der Frage
     * @param refreshList   Liste wird nach dem Laden der Frage aktualisiert
     * @param blocked       Frage wird gesperrt geladen
     */
    public void showQuestion(int id, boolean refreshList, boolean blocked) {
        // Delegates with linkId -1, so the question is matched in the list by id itself.
        showQuestion(id, refreshList, blocked, -1);
    }

    public void showQuestion(int id, boolean refreshList, boolean blocked, int linkId) {
        // Resetting the test question id makes the editor treat the question as a pool question,
        // not one opened from a test.
        editQuestion.setIdTestquestion(0);
        // For a linked question the list holds the link's id, not the loaded source id, so
        // membership is checked with linkId.
        int idQ = (linkId>=0) ? linkId : id;
        // Frage nicht in der Liste => Selektion leeren
        if (questionsInCategory.stream().filter(ql -> ql.getId() == idQ).count()==0) {
            // The filter on an id that is not in the list yields an empty list, so the selection
            // becomes empty.
            selectedQuestions = questionsInCategory.stream().filter(ql->ql.getId()==idQ).collect(Collectors.toList());
        }
        idQuestion = id;
        // Token für den Zugriff auf die Frage
        if(fr != null) {
            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            HttpSession session = (HttpSession) context.getSession(true);
            // Questions of another school are accessed with that school's token; local ones with
            // the user's login token.
            questionToken = fr.getToken();
        } else {
            questionToken = login.getLoginToken();
        }
        // In edit mode the editor bean loads the question, passing the other school's IP and
        // school or empty strings; otherwise the page scripts are started with the user's language
        // and the IP, and the mainQuestion area is re-rendered.
        if(tb.isEditMode()) {
            editQuestion.showQuestion(id, blocked, fr!=null?fr.getIp():"", fr!=null?fr.getSchool():"");
            if (refreshList) editQuestion.updateQuestionFields("questionListForm");
        } else {
            PrimeFaces.current().executeScript("initQuestion('"+login.getLanguage()+"','"+(fr!=null?fr.getIp():"")+"');");
            PrimeFaces.current().executeScript("showQuestionToken(true);");
            PrimeFaces.current().ajax().update("mainQuestion");
        }
        // Key bindings are re-attached in both modes after the question area changes.
        PrimeFaces.current().executeScript("bindKeys()");
    }

    /********************************************************************************************************************/
    /** Init ************************************************************************************************************/
    /********************************************************************************************************************/

    @Override
    @PostConstruct
    public void init() {
        // Resolves the edit service once after injection; every local call in this bean uses this
        // editService.
        mc=config.getMicroServiceConfiguration();
        editService=mc.getLettoEditService();
    }

    // Liste neu laden, wenn die übergebene Kategorie selektiert ist
    public void reloadList(int idCategory) {
        // Only reloads when idCategory is the selected category; a missing selection throws here
        // and the exception is swallowed, so the call then does nothing.
        try {
            if (idCategory == tree.getSelNode().get().getId()) {
                reloadList();
            }
        } catch (Exception ex) {
        }
    }

    public void reloadList() {
        // -1 keeps the current selection and falls back to the first question when none of it
        // survives.
        reloadListWithQuestion(-1);
    }

    /**
     * Die Fragenliste wird neu geladen. Es werden alle Fragen geholt, die in der selektierten Kategorie sind. Handelt es sich um eine Fremdkategorie, dann wird
     * die Liste vom Fremdserver geholt. Am Ende wird eine Frage geladen, die entweder vorher selektiert war, oder die erste Frage.
     * @param idSelQuestion ... ID der Frage, die nach dem Laden selektiert werden soll
     */
    public void reloadListWithQuestion(int idSelQuestion) {
        // Cleared first so a category without a link is loaded from the local service; it is set
        // again below only when a link is found.
        fr = null;
        CategoryTreeDto c = selCat();
        if (c==null) return;
        List<Integer> selIds;
        // A positive id replaces the current selection; otherwise the ids of the current selection
        // are kept so the same questions are reselected after the reload.
        if (idSelQuestion>0) {
            selIds=new Vector();
            selIds.add(idSelQuestion);
        } else {
            // Es wird nur geholt, wenn oben kein int übergeben wurde (Besonderheit "idSelQuestion")
            selIds=(selectedQuestions!=null)?selectedQuestions.stream().map(q->q.getId()).collect(Collectors.toList()):new Vector<>();
        }

        // Fremdkategorie ohne Link => Link vom ersten Parent mit Link übernehmen
        String link = c.getCategoryLink();
        // A foreign category without its own link inherits the link of the nearest ancestor that
        // has one, walking up until the root; the found link is written back into the category so
        // later reloads find it directly.
        if(c.isFremdKategorie() && Cmd.isEmpty(link))
            for(CategoryTreeDto par = c;;) {
                if(par.getParent() == null)
                    break;
                par = par.getParent();
                if(!Cmd.isEmpty(par.getCategoryLink())) {
                    link = par.getCategoryLink();
                    c.setCategoryLink(link);
                    break;
                }
            }

        if (!Cmd.isEmpty(link)) {
            int idCat=c.getId();
            // The foreign services are built from the link and the user session, and the list is
            // fetched from that school with idTest -1 and the foreign token.
            fr=externalSchool.getFremdServices(link,login.loadUserSession());
            setQuestionsInCategory(DTO.get(fr.getEditService().question.loadQuestionsInCategory(idCat, -1, fr.getToken())));
        } else {
            // When the test tree has a test chosen for inserting, its id is passed to the list
            // request; otherwise -1.
            int idTest=testtree.getInsertIntoTest()!=null?testtree.getInsertIntoTest().getIdTest():-1;
            setQuestionsInCategory(DTO.get(editService.question.loadQuestionsInCategory(selCat().getId(), idTest, login.getLoginToken())));
        }
        selectedQuestions = new Vector();
        if (questionsInCategory!=null) {
            // Selektion anpassen + erste Frage in die Liste aufnehmen
            selectedQuestions = questionsInCategory.stream().filter(q->selIds.contains(q.getId())).collect(Collectors.toList());
            // Only when no id was requested and none of the old selection is left, the first
            // question is selected; with an explicit id that no longer exists the selection stays
            // empty.
            if (selectedQuestions.size()==0 && questionsInCategory.size()>0 && idSelQuestion==-1) selectedQuestions.add(questionsInCategory.get(0));
        }
        setKompetenzen();

        idQuestion = -1;
        if (selectedQuestions.size() > 0) {
            // wenn es schon einmal eine editQuestion gegeben hat und es ist in der neuen Liste => dann diese nehmen
            AtomicReference<QuestionListDTO> sel = new AtomicReference<>(selectedQuestions.get(0));
            try {
                int id = editQuestion.getQ().getId();
                selectedQuestions.stream().filter(q -> q.getId() == id).findFirst().ifPresent(q -> sel.set(q));
            } catch (Exception ex) {
            }
            showQuestion(sel.get());
        } else {
            // With an empty selection, selQuestion(0) clears the display if the category has no
            // questions per the tree.
            selQuestion(0);
        }
        UpdateQuestion.updateQuestionFields("questionListForm,tree,mainQuestion");
    }

    public void setKompetenzen() {
        if (questionsInCategory==null) return;
        // Themen der Kompetenzen aller Fragen sammeln
        List<QuestionKompetenzDTO> komp = questionsInCategory.stream().map(q->q.getKompetenzen()).flatMap(Collection::stream).collect(Collectors.toList());
        Set<Integer> idsThema = komp.stream().map(k->k.getIdThema()).collect(Collectors.toSet());
    }

    public int getIdQuestion() {
        // In the test tree the id comes from the first selected test question; if none is selected
        // it is the stored idQuestion only for a pool question node, else 0.
        if (tree.isTestTree())
            if (testtree.getSelectedFragen()!=null && testtree.getSelectedFragen().size()>0)
                return testtree.getSelectedFragen().get(0).getIdQuestion();
            else
                if (testtree.getSelectedTestNode()!=null && testtree.getSelectedTestNode().getType().equals("question"))
                    // Fragenpool Question
                    return idQuestion;
                else
                    return 0;
        else
            if (idQuestion>0) return idQuestion;
            // In the category tree a positive idQuestion wins, then the first selected question,
            // else 0.
            if (selectedQuestions==null || selectedQuestions.size()==0) return 0;
            return selectedQuestions.get(0).getId();
    }

    // Wird bei Auswahl einer Frage in der Liste aufgerufen
    public void onQuestionSelect() {
        // The order of checks matters: pending edits are saved first, a locked editor in edit mode
        // only refreshes the list, and the one-shot externChanged flag suppresses one selection
        // event.
        if (!saveQuestion("onQuestionSelect")) return;

        if (!editQuestion.isChangeAllowed() && editQuestion.isEditMode()) {
            editQuestion.updateQuestionFields("questionListForm");
            return;
        }
        if (externChanged) {externChanged=false; return;}

        // For a test node the question comes from the test tree's first selected test question,
        // and the category list is not touched.
        if (tb.isTestNode()) {
            // Fragen werden im Testbaum behandelt => hier keine Question-List
            List<TestFrageDto> tfs = testtree.getSelectedFragen();
            if (tfs !=null && tfs.size()>0) {
                int id = tfs.get(0).getIdQuestion();
                showQuestion(id, false, false, -1);
            }
            return;
        }
        if (selectedQuestions==null || selectedQuestions.size()==0) return;

        QuestionListDTO q = selectedQuestions.get(0);
        CategoryTreeDto c = tree.getSelNode().get();
        if (c==null) {
            DTO.err("err.msg.ql.questionNotInCat");
            return;
        }
        int pos = questionsInCategory.indexOf(q);
        // Every selection is recorded in the history before the list position is checked.
        addQuestionToHistory(q, c);

        // Frage nicht in der Liste
        if (pos<0) {DTO.err("err.msg.ql.questionNotInCat"); return;}
        tree.setSelection(SelTree.Question, q);

        // With several questions selected and the open question among them, nothing new is loaded;
        // instead the editor applies its competences to all selected questions.
        if (selectedQuestions.size()>1 && editQuestion.getQ() != null && selectedQuestions.stream().anyMatch(ql -> ql.getId() == editQuestion.getQ().getId())) {
            // mehrere Fragen selektiert => Kompetenzen für alle selektierten Fragen setzen
            PrimeFaces.current().executeScript("questListEventEnd();");
            editQuestion.setKompetenzen(selectedQuestions);
            return;
        }
        showQuestion(q);
    }

    /********************************************************************************************************************/
    /** Position/History speichern ^*************************************************************************************/
    /********************************************************************************************************************/

    /***
     * Die Frage wird vorne in die History aufgenommen, die History wird auf max Einträge begrenzt
     */
    public void addQuestionToHistory(QuestionListDTO q, CategoryTreeDto cat) {
        // Cap on history entries; entries at index 14 and beyond are removed.
        int max = 14;
        // gleiche Frage wird nicht mehrfach in die Liste aufgenommen
        QuestionHistory hist=new QuestionHistory(q, cat);
        // Removing an equal entry first (as decided by QuestionHistory equality) moves a
        // reselected question to the front instead of duplicating it.
        if (history.contains(hist)) history.remove(hist);
        history.add(0, hist);

        // After adding at the front, the iterator starts at index 14 and removes everything from
        // there: 15 entries shrink to 14, the oldest being dropped.
        if (history.size() >= max) {
            for (ListIterator<QuestionHistory> i = history.listIterator(max); i.hasNext();) {
                i.next();
                i.remove();
            }
        }
    }

    public void toHistory() {
        // Nothing happens when saving is refused or the chosen history entry lacks its question or
        // category.
        if (!saveQuestion("toHistory")) return;

        if (selHistory==null || selHistory.getQ()==null || selHistory.getCat()==null) return;
        // Selecting the category in the tree with the question id lets the tree reload the list
        // and select that question.
        tree.selectCategory(selHistory.getQ().getIdCategory(), selHistory.getQ().getId());
        tree.showFoldersInQuestionList();
    }


    /********************************************************************************************************************/
    /** Question anlegen insertQuestion / copyQuestion / cloneQuestion **************************************************/
    /********************************************************************************************************************/

    // QuestionDTO in einen Eintrag der Fragenliste umwandeln
    public QuestionListDTO map(QuestionDTO q) {
        // Builds a list entry from a full question; the competences of all subquestions are
        // flattened into one list with entry id 0 and the question's id, and usedInTests starts
        // empty.
        QuestionListDTO ql = new QuestionListDTO();
        ql.setId(q.getId());
        ql.setQuestionType(q.getQuestionType());
        ql.setName(q.getName());
        ql.setIdUser(q.getIdUser());
        ql.setHidden(q.getHidden());
        ql.setIdCategory(q.getIdCategory());
        ql.setLicenceKey(q.getLicenceKey());
        ql.setQuestionComment(q.getQuestionComment());
        List<QuestionKompetenzDTO> komp = q.getSubQuestions().stream().map(sq -> sq.getKompetenzen()).flatMap(Collection::stream).map(k->new QuestionKompetenzDTO(0,q.getId(), k.getIdKompetenz(), k.getKompetenz(), k.getLevel())).collect(Collectors.toList());
        ql.setKompetenzen(komp);
        ql.setUsedInTests(new Vector());
        return ql;
    }

    public void insertQuestion(String typ) {
        // pos -1 means the position of the first selected question, or the end of the list when
        // nothing is selected.
        insertQuestion(typ,-1); // Einfügen an der Position der selektierten Frage
    }
    public void insertQuestionEnd(String typ) {
        // pos -2 is turned into the current list size, so the question goes after the last one.
        insertQuestion(typ,-2); // Einfügen am Ende der Liste
    }
    public void insertQuestion(String typ, int pos) {
        insertQuestion(typ, pos, -1, "");
    }

    public void insertQuestion(String typ, int pos, int idLinkQuestion, String name) {
        // Shared by the menu inserts and symbolicQuestion; idLinkQuestion and name are only used
        // for linked questions.
        if (!saveQuestion("insertQuestion")) return;

        // An unknown type name shows an error and ends the client-side list event so the page does
        // not stay waiting.
        QuestionType qTyp = QuestionType.getType(typ);
        if (qTyp==null) {
            DTO.err("err.msg.ql.typNotAvailable");
            PrimeFaces.current().executeScript("questListEventEnd();");
            return;
        }

        CategoryTreeNode selNode = tree.getSelNode();
        if (selNode==null) {
            DTO.err("err.msg.cat.empty");
            PrimeFaces.current().executeScript("questListEventEnd();");
            return;
        }

        // Name der neuen Frage
        name = (qTyp== QuestionType.LinkedQuestion) ? name : "Neue "+config.res(typ, login.getLanguage());
        // Resolves the special positions before the server call, so the server and the local list
        // use the same index.
        if (pos==-1) pos = selectedQuestions.size()>0 ? questionsInCategory.indexOf(selectedQuestions.get(0)) : -1;
        if (pos==-2) pos = questionsInCategory.size();
        QuestionDTO q = DTO.get(editService.question.insertQuestion(qTyp, selNode.get().getId(), name, pos, idLinkQuestion, login.getLoginToken()));
        if (q==null) return;

        // A position past the end is clamped to the end for the local list.
        if (pos>questionsInCategory.size()) {
            pos = questionsInCategory.size();
        }
        QuestionListDTO ql = map(q);
        // A negative position appends; otherwise the entry is inserted so the local order matches
        // the server.
        if (pos<0)
            questionsInCategory.add(ql);
        else
            questionsInCategory.add(pos, ql);

        selectedQuestions = new Vector();
        selectedQuestions.add(ql);    // Frage selektieren

        addQuestionToHistory(ql, selCat()); // History akt. Position wird gespeichert
        // The tree count is set to the new list length so the category shows the added question.
        tree.adaptQuestionSum(selNode.get().getId(), questionsInCategory.size()); // Und Struktur der Kategorie wird upgedated
        PrimeFaces.current().ajax().update("tree");
        selQuestion(pos); // Frage selektieren und anzeigen
    }

    public List<QuestionContextMenu> getQuestionContextMenu() {
        List<QuestionContextMenu> m = new ArrayList<>();
        // Offers these five types in the context menu, each with the icon class ui-icon- followed
        // by the type name.
        String[] types = {"MoodleClozeCalc", "MoodleMatching", "MoodleMultichoice", "MoodleEssay", "MoodleCloze"};
        for (String typ:types) {
            m.add(new QuestionContextMenu(typ, "ui-icon-"+typ));
        }
        return m;
    }

    /** Moves the selected question one place up (i<0) or down (i>0); at the first/last place nothing moves. */
    public void moveQuestion(int i) {
        if (selectedQuestions.size()==0) return;
        QuestionListDTO q = selectedQuestions.get(0);
        // Positions are found by id, so the selected entry need not be the same object as the one
        // in the list.
        int pos = Listen.indexOf(questionsInCategory, q.getId());
        // Only the sign of i counts: pos 2 with i -5 gives newPos 1, and with i 3 gives newPos 3.
        int newPos = pos + Integer.signum(i);
        if (pos<0 || newPos<0 || newPos>=questionsInCategory.size()) return;
        questionsInCategory.remove(pos);
        questionsInCategory.add(newPos, q);
        // The whole reordered list is sent so the database order follows the list.
        DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
        PrimeFaces.current().ajax().update("questionListForm");
    }

    /********************************************************************************************************************/
    /** CUT / COPY / Paste ^*********************************************************************************************/
    /********************************************************************************************************************/

    public void moveQuestion() { // Einfügen aus der Zwischenablage
        // entweder nur eine oder mehrere
        if (!saveQuestion("moveQuestion")) return;
        // Pasting needs insert rights on the target category.
        CategoryTreeDto selCat = selCat();
        if (!selCat.isInsert()) {
            DTO.err("err.msg.ql.noRights");
            return;
        }

        // The paste position is the index of the first selected question, or 0 when nothing is
        // selected.
        int pos=0;
        if (selectedQuestions.size()>0) {
            QuestionListDTO q = selectedQuestions.get(0);
            pos = questionsInCategory.indexOf(q);
        }
        CopyObject copyObject = tb.getCopyObject();
        if(copyObject == null)
            return;

        List<QuestionListDTO> questions = new Vector();
        if (copyObject.getTyp()== CopyType.QuestionList) {
            // The clipboard holds an array of list entries for a question list copy, or test
            // questions that are turned into entries carrying only the question id.
            QuestionListDTO[] ql = (QuestionListDTO[]) copyObject.getCopyObject();
            questions = new Vector<>(Arrays.asList(ql));
        } else if (copyObject.getTyp()==CopyType.TestQuestionList) {
            // Testfragen werden nie ausgeschnitten, sondern nur kopiert
            copyObject.setCut(false);
            TestFrageDto[] tfl = (TestFrageDto[]) copyObject.getCopyObject();
            List<TestFrageDto> testfragen = new Vector<>(Arrays.asList(tfl));
            for (TestFrageDto tf : testfragen) {
                QuestionListDTO q = new QuestionListDTO();
                q.setId(tf.getIdQuestion());
                questions.add(q);
            }
        }
        if (questions==null || questions.size()==0) return;

        // Kept so the question at the original paste position is selected after the paste.
        int posOrig=pos;
        if(copyObject.getFrom() != null && copyObject.getFrom() instanceof CategoryTreeNode) {
            CategoryTreeNode n = (CategoryTreeNode) copyObject.getFrom();
            // Same category is decided by comparing object references of the category data.
            if(selCat == n.getData()) {
                // gleicher Knoten
                if(copyObject.isCut()) {
                    // CUT innerhalb derselben Kategorie => nur umsortieren
                    for(QuestionListDTO qn : questions) {
                        // Cut within one category: each pasted question that is in the list is
                        // moved to pos and pos advances, so several questions keep their clipboard
                        // order; the order is sent to the database after each question.
                        if(questionsInCategory.contains(qn)) {
                            questionsInCategory.remove(qn);
                            questionsInCategory.add(pos++, qn);
                        }
                        DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
                    }

                } else {
                    // COPY innerhalb derselben Kategorie
                    for(QuestionListDTO qn : questions)
                        pos = copyQuestion(qn, selCat().getId(), -1, pos, copyObject.getFremdserver());
                    // After copying inside one category the selection is cleared and the node's
                    // count is set to the new list length.
                    selectedQuestions.clear();
                    CategoryTreeDto tr = tree.getSelNode().get();
                    tr.setQuestionsInCategory(questionsInCategory.size());
                }
                // Reloads from the server so local entries match the stored order and ids.
                reloadList();

            } else {
                // andere Kategorie
                moveQuestions(pos, questions);
            }

        } else
            moveQuestions(pos, questions);

        selQuestion(posOrig);
        editQuestion.updateQuestionFields("questionListForm,tree");
    }

    /**
     * Verschiebt oder kopiert eine Liste von Fragen in die selektierte Kategorie an die übergebene Position
     */
    // wird aufgerufen per CUT / COPY / Paste

    public void moveQuestions(Integer pos, List<QuestionListDTO> questions) {
        if (!saveQuestion("moveQuestions", pos, questions)) return;
        CategoryTreeDto cat = selCat();
        StringBuilder msgString=new StringBuilder();
        CopyObject copyObject = tb.getCopyObject();
        boolean cut = copyObject.isCut();
        CategoryTreeNode delNode = copyObject.getFrom() instanceof CategoryTreeNode ? (CategoryTreeNode)copyObject.getFrom() : null;

        // A negative pos inserts at the end, taken from the category's question count.
        int insPos = (pos>=0) ? pos : (int)cat.getQuestionsInCategory();
        // The list is reloaded from the server first so the membership check below sees the
        // current contents of the target category.
        setQuestionsInCategory(DTO.get(editService.question.loadQuestionsInCategory(cat.getId(), -1, login.getLoginToken())));
        // The source category is removed from only for a cut from a tree node; otherwise -1.
        int idCatRemove = cut && delNode!=null && delNode.getData()!=null ? delNode.get().getId() : -1;

        for (QuestionListDTO qn:questions) {
            // A question not yet in the target is moved when cutting or copied otherwise; each
            // call returns the next insert position so the questions keep their order.
            if (!questionsInCategory.contains(qn)) {// wenn nicht in der Liste enthalten => verschieben oder kopieren
                insPos = (cut)
                        ? moveQuestion(qn, selCat().getId(), idCatRemove, insPos)
                        : copyQuestion(qn, selCat().getId(), idCatRemove, insPos, copyObject.getFremdserver());
            } else
            if (questions.size()==1) {
                insPos = copyQuestion(qn, selCat().getId(), idCatRemove, insPos, copyObject.getFremdserver());
            } else {
                // Frage wurde bereits in diese Kategorie verschoben / kopiert => Fehler
                if (msgString.length()>0) msgString.append(", ");
                msgString.append(qn.getName());
            }
        }
        if (msgString.length()>0) DTO.err("err.msg.ql.questionsExist", msgString.toString());
        editQuestion.updateQuestionFields("questionListForm,questionHeader,tree");
    }

    public void symbolicQuestion() { // Frage durch Copy&Paste verlinken
        // Links are inserted at the first selected question's position, or at 0 when nothing is
        // selected.
        int pos=0;
        if (selectedQuestions.size()>0) {
            QuestionListDTO q = selectedQuestions.get(0);
            pos = questionsInCategory.indexOf(q);
        }
        symbolicQuestion(pos);
    }

    public void symbolicQuestion(int pos) {
        if (!saveQuestion("symbolicQuestion")) return;
        CategoryTreeDto selCat = selCat();
        if (!selCat.isInsert()) {
            DTO.err("err.msg.ql.noRights");
            return;
        }

        // A negative position inserts the links after the last question.
        if (pos<0) pos = questionsInCategory.size();
        CopyObject copyObject = tb.getCopyObject();
        if (copyObject == null) return;
        Object obj = copyObject.getCopyObject();

        if (obj instanceof QuestionListDTO[]) {
            QuestionListDTO[] list = (QuestionListDTO[]) obj;
            for (QuestionListDTO q:list) {
                QuestionDTO ql=new QuestionDTO();
                ql.setQuestionComment(q.getQuestionComment());
                // A link to a linked question points to that link's source, so links never chain;
                // every link then goes through insertQuestion with the name plus _linked, and
                // pos++ keeps the clipboard order.
                ql.setIdUser(q.getQuestionType().equals(QuestionType.LinkedQuestion)?q.getIdUser():q.getId()); // bei verlinkter Frage auf deren Quellfrage verweisen
                ql.setQuestionType(QuestionType.LinkedQuestion);
                String name = q.getName()+"_linked";
                insertQuestion(QuestionType.LinkedQuestion.toString(), pos++, (int)ql.getIdUser(), name);
            }
        }
    }

    // wird aufgerufen per CUT / COPY / Paste

    private int copyQuestion(QuestionListDTO q, int idCat, int idCatRemove, int pos, String linkFremdserver) {
        // Local questions are cloned by the server at pos; with a foreign-server link the question
        // is imported from that school instead.
        QuestionDTO qClone;
        if(Cmd.isEmpty(linkFremdserver))
            qClone = DTO.get(editService.question.cloneQuestion(q.getId(), idCat, pos, login.getLoginToken()));
        else
            qClone = insFromFremdServer(linkFremdserver, q.getId(), idCat, 0);
        
        if (qClone!=null) {
            QuestionListDTO ql = map(qClone);
            // The clone is inserted locally at pos; an imported question was not placed by the
            // server, so the full list order is sent afterwards.
            questionsInCategory.add(pos, ql);
            
            if (!Cmd.isEmpty(linkFremdserver)) {
                DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
            }
            
        }
        tree.adaptQuestionSum(selCat().getId(), questionsInCategory.size());
        // Returns the next position even when the copy failed, so the following question still
        // goes one place further.
        pos++;
        return pos;
    }

    public QuestionDTO insFromFremdServer(String linkFremdserver, int idQuestion, int idCat, int idTestfrage) {
        // The link is split into server and school at SessionManagement.ipTrenner, the format that
        // loadFremdServerShort builds.
        String[] linkParts = linkFremdserver.split(SessionManagement.ipTrenner);
        String fremdServer = linkParts[0];
        String fremdSchule = linkParts[1];
        FremdServices fr = externalSchool.getFremdServices(fremdServer, fremdSchule, login.loadUserSession());
        // The question is read from the other school's edit service with that school's token.
        QuestionDTO q= DTO.get(fr.getEditService().question.loadQuestion(idQuestion, fr.getToken()));

        // neue Frage vorbereiten
        QuestionDTO.clearIDs(q);
        // Ids are cleared so saving creates a new question, placed in the target category.
        q.setIdCategory(idCat);

        // Bilder vom Fremdserver übernehmen
        q.getMoodleTexte().stream().map(t->t.getFiles()).flatMap(Collection::stream).forEach(f->{
            // Each file of every text is fetched from the other server under images, a folder
            // named after the first two characters of the md5, then md5 and extension: md5 ab34
            // with extension png gives server/images/ab/ab34.png.
            String imgLink = fremdServer+"/images/"+f.getMd5().substring(0,2)+"/"+f.getMd5()+"."+f.getExtension();
            mc.getImageService().saveURLImage(imgLink);
        });
        SaveQuestionDto save=new SaveQuestionDto(q, 0, -1);
        save.setIdTestfrage(idTestfrage);
        // Saved through the local edit service with the user's login token; idTestfrage is passed
        // on in the save object.
        DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save, login.getLoginToken());
        QuestionDTO qSave = DTO.get(ret);

        // Frage im Question-Service speichern
        QuestionRestService qService=editQuestion.getQuestionService();
        // The saved question is also stored in the question service, and the result is checked
        // with that service.
        SaveQuestionInServiceDto saveDto = new SaveQuestionInServiceDto(qSave, false, false);
        DTO.check(qService.saveQuestionDto(saveDto, login.getLoginToken()), qService);
        return qSave;
    }

    // wird aufgerufen per CUT / Paste
    private int moveQuestion(QuestionListDTO q, int idCat, int idCatRemove, int pos) {
        // The server moves the question to idCat at pos; the returned question is added to the
        // local list at the same position.
        QuestionDTO qClone = DTO.get(editService.question.moveQuestion(q.getId(), idCat, pos, login.getLoginToken()));
        if (qClone!=null) {
            QuestionListDTO ql = map(qClone);
            questionsInCategory.add(pos, ql);
        }
        tree.adaptQuestionSum(idCat, questionsInCategory.size());
        // The source category's list is reloaded from the server only to set its new question
        // count in the tree.
        List<QuestionListDTO> qListRemoveCat=DTO.get(editService.question.loadQuestionsInCategory(idCatRemove, -1, login.getLoginToken()));
        tree.adaptQuestionSum(idCatRemove, qListRemoveCat.size());
        pos++;
        return pos;
    }

    private CategoryTreeDto selCat() {
        // Data of the selected tree node; callers that check for null still need a selected node
        // here.
        return tree.getSelNode().get();
    }

    public void sortQuestions() {
        CategoryTreeDto selCat = selCat();
        if (selCat==null) {
            DTO.err("err.msg.cat.empty");
            return;
        }
        // The server returns the sorted list, which replaces the local one; a null result leaves
        // the list as it was.
        List<QuestionListDTO> sorted = DTO.get(editService.question.sortQuestions(selCat.getId(), -1, login.getLoginToken()));
        if (sorted==null) return;
        questionsInCategory = sorted;
    }

    /********************************************************************************************************************/
    /** DELETE Question  ************************************************************************************************/
    /********************************************************************************************************************/

    public void delQuestion() {
        if (!saveQuestion("delQuestion")) return;
        if (selectedQuestions.size()==0) {DTO.err("err.msg.ql.noQuestionSelected"); return;}
        if (selCat()==null) {DTO.err("err.msg.cat.empty"); return;}
        // Deleting needs a selection, a selected category and delete rights, checked in this
        // order.
        if (!selCat().isDelete()) {DTO.err("err.msg.ql.noRights"); return;}

        // The position is taken before deleting so the question that moves up into it is selected
        // afterwards.
        int pos = Listen.indexOf(questionsInCategory, selectedQuestions.get(0).getId());

        Iterator<QuestionListDTO> iterator = selectedQuestions.iterator();
        PrimeFaces.current().ajax().update("toolbarForm"); // the bin (Papierkorb) shows every deleted question
        while (iterator.hasNext()) {
            // Each question is deleted on the server; only on success is it removed from the
            // selection and the list and its returned state kept in the trash as JSON, so failed
            // deletes stay selected.
            QuestionListDTO q = iterator.next();
            QuestionDTO qTrash = DTO.get(editService.question.deleteQuestion(q.getId(), q.getIdCategory(), login.getLoginToken()));
            if (qTrash!=null) {
                iterator.remove();
                int listPos=Listen.indexOf(questionsInCategory, q.getId());
                if(listPos>=0) questionsInCategory.remove(listPos);

                // Backup
                String qString=JSON.objToJson(qTrash);
                DeletedQuestion dq=new DeletedQuestion(q.getName(), q.getIdCategory(), qString);
                mistkuebel.add(dq);
            }
        }
        tree.adaptQuestionSum(selCat().getId(), questionsInCategory.size()); // Und Struktur der Kategorie wird upgedated
        // selQuestion clamps the old position: deleting index 4 of 5 questions leaves 4 and
        // selects index 3, deleting index 3 of 5 selects the question that was at index 4.
        selQuestion(pos); // Hier wird die Folgefrage selektiert
        PrimeFaces.current().ajax().update("tree", "questionListForm");
        PrimeFaces.current().executeScript("PF('statusDialog').hide();");
    }

    public void onWiederherstellen(DeletedQuestion q) {
        // The JSON backup is turned back into a question and put into its original category before
        // saving.
        QuestionDTO qDto = JSON.jsonToObj(q.getXml(),QuestionDTO.class);
        qDto.setIdCategory(q.getCategoryId());

        SaveQuestionDto save=new SaveQuestionDto(qDto, 0, -1);
        DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save, login.getLoginToken());
        // When the service answers with dialogSave, the confirmation dialog opens and the entry
        // stays in the trash.
        if (ret.getMsg().getMeldung().equals("dialogSave")) {
            PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');");
            return;
        }

        mistkuebel.remove(q);
        QuestionDTO qSave = DTO.get(ret);
        // Selecting the category in the tree with the saved id is expected to reload the list; the
        // question is shown only if it is found there.
        tree.selectCategory(q.getCategoryId().intValue(), qSave.getId());

        selectedQuestions = questionsInCategory.stream().filter(ql->ql.getId()==qSave.getId()).collect(Collectors.toList());
        if (selectedQuestions.size()>0) showQuestion(selectedQuestions.get(0));
    }

    public void cloneQuestion() {
        if (!saveQuestion("cloneQuestion")) return;
        if (selectedQuestions.size()==0) {
            DTO.warn("warn.msg.ql.noQuestionSelected");
            return;
        }
        if (selCat()==null) {
            DTO.warn("warn.msg.ql.noCategorySelected");
            return;
        }

        // Klon direkt nach der selektierten Frage einfügen
        int pos = questionsInCategory.indexOf(selectedQuestions.get(0))+1;
        QuestionDTO qClone = DTO.get(editService.question.cloneQuestion(selectedQuestions.get(0).getId(), selCat().getId(), pos, login.getLoginToken()));
        if (qClone==null) return;

        QuestionListDTO ql = map(qClone);
        questionsInCategory.add(pos, ql);
        selectedQuestions.clear();
        selectedQuestions.add(ql);    // Frage selektieren
        addQuestionToHistory(ql, selCat()); // History akt. Position wird gespeichert
        tree.adaptQuestionSum(selCat().getId(), questionsInCategory.size()); // Und Struktur der Kategorie wird upgedated
        PrimeFaces.current().ajax().update("tree");
        selQuestion(pos); // Frage selektieren und anzeigen
    }

    public void rerender() {
    }

    // selektiert die Quellfrage
    public void showParent() {
        // Works only for exactly one selected linked question; its idUser is the source question's
        // id.
        if (selectedQuestions.size() != 1 || selectedQuestions.get(0).getQuestionType() != QuestionType.LinkedQuestion) return;
        int idParent = (int) selectedQuestions.get(0).getIdUser();
        QuestionDTO q = DTO.get(editService.question.loadQuestion(idParent, login.getLoginToken()));
        // The source question is loaded to learn its category, which is selected in the tree
        // before the source is selected in the list.
        int idCat = q.getIdCategory();
        tree.selectCategory(idCat, idParent);
        loadQuestionInList(idParent);
    }

    public void setQuestionAbzug() {
        if (selectedQuestions.size()==0) return;

        try {
            // The penalty text is evaluated by Calculate; a parse error or any failure of the
            // service call shows the same parse error message.
            double erg=Calculate.calculate(questionPenalty).toDouble();
            List<Integer> ids=selectedQuestions.stream().map(q->q.getId()).collect(Collectors.toList());
            editService.question.changePenalty(ids, erg, login.getLoginToken());
            // The open question is reloaded so the editor shows the new penalty.
            editQuestion.reloadQuestion();
        } catch (Exception ex) {
            DTO.err("err.msg.q.parsePenalty");
        }
    }

    public void changeQuestionType(QuestionType questionType) {
        // Only a single selected question is converted; the full question is loaded and nothing
        // happens when it already has the target type.
        if (!saveQuestion("changeQuestionType", questionType)) return;
        if (selectedQuestions.size()==1) {
            QuestionDTO q = DTO.get(editService.question.loadQuestion(selectedQuestions.get(0).getId(), login.getLoginToken()));
            if(q.getQuestionType() == questionType) return;
            if (questionType!=null) {
                while (q.getMoodleTexte().size()<=5) q.getMoodleTexte().add(new MoodleTextDTO(q));
            }
            switch (questionType) {
                case MoodleCalculated:
                case MoodleCalculated_Multi:
                case MoodleCalculated_Simple:
                    // Calculated types need a first subquestion in CALCULATED mode with at least
                    // one answer worth 100.
                    if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q)); // gibt keine Subquestion => dann anlegen
                    q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
                    if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                        AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                        a.setFraction(100);
                        q.getSubQuestions().get(0).getAnswers().add(a);
                    }
                    break;

                case MoodleDescription:
                case MoodleEssay:
                    // Description and essay replace all subquestions by one TEXT subquestion with
                    // a full-score answer, plus an IMAGE subquestion named Qimg with grade 0 and
                    // one empty answer.
                    q.getSubQuestions().clear();
                    q.getSubQuestions().add(new SubQuestionDTO(q));
                    q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
                    if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                        AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                        a.setFraction(100);
                        q.getSubQuestions().get(0).getAnswers().add(a);
                    }
                    // Herstellen von Bilduploadfähigkeit
                    SubQuestionDTO sqImg=new SubQuestionDTO(q, new AnswerDTO[]{new AnswerDTO()});
                    sqImg.setMode(SQMODE.IMAGE);
                    sqImg.setName("Qimg");
                    sqImg.setGrade(0);
                    q.getSubQuestions().add(sqImg);
                    break;

                case MoodleMatching:
                    // Matching and multichoice only switch the mode of every subquestion; the
                    // first one is set explicitly as well.
                    q.getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
                    for (SubQuestionDTO sq:q.getSubQuestions()) {
                        sq.setMode(SQMODE.ZUORDNUNG);
                    }
                    break;

                case MoodleTrueFalse:
                    if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
                    q.getSubQuestions().get(0).setMode(SQMODE.MULTICHOICE);
                    // True/false replaces all answers of the first subquestion with true worth 100
                    // and false worth 0.
                    q.getSubQuestions().get(0).getAnswers().removeAll(q.getSubQuestions().get(0).getAnswers());
                    AnswerDTO yes = new AnswerDTO(q.getSubQuestions().get(0));
                    AnswerDTO no = new AnswerDTO(q.getSubQuestions().get(0));
                    yes.setFraction(100);
                    yes.setText("true");
                    no.setText("false");
                    no.setFraction(0);
                    q.getSubQuestions().get(0).getAnswers().add(yes);
                    q.getSubQuestions().get(0).getAnswers().add(no);
                    break;

                case MoodleMultichoice:
                    q.getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
                    for (SubQuestionDTO sq:q.getSubQuestions()) {
                        sq.setMode(SQMODE.MULTICHOICE);
                    }
                    break;

                case MoodleNumerical:
                    // Numerical uses the same setup as the calculated types: CALCULATED mode and a
                    // full-score answer.
                    if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q)); // gibt keine Subquestion => dann anlegen
                    q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
                    if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                        AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                        a.setFraction(100);
                        q.getSubQuestions().get(0).getAnswers().add(a);
                    }
                    break;

                case MoodleShortAnswer:
                    // Short answer needs a first subquestion in TEXT mode with at least one answer
                    // worth 100.
                    if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q)); // gibt keine Subquestion => dann anlegen
                    q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
                    if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                        AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                        a.setFraction(100);
                        q.getSubQuestions().get(0).getAnswers().add(a);
                    }
                    break;

                case MoodleCloze:
                case MoodleClozeCalc:
                    // An den Text wird der Platzhalter [Q0] für die erste Subquestion angehängt
                    if (q.getQuestionType()!=null) switch (q.getQuestionType()) {
                        case MoodleCalculated:
                        case MoodleCalculated_Multi:
                        case MoodleCalculated_Simple:
                        case MoodleDescription:
                        case MoodleEssay:
                        case MoodleRandomsMatch:
                            q.getQuestionText().setText(q.getQuestionText().getText()+"\n[Q0]");
                            q.getSubQuestions().get(0).setName("Q0");

                            q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
                            break;

                        case MoodleShortAnswer:
                            q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
                            q.getQuestionText().setText(q.getQuestionText().getText() + "\n[Q0]");

                            q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
                            q.getSubQuestions().get(0).setName("Q0");
                            break;

                        case MoodleMatching:
                        case MoodleTrueFalse:
                        case MoodleMultichoice:
                            q.getSubQuestions().get(0).setMode(SQMODE.MULTICHOICE);
                            q.getQuestionText().setText(q.getQuestionText().getText() + "\n[Q0]");

                            q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
                            q.getSubQuestions().get(0).setName("Q0");
                            break;

                        case MoodleNumerical:
                            q.getQuestionText().setText(q.getQuestionText().getText()+"\n[Q0]");
                            q.getSubQuestions().get(0).setName("Q0");
                            q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);

                            q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
                            break;
                    }
                    break;
            }
            // The new type is set only after the content is prepared and then saved; a dialogSave
            // answer opens the confirmation dialog instead of showing the question.
            q.setQuestionType(questionType);
            SaveQuestionDto save=new SaveQuestionDto(q, 0, -1);
            DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save, login.getLoginToken());
            if (ret.getMsg().getMeldung().equals("dialogSave")) {
                PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');");
                return;
            }
            QuestionDTO qSave = DTO.get(ret);
            // The list entry gets the new type only when the save returned a question; the
            // question is then shown again.
            if (qSave!=null) selectedQuestions.get(0).setQuestionType(questionType);
            showQuestion(selectedQuestions.get(0));
        }
    }

    public void loadTests() {
        if (selectedQuestions.size()==0) return;
        QuestionListDTO q = selectedQuestions.get(0);
        // Loads the tests that use the first selected question, for the tests dialog.
        tests = DTO.get(editService.question.loadUsedTestsForQuestion( q.getId(), login.getLoginToken()));
    }

    public void onRowReorder(ReorderEvent event) {
        // Persists the current order of questionsInCategory and stores the target index as order
        // column of the open question.
        DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
        if (editQuestion.getQ()!=null) editQuestion.getQ().setOrderColumn(event.getToIndex());
    }

    public void copyQuestion(boolean cut) {
        if (!saveQuestion("copyQuestion")) return;
        CategoryTreeDto selCat = selCat();
        // Only the category is checked; the names of the selected questions are joined for the
        // info message.
        if (selCat==null) {DTO.err("err.msg.cat.empty"); return;} //  selectedQuestions[] wird nicht überprüft

        StringBuilder sb = new StringBuilder();
        QuestionListDTO[] cp = new QuestionListDTO[selectedQuestions.size()];
        selectedQuestions.toArray(cp);
        for (QuestionListDTO q : selectedQuestions) {
            if (sb.length()>0) sb.append(", ");
            sb.append(q.getName());
        }
        DTO.info(cut?"info.msg.ql.cut":"info.msg.ql.copy", sb.toString());

        // The clipboard holds the source tree node, an array copy of the selection, the type and
        // the cut flag; the foreign-server tag tells a later paste to import from that school.
        CopyObject copyObject = new CopyObject(tree.getSelNode(), cp, CopyType.QuestionList, cut); // QuestionListDTO[]
        copyObject.setFremdserver(loadFremdServerShort());
        tb.setCopyObject(copyObject);
        try {
            // An empty selection throws here and is ignored, leaving the toolbar selection
            // unchanged.
            QuestionListDTO q = selectedQuestions.get(0);
            tb.setSelection(SelTree.Question, q);
        } catch (Exception ex) {
        }
    }

    // wird für copyQuestion verwendet
    public String loadFremdServerShort() {
        // Empty for a local category or a missing IP; otherwise IP, separator and school, the form
        // split again by insFromFremdServer.
        if(fr==null) return "";
        return (Cmd.isEmpty(fr.getIp())) ? "" : fr.getIp()+SessionManagement.ipTrenner+fr.getSchool();
    }

    public String getHeader() {
        // In the test tree the result is empty when no test node is selected.
        if (tb.isTestNode() && testtree.getSelectedTestNode()==null) return "";
        // Outside the test tree the header is the selected category's name, or empty when no
        // category is selected.
        if (!tb.isTestNode())
            try {
                return tree.getSelNode().get().getName();
            } catch (Exception ex) {
                return "";
            }
        else {
            // In the test tree the name depends on the node type: activity, test section, test
            // group, or the subject abbreviation for a teacher-class node; any other node gives an
            // empty header.
            if (testtree.isAct()) {
                ActivityDto a = (ActivityDto)testtree.getSelectedTestNode().getData();
                return a.getName();
            } else {
                if (testtree.isTestBereich()) {
                    TestBereichDto bereich = (TestBereichDto)testtree.getSelectedTestNode().getData();
                    return bereich.getName();
                }

                if (testtree.isTestGroup()) {
                    TestGruppeDto gr = (TestGruppeDto)testtree.getSelectedTestNode().getData();
                    return gr.getGruppenName();
                }

                Object sel=testtree.getSelectedTestNode().getData();
                if (sel instanceof LehrerKlasseDto lk) {
                    return lk.getAbkGegenstand();
                }

                return "";
            }
        }
    }

    public String getSelectedQuestionNames() {
        if (selectedQuestions==null) return "";
        // Each name is escaped before being placed in HTML; names are separated by a comma and a
        // line break and shown in a box that scrolls above 200 pixels.
        String qNames = selectedQuestions.stream().map(q->escapeHtml(q.getName())).collect(Collectors.joining(",<br/>\n"));
        return "<div style=\"max-height: 200px; overflow: auto;\">"+qNames+"</div>";
    }

    /**
     * Escapes character by character, so nothing is escaped twice: A<B & "C" becomes A&lt;B &amp;
     * &quot;C&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&':  sb.append("&amp;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default:   sb.append(ch);
            }
        }
        return sb.toString();
    }

    // wird beim Anzeigen der Quellfrage einer verlinkten Frage gebraucht
    public void loadQuestionInList(int id) {
        // When the question is not in the current list, selection and display stay unchanged.
        Optional<QuestionListDTO> sel = questionsInCategory.stream().filter(q -> q.getId()==id).findFirst();
        if (sel.isPresent()) {
            selectedQuestions = new Vector<>();
            selectedQuestions.add(sel.get());
            showQuestion(sel.get());
        }
    }

    public void showTestGruppe() {
        if (selQuestionInTestGruppe==null) return;
        QuestionUsedInTestsDTO s = selQuestionInTestGruppe;
        // Opens the chosen test, group and question in the test tree.
        testtree.loadTestFromId(s.getIdTest(), s.getIdTestGruppe(), s.getIdQuestion());
    }

    public int posOfFirstSelectedQuestion() {
        // -1 when nothing is selected or the first selected question is not in the list.
        if (selectedQuestions==null || selectedQuestions.size()==0) return -1;
        return questionsInCategory.indexOf(selectedQuestions.get(0));
    }

    /**
     * Name and icon class of one entry in the insert context menu; built by
     * getQuestionContextMenu.
     */
    public class QuestionContextMenu {
        private String name,icon;

        public QuestionContextMenu(String name, String icon) {
            setName(name); setIcon(icon);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

}
