/*
 * Loads the current user's dashboard for the school year selected in the main bean and exposes it
 * to views as two lists, open and not started. Each request gets a fresh instance, and its
 * @PostConstruct init makes one edit-service dashboard call with the user id from the login token,
 * the year id and the login token string. The other methods pass the injected beans and lists
 * through, and balken renders a percentage as HTML.
 */
package beans.letto;

import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.dashboard.DashboardDto;
import at.letto.tools.rest.DtoAndMsg;

import beans.EditBase;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import beans.tools.Balken;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.List;

@Named("dashboard")
@RequestScoped
public class DashboardBean extends EditBase implements Serializable {


    @Inject
    private LoginEdit login;

    @Inject
    Config config;

    @Inject
    ViewMangement viewMangement;

    @Inject
    LettoMainBean main;

    /**
     * Both lists keep their null defaults when init receives no dashboard, so views must handle
     * null as well as empty lists.
     */
    private List<DashboardDto> open;
    private List<DashboardDto> notStarted;

    @Override
    @PostConstruct
    public void init() {
        int idSchuljahr = main.getIdSj();
        DtoAndMsg<DashboardAllDto> ret = config.getMicroServiceConfiguration().getEditService().testStudent.dashBoard(login.getToken().getIdUser(), idSchuljahr, login.getLoginToken());
        DashboardAllDto dashboard=DTO.get(ret);
        // When the unwrapped result is null, init returns without setting either list.
        if (dashboard != null) {
            open=dashboard.getOpen();
            notStarted=dashboard.getNotStarted();
        }
    }

    /**
     * The constants 60 and 80 are passed unchanged to Balken.htmlBalken along with the percentage,
     * and the resulting HTML string is returned for the page.
     */
    public String balken(double proz) {
        return Balken.htmlBalken(proz,60,80);
    }

    public LoginEdit getLogin() {
        return login;
    }

    public Config getConfig() {
        return config;
    }

    public ViewMangement getViewMangement() {
        return viewMangement;
    }

    public LettoMainBean getMain() {
        return main;
    }

    public List<DashboardDto> getOpen() {
        return open;
    }

    public List<DashboardDto> getNotStarted() {
        return notStarted;
    }

    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setViewMangement(ViewMangement viewMangement) {
        this.viewMangement = viewMangement;
    }

    public void setMain(LettoMainBean main) {
        this.main = main;
    }

    public void setOpen(List<DashboardDto> open) {
        this.open = open;
    }

    public void setNotStarted(List<DashboardDto> notStarted) {
        this.notStarted = notStarted;
    }
}
