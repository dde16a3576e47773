/*
 * Holds the category tree that the question editor shows and keeps it in step with the edit
 * service. getRoot builds the tree lazily from the server on first access, restores the last
 * selected category from configuration, and fills catMap for path lookups; reloadTree clears root
 * to force a rebuild. Selecting a folder goes through setSelectedFolder, which saves the open
 * question, may load a linked foreign subtree, stores the path in the session, and makes the
 * toolbar and question list follow the selection. Structural edits call the server first and only
 * on success patch the PrimeFaces nodes and the DTO parent/child lists, so the two trees stay
 * aligned.
 */
package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.edit.dto.conf.TokenInfos;
import at.letto.edit.fremdservice.FremdServices;
import at.letto.export.restclient.ExportService;
import at.letto.login.dto.TokenInfoResponseDto;
import at.letto.math.Variable;
import at.letto.tools.Cmd;
import at.letto.tools.enums.QuestionType;

import beans.listable.CategoryListable;
import beans.listable.ListableCat;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tools.dto.DeletedQuestion;
import beans.tools.dto.SelTree;

import conf.FremdServerDto;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.NodeUnselectEvent;
import org.primefaces.event.ReorderEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.export.ExportMapService;
import service.export.ImportExportBean;

/**
 * One instance per HTTP session, so the built tree, the selection and the flags below persist
 * across the requests of that session until reloadTree or init resets root.
 */
@SessionScoped
@Named("tree")
public class TreeBean extends EditBase implements Serializable, HttpSessionBindingListener {

    // Beans
    @Getter @Setter @Inject private QuestionListBean questionList;
    /**
     * Receives every selection change through setSelection and holds the copy object that
     * cutCategory, symbolicQuestion and moveClipToCategory use.
     */
    @Getter @Setter @Inject private ToolbarBean toolbar;
    @Getter @Setter @Inject private ImportExportBean export;
    @Getter @Setter @Inject private ExternalSchool externalSchool;

    @Getter @Setter private Logger logger = LoggerFactory.getLogger(TreeBean.class);

    /**
     * Null means not built yet; getRoot builds it on the next access.
     */
    @Getter @Setter private CategoryTreeNode root;
    /**
     * Currently selected category node; most actions work on it and assume it is set, and
     * setSelNode also moves menuNode to it.
     */
    @Getter private CategoryTreeNode selNode;
    /**
     * Node the category menu refers to; it follows selNode on setSelNode and can be pointed at a
     * folder from the question list by defineSelNode.
     */
    @Getter @Setter private CategoryTreeNode menuNode;
    @Getter @Setter private CategoryTreeNode oldNode;

    @Getter @Setter private TreeNode selectedNode;

    @Getter @Setter private boolean showQuestionCount;
    @Getter @Setter private boolean privateAllowed = false;

    @Getter @Setter @Inject SessionManagement sessionManagement;

    /**
     * Child folders of selNode as rows for the question list, rebuilt by showFoldersInQuestionList
     * after each selection change.
     */
    @Getter @Setter private List<ListableCat> folders;
    @Getter @Setter private ListableCat selFolder;
    @Getter @Setter private List<DeletedQuestion> mistkuebel = new ArrayList<>();
    @Getter @Setter private CategoryTreeNode tempCat;
    @Getter @Setter private String categName;
    @Getter @Setter private CategoryTreeNode lastSelBasisCategory;
    /**
     * Category id to DTO for every category below the root, filled recursively by iterCategs when
     * getRoot builds the tree; loadCategoryPath reads it.
     */
    @Getter @Setter private Map<Integer,CategoryTreeDto> catMap = new HashMap<>();

    /**
     * Which tree the toolbar works on; null is treated as the category tree by isCat and
     * isTestTree.
     */
    @Getter @Setter private SelTree selTree;

    @Getter @Setter private String button1 = "ui-button-outlined";

    @Getter @Setter private ExportService exportService;
    @Getter @Setter private MicroServiceConfiguration mc;
    /**
     * Insert position passed as the "pos" parameter by importData; -1 is the value sent when
     * nothing changes it.
     */
    @Getter @Setter private int importPos = -1;


    /**
     * Keeps the menu target equal to the selection, so menu actions act on the node that was just
     * selected.
     */
    public void setSelNode(CategoryTreeNode selNode) {
        this.selNode = selNode;
        menuNode = selNode;
    }

