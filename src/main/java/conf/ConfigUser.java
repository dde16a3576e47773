package conf;

import at.letto.edit.dto.conf.UserLettoConfigDto;

import beans.login.LoginEdit;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;

/** The configuration of the logged-in user, loaded from the edit service once per request. */
@RequestScoped
public class ConfigUser {

    @Inject private Config config;
    @Inject private LoginEdit login;

    private UserLettoConfigDto userconf;

    /** An empty configuration when the edit service has none for the user. */
    public UserLettoConfigDto getUserconf() {
        if (userconf == null) {
            userconf = config.getMicroServiceConfiguration().getEditService().conf.loadUserConf(login.getLoginToken()).getData();
            if (userconf == null) userconf = new UserLettoConfigDto();
        }
        return userconf;
    }
}
