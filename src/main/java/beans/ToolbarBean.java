/*
 * Session-wide toolbar that routes move, delete, copy, cut, paste and help to the category tree,
 * the test tree, the question list or the question editor, depending on what was selected. Tree
 * and list beans report clicks through setSelection, which records the current kind in a Selection
 * and updates the browser's copy-paste key binding and tree components. Selection keeps two kinds:
 * selTree, the current one, and lastSelected, the last category or test tree clicked, which
 * getSelNode and isTestNode use to tell the two trees apart. checkUser reloads both trees when the
 * logged-in user changes.
 */
package beans;

import beans.login.LoginEdit;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.dto.SelTree;

import conf.Config;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.model.TreeNode;

@Named("tb")
@SessionScoped
@Getter
@Setter
public class ToolbarBean extends EditBase implements Serializable {


    @Serial
    private static final long serialVersionUID = 1L;

    @Inject
    private TreeBean tree;

    @Inject
    private TestTreeBean testTree;

    @Inject
    private QuestionListBean qList;

    @Inject
    private EditQuestionBean editQuestion;

    @Inject
    private LoginEdit login;

    @Inject
    private Config config;

    @Inject
    private HelpBean help;

    @Inject SessionManagement sessionManagement;

    private boolean editMode = true;

    private CopyObject copyObject;

    private Selection selection;

    /**
     * Picks the selected node from whichever of the two trees was clicked last, even if a question
     * was selected afterwards; returns null when neither tree has been clicked yet.
     */
    public TreeNode getSelNode() {
        if (selection == null) return null;
        if (selection.lastSelected == null) return null;
        if (selection.lastSelected.equals(SelTree.Kategorie)) return tree.getSelNode();
        if (selection.lastSelected.equals(SelTree.Test)) return testTree.getSelectedTestNode();
        return null;
    }

    /** Prüfen ob ein TestTree Kategorie Knoten oder eine TestTree Frage angeclickt wurde
     * @return <b>true</b> wenn zuletzt ein Test-Knoten oder eine Test-Frage ausgewählt wurde
     */
    public boolean isTestNode() {
        if (selection == null || selection.lastSelected == null) return false;
        return selection.lastSelected.equals(SelTree.Test) || selection.lastSelected.equals(SelTree.TestQuestion);
    }

    /**
     * User id whose trees are loaded; it starts at -1, so the first checkUser call with any other
     * id triggers a reload.
     */
    int idUser = -1;

    public void setSelection(SelTree name, Object selected) {
        setSelection(name,selected,false);
    }

    /**
     * Re-initialises the trees and then reloads the page so the client shows the new state.
     */
    public void reload(boolean initTestTree) {
        tree.init();
        if (initTestTree) testTree.init();
        login.reloadPage();
    }

    public void setSelection(SelTree name, Object selected, boolean update) {
        if (selection == null)
            selection = new Selection(name,selected);
        else {
            selection.setSelTree(name);
            selection.setSelected(selected);
        }
        // Tells the page script to turn the copy-paste keys on or off; they are off while nothing
        // or a subquestion is selected.
        if (getCopyPaste())
            PrimeFaces.current().executeScript("bindCopyPasteKeys(1)");
        else
            PrimeFaces.current().executeScript("bindCopyPasteKeys(0)");
        // Only category and test selections have a tree component to refresh; other kinds update
        // nothing here.
        if (update) {
            if (selection.selTree.equals(SelTree.Kategorie))
                PrimeFaces.current().ajax().update(new String[]{"tree"});
            else if (selection.selTree.equals(SelTree.Test))
                PrimeFaces.current().ajax().update(new String[]{"treeTests"});
        }
        PrimeFaces.current().executeScript("hideWebsocketPanel();");
        if (selection != null && selection.selTree != null)
            PrimeFaces.current().executeScript("msg=true;");
    }

    public void reload() {
        sessionManagement.saveConfig(login.getSessionId());
        // The session configuration is saved first, then caches are cleared before the trees
        // reload, so the trees fetch fresh data.
        tree.getEditService().category.clearCaches(login.getLoginToken());
        tree.reloadTree();
        testTree.reloadTree(true);
    }

    public void clearSelection() {
        if (selection == null) selection = new Selection(null,null);
        selection.setSelected(null);
        selection.setSelTree(null);
    }

    public void resetSelection() { setSelection(null,null); }

    public boolean getCopyPaste() {
        if (selection == null) return false;
        if (selection.selTree == null) return false;
        if (selection.selTree.equals(SelTree.SubQuestion)) return false;
        return true;
    }

