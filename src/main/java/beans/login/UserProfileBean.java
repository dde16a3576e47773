/*
 * Backs a view-scoped user profile page that loads the logged-in user's data at construction and
 * lets the user change the password. Both steps use the edit service and the token held by the
 * login bean. changePwd checks the three password fields locally before sending the request, and
 * it shows a success message only when the response passes the check.
 */
package beans.login;

import at.letto.data.dto.user.UserDto;
import at.letto.edit.restclient.EditService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;

import beans.EditBase;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Named("userprofile")
@ViewScoped
public class UserProfileBean extends EditBase implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject private Config config;
    @Inject private LoginEdit login;

    private UserDto user;

    private String pwdOld;
    private String pwd;
    private String pwdRepeat;

    @Override
    @PostConstruct
    public void init() {
        EditService edit = config.getMicroServiceConfiguration().getEditService();
        LettoToken token = login.getToken();
        // The user is looked up by the token's username and authorized with the token string.
        user = DtoAndMsg.get(edit.lehrerKlasse.loadUserByName(token.getUsername(), token.getToken()));
    }

    public void changePwd() {
        // A new password equal to the old entry is rejected. The old password is only compared
        // here and is not sent to the service.
        if (pwd.equals(pwdOld)) {
            DTO.err("err.msg.user.pwdChange");
            return;
        }
        if (!pwd.equals(pwdRepeat)) {
            DTO.err("err.msg.user.pwdNotEqual");
            return;
        }
        EditService edit = config.getMicroServiceConfiguration().getEditService();
        // Sends the user id from the token, the new password and false, authorized with the login
        // token.
        if (DTO.check(edit.conf.changeUserPwd(login.getToken().getIdUser().intValue(), getPwd(), false, login.getLoginToken())))
            DTO.info("info.msg.user.pwdChanged");
    }

}
