package beans;

import beans.login.LoginEdit;

import conf.Config;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.Getter;

import org.primefaces.PrimeFaces;

/**
 * Help texts of the editor ("help.<key>" in the default bundle), shown in the dialog helpDialog.
 * Keys: "globalhelp" or the name of the selected element kind (SelTree).
 */
@Named("help")
@RequestScoped
@Getter
public class HelpBean {

    @Inject private Config config;
    @Inject private LoginEdit login;

    private String title = "";
    private String text = "";

    public void loadHelp(String key) {
        String lang = login.getLanguage();
        title = config.res("help." + key + ".title", lang);
        text = config.res("help." + key, lang);
        PrimeFaces.current().ajax().update("helpDialog");
        PrimeFaces.current().executeScript("PF('helpDialog').show();");
    }
}