    public void move(int i) {
        if (selection == null) return;
        if (selection.selTree == null) return;
        // Tests cannot be moved; subquestions move inside the editor, and any other kind is
        // treated as a question in the list.
        if (selection.selTree.equals(SelTree.Kategorie)) moveCategory(i);
        else if (selection.selTree.equals(SelTree.Test)) return; // Tests kann man nicht verschieben
        else if (selection.selTree.equals(SelTree.SubQuestion)) editQuestion.moveSubquestion(i);
        else qList.moveQuestion(i);
    }
    public void moveCategory(int i) {
        if (selection == null) return;
        getSelNode();
        switch (selection.selTree) {
            case Test:
            case Kategorie:
                tree.moveCategory(i);
                break;
            case Question:
            case TestQuestion:
            default:
                break;
        }
    }

    public void delete() {
        if (selection == null) return;
        if (selection.selTree == null) return;
        switch (selection.selTree) {
            case Test:
                testTree.deleteActivity();
                break;
            case Kategorie:
                tree.deleteCategory(false);
                break;
            case Question:
                qList.delQuestion();
                break;
            case TestQuestion:
                testTree.delTestQuestion();
            default:
        }
    }
    public void copy() {
        if (selection == null) return;
        if (selection.selTree == null) return;
        // Categories cannot be copied, only cut, so copying one shows an error message instead.
        if (selection.selTree.equals(SelTree.Question)) qList.copyQuestion(false);
        else if (selection.selTree.equals(SelTree.TestQuestion)) testTree.copyTestQuestion(false);
        else if (selection.selTree.equals(SelTree.Kategorie)) DTO.err("err.msg.tb.copyCat");
        else if (selection.selTree.equals(SelTree.Test)) testTree.copyActivity(false);
    }

    public void cut() {
        if (selection == null) return;
        if (selection.selTree == null) return;
        // The boolean passed to the copy methods is true for a cut and false for a copy.
        if (selection.selTree.equals(SelTree.Question)) qList.copyQuestion(true);
        else if (selection.selTree.equals(SelTree.TestQuestion)) testTree.copyTestQuestion(true);
        else if (selection.selTree.equals(SelTree.Kategorie)) {
            tree.cutCategory();
            DTO.info("info.msg.tb.cutCat");
        }
        else if (selection.selTree.equals(SelTree.Test)) testTree.copyActivity(true);
        else if (selection.selTree.equals(SelTree.TestQuestion)) testTree.copyTestQuestion(true);
    }
    public void paste() {
        if (selection == null) return;
        if (selection.selTree == null) return;
        if (selection.selTree.equals(SelTree.Question)) qList.moveQuestion();
        else if (selection.selTree.equals(SelTree.TestQuestion)) testTree.insertClipToTest();
        else if (selection.selTree.equals(SelTree.Kategorie)) {
            if (isTestNode()) testTree.insertClipToTest();
            else tree.moveClipToCategory();
        }
        else if (selection.selTree.equals(SelTree.Test)) testTree.insertClipToTest();
    }

    /**
     * The help page key is the selected kind's name, or globalhelp when nothing is selected.
     */
    public void help() {
        if (selection == null) {
            help.loadHelp("globalhelp");
            return;
        }
        if (selection.selTree != null) {
            help.loadHelp(selection.selTree.toString());
            return;
        }
        help.loadHelp("globalhelp");
    }

    public void checkUser() {
        // Students are logged out of the editor at once.
        if (login.getToken().getRoles().contains("student")) { login.logout(); return; }
        if (idUser != login.getToken().getIdUser()) {
            idUser = login.getToken().getIdUser();
            reload(true);
        }
    }

    public void toggle() {
        // The open question is saved before the mode flips, so switching between edit.jsf and
        // main.jsf keeps its changes.
        editQuestion.saveQuestion();
        editMode=!editMode;
        LoginEdit.redirect(editMode?"edit.jsf":"main.jsf");
    }

    public void toLetto() {
        login.redirectLettoServer("");
    }

    /**
     * The hand-written setter and constructor both update lastSelected only for Test or Kategorie,
     * so selecting a question or subquestion keeps the previous tree choice.
     */
    public @Data class Selection implements Serializable {
        SelTree selTree;
        Object selected;
        SelTree lastSelected;
        public void setSelTree(SelTree selTree) {
            this.selTree = selTree;
            if (selTree != null && (selTree.equals(SelTree.Test) || selTree.equals(SelTree.Kategorie)))
                lastSelected = selTree;
        }
        Selection(SelTree sel, Object selected) {
            selTree = sel;
            this.selected = selected;
            if (sel != null && (sel.equals(SelTree.Test) || sel.equals(SelTree.Kategorie)))
                lastSelected = selTree;
        }
    }

}
