/*
 * Runs question searches through the edit service and turns each hit into a
 * QuestionSearchResultDto that carries its category path from the tree. Hits without a path are
 * dropped. With logic UND and a category or user given, only hits whose path contains one of those
 * terms are kept. Results can be opened in the tree and question list, or copied. The service
 * clients are fetched lazily from the microservice configuration; init fetches them so that
 * doSearch can use the editService field directly.
 */
package beans.dialoge;

import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionSearchResultDto;
import at.letto.data.dto.question.search.Logik;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.edit.restclient.EditService;
import at.letto.lehrplan.restclient.RestLehrplanService;
import at.letto.tools.Cmd;
import at.letto.tools.enums.QuestionType;

import beans.EditBase;
import beans.QuestionListBean;
import beans.TreeBean;
import beans.login.LoginEdit;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.modelmapper.ModelMapper;

@Named("search")
@ViewScoped
public class SearchDialog extends EditBase implements Serializable {
    @Inject  protected Config config;
    @Inject  TreeBean       tree;
    @Inject  QuestionListBean questionList;
    @Inject  LoginEdit login;

    private static final long serialVersionUID = -1L;
    /**
     * Copies matching properties from each QuestionListDTO hit into its result DTO.
     */
    private ModelMapper mapper = new ModelMapper();
    private List<QuestionSearchResultDto> result = null;
    private List<QuestionType> selTypen = new ArrayList<>();
    /**
     * The six question types offered; init selects all of them.
     */
    private List<QuestionType> frageTypen = Arrays.asList(
        QuestionType.MoodleClozeCalc, QuestionType.MoodleMatching, QuestionType.MoodleMultichoice,
        QuestionType.MoodleEssay, QuestionType.MoodleCalculated, QuestionType.MoodleCloze
    );
    protected EditService editService;
    protected RestLehrplanService lehrplanService;

    private QuestionSearchDto search = new QuestionSearchDto();

    public List<Logik> getLogikValues() {
        return Arrays.asList(Logik.values());
    }

    /**
     * Resolved on first call and cached; doSearch reads the field, so this must have run, as init
     * ensures.
     */
    @Override
    public EditService getEditService() {
        if (this.editService == null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            this.editService = mc.getLettoEditService();
        }
        return editService;
    }

    @Override
    public RestLehrplanService getLehrplanService() {
        if (this.lehrplanService == null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            this.lehrplanService = mc.getLehrplanService();
        }
        return lehrplanService;
    }

    @Override
    @PostConstruct
    public void init() {
        // selTypen then refers to the same fixed-size list returned by Arrays.asList, not to a
        // copy.
        selTypen = frageTypen;
        getEditService();
        getLehrplanService();
        search = new QuestionSearchDto();
    }

    /**
     * Rejects a search when kompetenz, text and title are empty and the marking has its
     * no-restriction value. The user field does not lift this guard; it only selects the message,
     * "toMuch" without a user and "empty" with one.
     */
    public void doSearch() {
        if (     search.getKompetenz().isEmpty()
              && search.getText().isEmpty()
              && search.getTitle().isEmpty()
              && search.getMarkierung().equals("Keine Einschr\u00e4nkung")
        ) {
            if (Cmd.isEmpty(search.getUser()))
                DTO.err("err.msg.search.toMuch");
            else
                DTO.err("err.msg.search.empty");
            return;
        }
        List<QuestionListDTO> erg = DTO.get(editService.question.searchQuestion(search,login.getLoginToken()));
        result = new Vector<>();
        Iterator<QuestionListDTO> i = erg.iterator();
        while (i.hasNext()) {
            QuestionListDTO q = i.next();
            QuestionSearchResultDto qs = new QuestionSearchResultDto();
            mapper.map(q, qs);
            boolean found = false;
            // A hit without a category path is removed from erg and never reaches result.
            String path = tree.loadCategoryPath(q.getIdCategory());
            if (Cmd.isEmpty(path)) {
                i.remove();
                continue;
            }
            qs.setPath(path);
            // Parsed as (category empty and user empty) or logic not UND. Path matching therefore
            // happens only with UND and at least one of category or user set.
            if (search.getCategory().isEmpty() && search.getUser().isEmpty() || search.getLogik() != Logik.UND) {
                result.add(qs);
                continue;
            }
            // Category and user are joined with a comma, commas become spaces and the text is
            // split on single spaces. For example, category "Mathe,Physik" and user "abc" give the
            // terms Mathe, Physik and abc. Empty pieces from repeated spaces are skipped, and one
            // case-sensitive substring match in the path is enough.
            String[] terms = (search.getCategory() + "," + search.getUser()).replaceAll(",", " ").split(" ");
            if (path != null) {
                for (String term : terms) {
                    term = term.trim();
                    if (!term.isEmpty() && path != null && path.contains(term)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) result.add(qs);
        }
        if (result.size()==0) DTO.warn("warn.msg.search.nothingFound");
    }


    /**
     * A category id of 0 counts as not found; otherwise the tree selects the category and question
     * before the list loads it.
     */
    public void loadQuestion(QuestionListDTO q) {
        if (q.getIdCategory() == 0) {
            DTO.err("err.msg.search.notFound");
            return;
        }
        tree.selectCategory(q.getIdCategory(), q.getId());
        questionList.loadQuestionInList(q.getId());
    }

    /**
     * Rejects category ids of 0 or less and passes only id and name to the tree's copy operation.
     */
    public void copyQuestion(QuestionListDTO q) {
        if (q.getIdCategory() <= 0) {
            DTO.err("err.msg.search.notFound");
            return;
        }
        QuestionListDTO ret = new QuestionListDTO();
        ret.setId(q.getId());
        ret.setName(q.getName());
        tree.copyQuestionFromSearchDial(ret);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    public TreeBean getTree() {
        return tree;
    }

    public QuestionListBean getQuestionList() {
        return questionList;
    }

    @Override
    public LoginEdit getLogin() {
        return login;
    }

    public ModelMapper getMapper() {
        return mapper;
    }

    public List<QuestionSearchResultDto> getResult() {
        return result;
    }

    public List<QuestionType> getSelTypen() {
        return selTypen;
    }

    public List<QuestionType> getFrageTypen() {
        return frageTypen;
    }

    public QuestionSearchDto getSearch() {
        return search;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    public void setTree(TreeBean tree) {
        this.tree = tree;
    }

    public void setQuestionList(QuestionListBean questionList) {
        this.questionList = questionList;
    }

    @Override
    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setMapper(ModelMapper mapper) {
        this.mapper = mapper;
    }

    public void setResult(List<QuestionSearchResultDto> result) {
        this.result = result;
    }

    public void setSelTypen(List<QuestionType> selTypen) {
        this.selTypen = selTypen;
    }

    public void setFrageTypen(List<QuestionType> frageTypen) {
        this.frageTypen = frageTypen;
    }

    @Override
    public void setEditService(EditService editService) {
        this.editService = editService;
    }

    @Override
    public void setLehrplanService(RestLehrplanService lehrplanService) {
        this.lehrplanService = lehrplanService;
    }

    public void setSearch(QuestionSearchDto search) {
        this.search = search;
    }


}