    /**
     * The four tree event handlers only post an info message carrying the node's text; they change
     * no selection or state.
     */
    public void onNodeExpand(NodeExpandEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Expanded", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    public void onNodeCollapse(NodeCollapseEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Collapsed", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    public void onNodeSelect(NodeSelectEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Selected", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    public void onNodeUnselect(NodeUnselectEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Unselected", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    /**
     * Resolves a category link into the foreign server's info and service client for the logged-in
     * user, then loads that server's tree starting at the linked category id with the foreign
     * token.
     */
    public CategoryTreeDto getDatenFremdserver(String link) {
        FremdServerDto dto = ExternalSchool.loadFremdServerInfo(link);
        FremdServices fr = externalSchool.getFremdServices(link, login.loadUserSession());
        return DTO.get(fr.getEditService().category.loadTreeFromCat(dto.getIdCat(), fr.getToken()));
    }

    /**
     * Builds the tree only while root is null; later calls return the cached tree and only repeat
     * the admin insert flagging below.
     */
    public CategoryTreeNode getRoot() {
        if (root == null) {
            showQuestionCount = confBoolean("showQuestionCount");
            privateAllowed = confBoolean("privateKategorien");
            // Without a login token no tree is loaded and root stays null; the following lookup
            // then fails inside the try block and its error is swallowed.
            if (!Cmd.isEmpty(login.getLoginToken())) {
                CategoryTreeDto rootCat = DTO.get(editService.category.loadTree(login.getLoginToken()));
                // A missing server tree becomes an empty DTO, so the node below always has data.
                if (rootCat == null)
                    rootCat = new CategoryTreeDto();
                root = new CategoryTreeNode(rootCat);
                // Appends one extra fixed category under the root that carries a link to another
                // server instead of children; setSelectedFolder loads its contents the first time
                // it is opened.
                CategoryTreeDto da = new CategoryTreeDto();
                defineCategoryLink(da,2651,"s1.exchange-host.example","exchange");
                da.setName("Exchange-Server");
                da.setFremdKategorie(false);
                da.setParent(rootCat);
                new CategoryTreeNode(da, root);
                // Rebuilt from scratch so ids of a previous tree do not linger; the root DTO
                // itself is not put in the map.
                catMap = new HashMap<>();
                iterCategs(rootCat.getCategories());
            }
            try {
                // Restores the category selected in an earlier session: selects it, expands and
                // deselects each ancestor so it is visible, and records it as oldNode.
                int id = confInteger("lastSelectedCategory");
                CategoryTreeNode node = findCategoryNode(id, root.getChildren());
                TreeNode sel = node;
                if (sel != null) {
                    if (selNode != null) selNode.setSelected(false);
                    selNode = (CategoryTreeNode)sel;
                    oldNode = selNode;
                    sel.setSelected(true);
                    while ((sel = sel.getParent()) != null) {
                        sel.setExpanded(true);
                        sel.setSelected(false);
                    }
                }
                // For the category tree the full folder selection runs; otherwise only the
                // restored node is expanded.
                if (confInteger("isTestTree") == 0) {
                    setSelectedFolder();
                    selTree = SelTree.Kategorie;
                } else {
                    node.setExpanded(true);
                }
                // Any exception in this block, for example an unknown last category id, is
                // swallowed so the tree is still returned.
                sessionManagement.storeCategoryPath(node,login.getSessionId());
                sessionManagement.storeTreeSelection(confInteger("isTestTree") > 0,login.getSessionId());
            } catch (Exception e) { }
        }
        // For admins every top-level category is marked insertable on each call, which lets them
        // create categories directly below the root.
        if (login.isAdmin()) {
            for(Object ch:root.getChildren()) {
                CategoryTreeNode c = (CategoryTreeNode)ch;
                c.get().setInsert(true);
            }
        }
        return root;
    }

    /**
     * Stores a link built by ExternalSchool from the category id, host and school, turning the DTO
     * into a pointer to a foreign category.
     */
    public void defineCategoryLink(CategoryTreeDto da, int idCat, String ip, String school) {
        da.setCategoryLink(ExternalSchool.defineFremdIpLink(""+idCat,ip,school));
    }

    /**
     * Depth-first walk over the DTO children; a repeated id would overwrite the earlier entry.
     */
    public void iterCategs(List<CategoryTreeDto> childs) {
        for(CategoryTreeDto child:childs) {
            catMap.put(child.getId(),child);
            iterCategs(child.getCategories());
        }
    }

    /**
     * Builds a slash path from the root name down to the category, e.g. root "R" with child "Math"
     * and grandchild "Alg" gives "R/Math/Alg". Unknown ids, including the root's own id, give "".
     */
    public String loadCategoryPath(int idCat) {
        String path = "";
        if (catMap.containsKey(idCat)) {
            CategoryTreeDto c = catMap.get(idCat);
            path = c.getName();
            while(c.getParent()!=null) {
                c = c.getParent();
                path = c.getName() + "/" + path;
            }
        }
        return path;
    }

    /**
     * Pre-order depth-first search; the first node with a matching DTO id wins, and null means no
     * match in the given subtree.
     */
    private CategoryTreeNode findCategoryNode(int id, List<CategoryTreeNode> children) {
        for (CategoryTreeNode c : children) {
            if (c.get().getId() == id)
                return c;
            CategoryTreeNode ret = findCategoryNode(id,c.getChildren());
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Discards the cached tree and rebuilds it at once, which also re-runs the restoring of the
     * last selected category.
     */
    public void reloadTree() {
        root = null;
        getRoot();
    }

    public void onCategorySelect(NodeSelectEvent event) {
        setSelectedFolder();
    }

    /**
     * Switches the tree selection to the folder picked in the question list, expands each ancestor
     * so it is visible, and scrolls the tree panel to it.
     */
    public void onCategorySelectFromQuestionList() {
        if (selFolder == null)
            return;
        selNode.setSelected(false);
        selNode = selFolder.getNode();
        selNode.setSelected(true);
        for (TreeNode par = selNode.getParent(); par != null; par = par.getParent()) {
            par.setExpanded(true);
        }
        menuNode = selNode;
        setSelectedFolder();
        PrimeFaces.current().executeScript("scrollTo('categ', '.scrollPanel');");
    }

    /**
     * saveQuestion must succeed first; if it refuses, the selection change is dropped.
     */
    public void setSelectedFolder() {
        if (!saveQuestion("onCategorySelect"))
            return;
        // A pending external change is consumed once: the flag is cleared and this selection is
        // skipped.
        if (questionList.isExternChanged()) {
            questionList.setExternChanged(false);
            return;
        }

        // A linked category without loaded children is filled from the foreign server once; its
        // DTO must not be foreign itself and must have no DTO children, so a second visit does not
        // load again.
        if (!Cmd.isEmpty(selNode.get().getCategoryLink()) && selNode.getChildren().size() == 0) {
            CategoryTreeDto fremdC = selNode.get();
            if (!fremdC.isFremdKategorie() && fremdC.getCategories().size() == 0) {
                CategoryTreeDto ret = getDatenFremdserver(selNode.get().getCategoryLink());
                CategoryTreeNode insCat = new CategoryTreeNode(ret, true);
                // The loaded children are reparented in both trees, their DTOs and their nodes,
                // before they are added under the selected node.
                insCat.getChildren().forEach(c -> ((CategoryTreeNode)c).get().setParent(selNode.get()));
                insCat.getChildren().forEach(c -> ((CategoryTreeNode)c).setParent(selNode));
                insCat.getChildren().forEach(c -> selNode.getChildren().add((CategoryTreeNode)c));
            }
        }
        // Toggles rather than sets expansion, so clicking a folder twice collapses it again;
        // callers that need it open collapse it first.
        selNode.setExpanded(!selNode.isExpanded());
        selNode.setSelected(true);
        storeCategoryPath(selNode);
        // Order matters: the toolbar and session must know the new category before the question
        // list reloads for it.
        setSelection(SelTree.Kategorie, selNode);
        questionList.reloadList();
        showFoldersInQuestionList();
    }

    public void showFoldersInQuestionList() {
        folders = new Vector<>();
        selNode.getChildren().forEach(n -> {
            CategoryTreeNode child = (CategoryTreeNode)n;
            folders.add(new CategoryListable((CategoryTreeDto)child.getData(), child));
        });
    }

    /**
     * Moves the selection up one level; the parent is collapsed first so that the toggle in
     * setSelectedFolder leaves it expanded. Requires selNode to have a parent.
     */
    public void selectParentFolder() {
        selNode.setExpanded(false);
        selNode.setSelected(false);
        selNode = (CategoryTreeNode)selNode.getParent();
        selNode.setExpanded(false);
        selNode.setSelected(true);
        setSelectedFolder();
        PrimeFaces.current().executeScript("scrollTo('categ', '.scrollPanel');");
    }

    public void setSelection(SelTree tree, Object sel) {
        selTree = tree;
        toolbar.setSelection(tree, sel);
    }
    /**
     * Null or Kategorie counts as the category tree; only Test yields false.
     */
    public boolean isCat() {
        if (selTree == null)
            return true;
        if (selTree.equals(SelTree.Kategorie))
            return true;
        if (selTree.equals(SelTree.Test))
            return false;
        return true;
    }
    /**
     * True only when the test tree is active; null or Kategorie yield false.
     */
    public boolean isTestTree() {
        if (selTree == null)
            return false;
        if (selTree.equals(SelTree.Kategorie))
            return false;
        if (selTree.equals(SelTree.Test))
            return true;
        return false;
    }

    private void storeCategoryPath(CategoryTreeNode node) {
        sessionManagement.storeCategoryPath(node, login.getSessionId());
    }

    /**
     * Selects a node programmatically: null is ignored, the old node is deselected, ancestors are
     * expanded and deselected, then the question list is reloaded with the given question id and
     * the list header and tree panel are refreshed.
     */
    private void selectNode(TreeNode sel, int idQuestion) {
        if (sel == null)
            return;
        if (selNode != null) selNode.setSelected(false);
        selNode = (CategoryTreeNode)sel;
        oldNode = selNode;
        selTree = SelTree.Kategorie;
        sel.setSelected(true);
        while ((sel = sel.getParent()) != null) {
            sel.setExpanded(true);
            sel.setSelected(false);
        }
        setSelection(SelTree.Kategorie, selNode);
        questionList.reloadListWithQuestion(idQuestion);
        showFoldersInQuestionList();
        PrimeFaces.current().ajax().update(new String[]{"questionListForm:contextList2"});
        PrimeFaces.current().executeScript("scrollTo('categ', '.scrollPanel')");
    }

    /**
     * Runs once after injection; root is cleared so the first getRoot call builds the tree from
     * the server.
     */
    @PostConstruct
    @Override
    public void init() {
        super.init();
        mc = config.getMicroServiceConfiguration();
        exportService = config.getMicroServiceConfiguration().getExportService();
        root = null;
    }

    public List<String> loadMainCategs() {
        return DTO.get(editService.category.loadMainCategs(login.getLoginToken()));
    }

    /**
     * Recomputes sumQuestions for every top-level category and its subtree; the root DTO itself
     * gets no sum.
     */
    public void questionCount() {
        root.getChildren().forEach(c -> calcQuestionSum(((CategoryTreeNode)c).get()));
    }

    /**
     * Post-order sum of the category's own count and all descendants, stored on each DTO on the
     * way back; e.g. own 2 with children holding 3 and 1 gives 6.
     */
    private int calcQuestionSum(CategoryTreeDto c) {
        int sumQuestions = (int)c.getQuestionsInCategory();
        for (CategoryTreeDto child: c.getCategories())
            sumQuestions += calcQuestionSum(child);
        c.setSumQuestions(sumQuestions);
        return sumQuestions;
    }

    /**
     * Takes the first non-empty unit correction text from the selected category or its nearest
     * ancestor, falling back to the "datasetDefault" configuration value.
     */
    public String findEinheitenKorrText() {
        for (CategoryTreeDto par = selNode.get(); par != null; par = par.getParent()) {
            if (!Cmd.isEmpty(par.getEinheitenKorrText()))
                return par.getEinheitenKorrText();
        }
        return confString("datasetDefault");
    }

    /**
     * Same upward search for the first non-null unit correction flag, falling back to the
     * "EinheitenKorr" configuration value.
     */
    public boolean findEinheitenKorr() {
        for (CategoryTreeDto par = selNode.get(); par != null; par = par.getParent()) {
            if (par.getEinheitenKorr() != null)
                return par.getEinheitenKorr();
        }
        return confBoolean("EinheitenKorr");
    }

    /**
     * A selected node without DTO yields a Variable built from an empty string; otherwise the
     * inherited unit text is used.
     */
    public Variable getVariable() {
        CategoryTreeDto c = selNode.get();
        if (c == null) {
            return new Variable("");
        }
        return new Variable(findEinheitenKorrText());
    }

    /**
     * Sets a category's question count to anz and adds the difference to the sums on the way up.
     * E.g. count 3 and anz 5 give n = 2, so each sumQuestions from this category up to, but not
     * including, the parentless root grows by 2.
     */
    public void adaptQuestionSum(int idCat, int anz) {
        CategoryTreeNode node = findCategoryNode(idCat, root.getChildren());
        try {
            // The selected node is preferred when its id matches; a missing selection just throws
            // into the ignored catch.
            if (selNode.get().getId() == idCat)
                node = selNode;
        } catch (Exception e) { }
        if (node == null)
            node = findCategoryNode(idCat, root.getChildren());
        if (node == null)
            return;
        CategoryTreeDto c = node.get();
        if (c == null)
            return;
        int n = anz - (int)c.getQuestionsInCategory();
        c.setQuestionsInCategory(anz);
        for(;c.getParent()!=null;c = c.getParent()) {
            anz = c.getSumQuestions() + n;
            c.setSumQuestions(anz);
        }
    }



    /**
     * Rejects names containing a slash instead of replacing them as insertCat does; on that error
     * the client script ends the pending event.
     */
    public void changeCategory() {
        if (!saveQuestion("changeCategory")) return;
        if (categName.contains("/")) {
            DTO.err("err.msg.tree.renameFolder");
            PrimeFaces.current().executeScript("questListEventEnd();");
            return;
        }
        // The local name changes only after the server accepted the rename.
        if (!DTO.check(editService.category.renameCategory(selNode.get().getId(),categName,login.getLoginToken())))
            return;
        selNode.get().setName(categName);
        PrimeFaces.current().ajax().update(new String[]{"questionListForm:questionHeader"});
    }


    /**
     * Without force, a category that has subcategories or questions only opens the confirmation
     * dialog; the server delete runs only with force or for an empty category.
     */
    public void deleteCategory(boolean force) {
        if (!saveQuestion("deleteCategory")) return;
        if (selNode==null || selNode.get()==null) return;
        if (selNode.get().getCategories().size()>0 && !force) {
            PrimeFaces.current().executeScript("openDialog('delCategory');");
        } else if (selNode.get().getQuestionsInCategory()>0 && !force) {
            PrimeFaces.current().executeScript("openDialog('delCategory');");
        } else {
            CategoryTreeNode parentNode = (CategoryTreeNode)selNode.getParent();
            // The old index picks the next selection: after removal it is clamped to the last
            // child, and index 0 falls back to the parent. E.g. deleting C from [A,B,C] selects B,
            // deleting A from [A,B,C] selects the parent.
            int pos = parentNode.getChildren().indexOf(selNode);
            if (!DTO.check(editService.category.deleteCategory(selCat().getId(),force,login.getLoginToken())))
                return;
            parentNode.removeNode(selNode);
            pos = parentNode.getChildCount() > pos ? pos:parentNode.getChildCount()-1;
            CategoryTreeNode nextNode = pos>0 ? (CategoryTreeNode)parentNode.getChildren().get(pos):parentNode;
            selectNode(nextNode,0);
            showFoldersInQuestionList();
            editQuestion.updateQuestionFields("questionListForm,tree");
        }
    }


    public void onDragDrop(TreeDragDropEvent event) {
        CategoryTreeNode dragNode = (CategoryTreeNode)event.getDragNode();
        CategoryTreeNode dropNode = (CategoryTreeNode)event.getDropNode();
        // On a refused move the whole tree is rebuilt from the server, discarding the drop the
        // tree component already shows. An accepted move is applied to the DTO tree as well.
        if (!DTO.check(editService.category.moveCateg(dragNode.get().getId(),dropNode.get().getId(),event.getDropIndex(),login.getLoginToken()))) {
            reloadTree();
        } else {
            // Mirrors the move in the DTO tree: detach from the old parent's list, insert at the
            // drop index under the new parent, then reparent.
            dragNode.get().getParent().getCategories().remove(dragNode.get());
            dropNode.get().getCategories().add(event.getDropIndex(), dragNode.get());
            dragNode.get().setParent(dropNode.get());
        }
    }

    /**
     * Null when nothing is selected, so the menu checks below can bail out early.
     */
    private CategoryTreeDto selCat() {
        if (selNode == null)
            return null;
        return selNode.get();
    }

    /**
     * True for a first-level category when the token's roles contain "admin"; any exception while
     * reading the token gives false.
     */
    public boolean isMenuGlobal() {
        CategoryTreeDto selCat = selCat();
        if (selCat == null)
            return false;
        try {
            return countParents(selCat) == 1 && login.getToken().getRoles().contains("admin");
        } catch (Exception e)  {
            return false;
        }
    }
    /**
     * Joins the names from below the root down to the selection, leaving out the root's own name;
     * e.g. root, "Math", "Alg" gives "Math/Alg", and the root itself gives "".
     */
    public String categoryPath() {
        CategoryTreeDto selCat = selCat();
        if (selCat == null)
            return "";
        StringBuilder sb = new StringBuilder();
        while (selCat.getParent() != null) {
            sb.insert(0,"/"+selCat.getName());
            selCat = selCat.getParent();
        }
        var ret = sb.toString();
        return Cmd.isEmpty(ret)?"":ret.substring(1);
    }
    /**
     * Three path parts means the selection is at the third level below the root.
     */
    public boolean isMenuKompetenz() {
        if (categoryPath().split("/").length == 3)
            return true;
        return false;
    }
    /**
     * Split of "" also has length 1, so this is true both for the root and for first-level
     * categories.
     */
    public boolean isMenuRoot() {
        if (categoryPath().split("/").length == 1)
            return true;
        return false;
    }
    /**
     * At the root or first level, true while no child is named like the user's username, ignoring
     * case, so a personal category can still be created there.
     */
    public boolean isMenuRootIns() {
        if (selCat() == null)
            return false;
        if (categoryPath().split("/").length == 1)
            return selCat().getCategories().stream().noneMatch(c -> c.getName().equalsIgnoreCase(login.getToken().getUsername()));
        return false;
    }
    /**
     * A first-level category under which the user may add a personal category, excluding the one
     * category with the fixed name checked here.
     */
    public boolean isMenuUserCat() {
        CategoryTreeDto selCat = selCat();
        if (selCat == null)
            return false;
        try {
            if (selCat.getName().equals("LeTTo"))
                return false;
        } catch (Exception e) { }
        return isMenuRootIns() && countParents(selCat)==1;
    }

    public boolean isMenuNoRights() {
        // True when none of the insert, category-depth or admin conditions holds.
        return !isMenuRootIns() && !isMenuKategory() && !login.isAdmin();
    }
    public boolean isMenuKategory() {
        if (categoryPath().split("/").length > 1)
            return true;
        return false;
    }

    public boolean isMenuExternalQuestionService() {
        return mc.isUseExternalQuestionService();
    }

    /**
     * Both this and isMenuChangeKategory report the change right of the selected category.
     */
    public boolean isMenuKategoryRights() {
        CategoryTreeDto selCat = selCat();
        if (selCat == null)
            return false;
        return selCat.isChange();
    }
    public boolean isMenuChangeKategory() {
        CategoryTreeDto selCat = selCat();
        if (selCat == null)
            return false;
        return selCat.isChange();
    }

    public boolean isMenuTest() {
        return false;
    }

    public boolean isCatEncrypt() {
        return false;
    }
    /**
     * Number of ancestors up to the root; 1 means a first-level category.
     */
    private int countParents(CategoryTreeDto c) {
        CategoryTreeDto cat = c; int anz=0;
        while(cat.getParent()!=null) {
            cat = cat.getParent();
            anz++;
        }
        return anz;
    }
    public void insertCategory() {
        insertCat(false, categName, "");
    }

    /**
     * The personal category is named by the lower-cased username, which matches the name test in
     * insertCat.
     */
    public void insUserCategory() {
        categName = login.getToken().getUsername().toLowerCase();
        insertCat(false, categName, "");
    }

    public void insertGlobalCategory() {
        insertCat(true, categName, "");
    }

    /**
     * Validates, inserts on the server at position -1 under selNode, adds the returned DTO as a
     * child node and selects it; the link is stored with the category and null becomes "".
     */
    private void insertCat(boolean global, String categ, String link) {
        if (!saveQuestion("insertCategory"))
            return;
        // Only a blank non-null name is rejected here; the name is trimmed only for this check.
        if (categ != null && categ.trim().equals("")) {
            DTO.err("err.msg.tree.catnameEmpty");
            editQuestion.updateQuestionFields("questionListForm,tree");
            return;
        }
        if (selNode == null || selNode.get() == null) {
            DTO.err("err.msg.tree.inscatNotFound");
            editQuestion.updateQuestionFields("questionListForm,tree");
            return;
        }
        // A user may always create a category named like their username (in any case) directly
        // under a first-level category (countParents == 1).
        boolean userCat = countParents(selCat()) == 1 && login.getToken().getUsername().equalsIgnoreCase(categ);
        // Insertion needs the node's insert right, or an admin creating a global category, or the
        // personal-category case above.
        if (!selNode.get().isInsert() && (!login.isAdmin() || !global) && !userCat) {
            DTO.err("cat.noInsertRight");
            editQuestion.updateQuestionFields("questionListForm,tree");
            return;
        }
        // Slashes are replaced by '-' because category paths use '/' as separator; the user is
        // informed.
        if (categ.contains("/")) {
            categ = categ.replaceAll("\\/","-");
            DTO.info("info.msg.tree.noSlashes");
        }
        if (link==null)
            link = "";
        CategoryTreeDto cIns = DTO.get(editService.category.insertCategory(selNode.get().getId(), categ, -1, global, false,link, login.getLoginToken()));
        if (cIns == null)
            return;
        CategoryTreeDto par = selNode.get();
        cIns.setParent(par);
        CategoryTreeNode newNode = selNode.addNode(cIns,-1);
        selectNode(newNode, 0);
        // A global category gets a rights entry for the current user, and the local DTO gets
        // insert, change and delete rights only after the server accepted it.
        if (global)  {
            Vector<RechteCategoryDto> r = new Vector<>();
            r.add(new RechteCategoryDto(0, login.getToken().getIdUser(), cIns.getId(), true, true, true, login.getToken().getUsername()));
            if (!DTO.check(editService.category.changeRechteForCategory(cIns.getId(), r, login.getLoginToken())))
                return;
            cIns.setInsert(true);
            cIns.setChange(true);
            cIns.setDelete(true);
        }
        editQuestion.updateQuestionFields("questionListForm,tree");
        showFoldersInQuestionList();
    }

    private void insertNode(CategoryTreeNode selNode, CategoryTreeDto ins,  int pos) {
        CategoryTreeNode newNode = new CategoryTreeNode(ins);
        selNode.getChildren().add(newNode);
    }

    /**
     * Places the selected category in the toolbar's copy object together with its parent node,
     * which moveClipToCategory later uses to detach the node; requires the delete right.
     */
    public void cutCategory() {
        if (selNode == null) {
            return;
        }
        if (!selNode.get().isDelete()) {
            DTO.err("cat.noDeleteRight");
            return;
        }
        CategoryTreeDto selCat = selNode.get();
        if (selCat == null) {
            DTO.err("err.msg.cat.empty");
            return;
        }
        toolbar.setCopyObject(new CopyObject((CategoryTreeNode)selNode.getParent(),
                                             selCat,
                                             CopyType.Category, true));
    }

    /**
     * Both overloads look the id up among all nodes below the root; an unknown id is silently
     * ignored by selectNode.
     */
    public void selectCategory(int idCategory, int idQuestion) {
        selectNode(findCategoryNode(idCategory, root.getChildren()), idQuestion);
    }

    public void selectCategory(int idCategory) {
        selectNode(findCategoryNode(idCategory, root.getChildren()), -1);
    }


    /**
     * For each copied question a linked question is inserted into the current list; for an entry
     * that is already a linked question, its getIdUser value is passed instead of its id.
     * Afterwards the last question of the reloaded list is shown.
     */
    public void symbolicQuestion() {
        if (!saveQuestion("symbolicQuestion")) return;
        CategoryTreeDto selCat = selCat();
        if (!selCat.isInsert()) {
            DTO.err("cat.noInsertRight");
            return;
        }
        CopyObject copyObject = toolbar.getCopyObject();
        if (copyObject == null)
            return;
        Object obj = copyObject.getCopyObject();
        if (obj instanceof QuestionListDTO[]) {
            QuestionListDTO[] list = (QuestionListDTO[])obj;
            for(QuestionListDTO q:list) {
                if (q.getQuestionType().equals(QuestionType.LinkedQuestion)) {
                    questionList.insertQuestion(QuestionType.LinkedQuestion.toString(), -2, (int)q.getIdUser(), q.getName()+"_linked");
                } else {
                    String name = q.getName()+"_linked";
                    questionList.insertQuestion(QuestionType.LinkedQuestion.toString(), -2, q.getId(), name);
                }
            }
        }
        questionList.reloadList();
        List<QuestionListDTO> list = questionList.getQuestionsInCategory();
        if (list != null && list.size() > 0) questionList.showQuestion(list.get(list.size()-1));
        PrimeFaces.current().executeScript("unblock_screen()");
    }

    /**
     * Moves whatever the toolbar holds into the selected category: a question array, a single
     * question, test questions converted to ids only, or a category.
     */
    public void moveClipToCategory() {
        if (!saveQuestion("moveClipToCategory")) return;
        CategoryTreeDto node = selNode.get();
        if (node == null) {
            DTO.err("err.msg.cat.empty");
            return;
        }
        if (!selNode.get().isInsert()) {
            DTO.err("cat.noInsertRight");
            return;
        }
        CopyObject copyObject = toolbar.getCopyObject();
        if (copyObject == null)
            return;
        Object obj = copyObject.getCopyObject();
        if (obj instanceof QuestionListDTO[]) {
            QuestionListDTO[] qlist = (QuestionListDTO[])obj;
            questionList.moveQuestions(-1, new Vector<>(Arrays.asList(qlist)));
            return;
        }
        if (obj instanceof QuestionListDTO) {
            Vector<QuestionListDTO> qlist = new Vector<>();
            qlist.add((QuestionListDTO)obj);
            questionList.moveQuestions(0, qlist);
            return;
        }
        if (obj instanceof TestFrageDto[]) {
            // Only the question id is carried over; the list entries are built just to hand the
            // ids to moveQuestions.
            List<QuestionListDTO> questions = new Vector<>();
            TestFrageDto[] testfragen = (TestFrageDto[])obj;
            QuestionListDTO q;
            for(TestFrageDto tf:testfragen) {
                q = new QuestionListDTO();
                q.setId(tf.getIdQuestion());
                questions.add(q);
            }
            questionList.moveQuestions(0, questions);
            return;
        }
        if (obj instanceof CategoryTreeDto) {
            CategoryTreeDto c = (CategoryTreeDto)obj;
            CategoryTreeNode movedNode = findCategoryNode(c.getId(), root.getChildren());
            boolean inTree = false;
            // Walks from the target up to the root; finding the moved category means the target is
            // the category itself or inside it, which would create a cycle, so the move is
            // refused.
            CategoryTreeDto n = node;
            while(n != null) {
                if (n.getId() == c.getId()) {
                    inTree = true;
                    break;
                }
                n = n.getParent();
            }
            if (inTree) {
                DTO.err("err.msg.tree.copyInTree");
                return;
            }
            if (!DTO.check(getEditService().category.moveCateg(c.getId(),node.getId(), -1, login.getLoginToken())))
                return;
            // After the server move the category is detached from its old DTO parent and from the
            // node recorded when it was cut, then added under the target and shown.
            c.getParent().getCategories().remove(c);
            copyObject.getFrom().getChildren().remove(movedNode);
            selNode.setExpanded(false);
            selNode.addNode(c,-1);
            setSelectedFolder();
            return;
        }
    }

    /**
     * Takes the folder row now found at the target index as the moved one and moves it among its
     * siblings on the server; only on success both node and DTO lists are reordered the same way.
     */
    public void onCategoryRowReorder(ReorderEvent event) {
        ListableCat f = folders.get(event.getToIndex());
        CategoryTreeNode dragNode = f.getNode();
        CategoryTreeNode dropNode = (CategoryTreeNode)dragNode.getParent();
        if (DTO.check(editService.category.moveCateg(dragNode.get().getId(),dropNode.get().getId(),event.getToIndex(),login.getLoginToken()))) {
            dropNode.getChildren().remove(dragNode);
            dropNode.getChildren().add(event.getToIndex(),dragNode);
            dropNode.get().getCategories().remove(dragNode.get());
            dropNode.get().getCategories().add(event.getToIndex(),dragNode.get());
        }
    }

    /**
     * Wraps the single question in an array so clipboard consumers that expect a question array
     * accept it; no source node is recorded.
     */
    public void copyQuestionFromSearchDial(QuestionListDTO q) {
        QuestionListDTO[] ql = new QuestionListDTO[1];
        ql[0] = q;
        toolbar.setCopyObject(new CopyObject(null,ql,CopyType.QuestionList, false));
        DTO.info("info.msg.tree.copyQuest");
    }

    public void defineSelNode() {
        this.menuNode = selFolder.getNode();
    }

    public void exportCategory() {
        // Collectors.toMap with a keep-first merge and HashMap supplier yields a mutable map; the
        // same pattern builds the parameters of every export below.
        HashMap<String,String> params = Stream.of(new String[][] {
                {"base64", "false"}
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1,v2)->v1, HashMap::new));
        CategoryTreeNode node = getSelNode();
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_cat_v1,exportMapService, node.get(),
                "Kategorie " + node.get().getName(),"new","lto","", params);
    }

    /**
     * Obtains a token for the foreign service and passes its URL, service name and the combined
     * service URI to the export, which targets "questionservice" instead of a file format.
     */
    public void exportCategoryToQuestionservice(TokenInfos t) {
        String fremdToken = externalSchool.loadExternalToken(t, login.getToken(), false);
        HashMap<String,String> params = Stream.of(new String[][] {
                {"base64", "false"},
                {"fremdserverToken", fremdToken},
                {"fremdserverUri", t.getUrl()},
                {"fremdserverService", t.getServiceName()},
                {"question_service_uri", t.getUrl()+"/"+t.getServiceName()}
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1,v2)->v1, HashMap::new));
        CategoryTreeNode node = getSelNode();
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_cat_v1,exportMapService, node.get(),
                "Kategorie " + node.get().getName(),"new","questionservice","", params);
    }

