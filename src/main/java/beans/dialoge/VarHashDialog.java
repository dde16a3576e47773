/*
 * Loads the intermediate results (ZwischenErgebnisDto) for a question and data set number from the
 * question service. loadVarhashForQuestion remembers both numbers so that loadVarhash can later
 * reload the same data. init must run first because both loads use questionService.
 */
package beans.dialoge;

import at.letto.edit.restclient.EditService;
import at.letto.question.dto.ZwischenErgebnisDto;
import at.letto.question.restclient.QuestionRestService;

import beans.EditBase;
import beans.login.LoginEdit;

import conf.Config;
import conf.MicroServiceConfiguration;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;

@Named("varhash")
@ViewScoped
public class VarHashDialog extends EditBase implements Serializable {

    @Inject  protected Config config;
    @Inject  LoginEdit login;

    /**
     * Both values come from the last loadVarhashForQuestion call and are 0 before it.
     */
    private int idQuestion;
    private int dsNr;
    private List<ZwischenErgebnisDto> zwischenErgebnisse;

    protected EditService editService;
    protected QuestionRestService questionService;

    @Override
    @PostConstruct
    public void init() {
        // Both clients are resolved once here; getEditService only returns the field, so it is
        // null until init has run.
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        this.editService = mc.getLettoEditService();
        this.questionService = mc.getQuestionService();
    }

    public void loadVarhashForQuestion(int idQuestion, int dsNr) {
        this.idQuestion = idQuestion;
        this.dsNr       = dsNr;
        // DTO.get unwraps the service response; the list is replaced, not merged.
        zwischenErgebnisse = DTO.get(questionService.loadVarhash(idQuestion,dsNr,login.getLoginToken()));
    }

    /**
     * Reuses the stored question and data set number, so before any loadVarhashForQuestion call it
     * queries with 0 and 0.
     */
    public void loadVarhash() {
        zwischenErgebnisse = DTO.get(questionService.loadVarhash(idQuestion,dsNr,login.getLoginToken()));
    }


    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public LoginEdit getLogin() {
        return login;
    }

    public int getIdQuestion() {
        return idQuestion;
    }

    public int getDsNr() {
        return dsNr;
    }

    public List<ZwischenErgebnisDto> getZwischenErgebnisse() {
        return zwischenErgebnisse;
    }

    @Override
    public EditService getEditService() {
        return editService;
    }

    public QuestionRestService getQuestionService() {
        return questionService;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setIdQuestion(int idQuestion) {
        this.idQuestion = idQuestion;
    }

    public void setDsNr(int dsNr) {
        this.dsNr = dsNr;
    }

    public void setZwischenErgebnisse(List<ZwischenErgebnisDto> zwischenErgebnisse) {
        this.zwischenErgebnisse = zwischenErgebnisse;
    }

    @Override
    public void setEditService(EditService editService) {
        this.editService = editService;
    }

    public void setQuestionService(QuestionRestService questionService) {
        this.questionService = questionService;
    }
}