    /**
     * Opens the foreign service in a new browser window, logging in with a freshly obtained token;
     * the logged line leaves out the token query.
     */
    public void redirectExternalQuestionService(TokenInfos t) {
        if (t == null) return;
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        ec.getRequestContextPath();
        if (mc==null || mc.getLoginService()==null) {
            DTO.err("err.msg.login.noMicroServices");
            return;
        }
        String token = externalSchool.loadExternalToken(t, login.getToken(),true);
        if (Cmd.isEmpty(token)) {
            DTO.err("err.msg.foreignService.noToken");
            return;
        }
        String url = t.getUrl() + "/" + t.getServiceName() + "/open/login_with_token?token="+token;
        logger.info(t.getUrl() + "/" + t.getServiceName() + "/open/login_with_token");
        PrimeFaces.current().executeScript("window.open('"+url+"', '_blank');");
    }


    public void exportCategoryJson() {
        HashMap<String,String> params = Stream.of(new String[][] {
                {"files", "url"},
                {"base64", "false"}
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1,v2)->v1, HashMap::new));
        CategoryTreeNode node = getSelNode();
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_cat_v1,exportMapService, node.get(),
                "Kategorie " + node.get().getName(),"new","json","", params);
    }

    /**
     * Exports only the first selected question; when several are selected a message is shown but
     * the export still proceeds.
     */
    public void exportQuestion() {
        HashMap<String,String> params = Stream.of(new String[][] {
                {"base64", "false"}
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1,v2)->v1, HashMap::new));
        List<QuestionListDTO> ql = questionList.getSelectedQuestions();
        if (ql.size()==0) {
            DTO.err("err.msg.tree.noQuestionSelected");
            return;
        }
        if (ql.size()>1) {
            DTO.err("err.msg.tree.export.onlyFirst");
        }
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_question_v1,exportMapService, ql.get(0),
                "Frage " + ql.get(0).getName(),"new","lto","", params);
    }

    /**
     * Linked or foreign categories are coloured blue; a link icon is used only for a linked
     * category whose parent is not foreign, so such a category needs a parent.
     */
    public String getExpandedIcon(CategoryTreeDto cat) {
        String color = cat.isFremdKategorie() ? "blue":"yellow";
        if (!Cmd.isEmpty(cat.getCategoryLink()))
            color = "blue";
        return  color + " " + (!Cmd.isEmpty(cat.getCategoryLink()) && !cat.getParent().isFremdKategorie() ? "pi pi-link" : "pi pi-folder-open");
    }

    public String getCollapsedIcon(CategoryTreeDto cat) {
        String color = cat.isFremdKategorie() ? "blue":"yellow";
        if (!Cmd.isEmpty(cat.getCategoryLink()))
            color = "blue";
        return  color + " " + (!Cmd.isEmpty(cat.getCategoryLink()) && !cat.getParent().isFremdKategorie() ? "pi pi-link" : "pi pi-folder");
    }

    /**
     * Moves the selected category i places among its siblings, e.g. -1 up and +1 down; a target
     * outside 0..size-1 is refused with a warning.
     */
    public void moveCategory(int i) {
        if (selNode == null) {
            DTO.err("err.msg.tree.move.notSelected");
            return;
        }
        if (selNode instanceof CategoryTreeNode) {
            CategoryTreeDto c = selNode.get();
            if (c == null) {
                DTO.err("err.msg.tree.move.notSelected");
                return;
            }
            CategoryTreeDto parent = c.getParent();
            if (parent == null) {
                DTO.err("err.msg.cat.empty");
                return;
            }
            int pos = c.getParent().getCategories().indexOf(c);
            if (pos + i < 0 || pos + i >= parent.getCategories().size()) {
                DTO.warn("warn.msg.tree.catNotMoveable");
                return;
            }
            CategoryTreeNode par = (CategoryTreeNode)selNode.getParent();
            if (DTO.check(editService.category.moveCateg(selNode.get().getId(), par.get().getId(),pos + i, login.getLoginToken()))) {
                // Node and DTO lists are reordered by the same remove-then-insert at pos + i so
                // their indexes keep matching.
                CategoryTreeNode n = (CategoryTreeNode) par.getChildren().remove(pos);
                par.getChildren().add(pos + i, n);
                parent.getCategories().add(pos + i, parent.getCategories().remove(pos));
            }
            PrimeFaces.current().ajax().update(new String[]{"tree"});
        }
    }

    /**
     * Imports the uploaded file into the selected category, adding questions and inserting at
     * importPos.
     */
    public void importData(FileUploadEvent event) {
        Map<String,String> params = new HashMap<>();
        params.put("importcategory", "root");
        params.put("importquestion", "add");
        params.put("pos", ""+importPos);
        params.put("idcategory", ""+selCat().getId());

        export.sendImportData(event, params);
    }
    /**
     * Flips the private flag on the server first and mirrors it locally only on success.
     */
    public void setCategoryPrivate() {
        CategoryTreeDto c = selCat();
        if (!DTO.check(editService.category.setPrivate(c.getId(),!c.isPrivateCategory(),login.getLoginToken()))) return;
        c.setPrivateCategory(!c.isPrivateCategory());
    }

    /**
     * Creates a linked, non-global category named like the given node but under the current
     * selection, pointing at that node's id on the foreign server and school.
     */
    public void addExternalData(CategoryTreeNode node, TokenInfos tokenInfos, TokenInfoResponseDto infosToken) {
        String link = ExternalSchool.defineFremdIpLink(""+node.get().getId(), tokenInfos.getUrl(), infosToken.getSchool());
        insertCat(false,node.get().getName(),link);
    }


}
