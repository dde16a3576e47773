/*
 * Turns REST results and message keys into JSF messages and fills an error dialog, for the current
 * session. get and check handle a DtoAndMsg in this order: null gives a generic service error,
 * "auth.error" logs out, and any other failure shows a message or the dialog. A TokenException
 * redirects to error.jsf. Texts come from the "error" bundle in the login language and fall back
 * to the key itself when no bundle or entry is found. show and define both fill header, stack and
 * typ, which the dialog reads.
 */
package beans;

import at.letto.service.rest.RestClient;
import at.letto.tools.Cmd;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.Msg;
import at.letto.tools.rest.TokenException;

import beans.login.LoginEdit;

import conf.Config;

import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.primefaces.PrimeFaces;

@Named("errMsg")
@SessionScoped
public class ErrMsg implements Serializable {

    @Inject LoginEdit login;
    @Inject Config config;

    private String header;
    private String stack;
    private String typ;


    public String getLang() {
        return login.getLanguage();
    }
    /**
     * Takes header, stack and typ from request parameters. If stack is absent, replaceAll throws;
     * the exception is printed and typ keeps its old value.
     */
    public void define() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            header = params.get("header");
            stack = params.get("stack");
            stack = stack.replaceAll("\r\n\t","</br>");
            typ = params.get("typ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "errStack" component is updated before the client-side show, so the dialog opens with
     * the new header, stack and type.
     */
    public void show(Msg msg) {
        header = load(msg);
        stack = msg.getStackTrace();
        typ = msg.getMsgType().toString();
        PrimeFaces.current().ajax().update("errStack");
        PrimeFaces.current().executeScript("PF('errStack').show();");
    }

    public <T> T get(DtoAndMsg<T> res) {
        return get(res, "");
    }
    /**
     * err replaces the default key only when there is no result or no message. Except after
     * "auth.error" or a TokenException, the data is returned even when the result failed. A
     * message with a stack trace opens the dialog; otherwise its text and details become a
     * FacesMessage.
     */
    public <T> T get(DtoAndMsg<T> res, String err) {
        try {
            if (res == null) {
                err( Cmd.isEmpty(err) ? "err.msg.rest.service" : err);
                return null;
            }
            if (!res.checkOk()) {
                if (res.getMsg() == null) {
                    err( Cmd.isEmpty(err) ? "err.msg.rest.service" : err);
                } else if (res.getMsg().getMeldung().equals("auth.error")) {
                    login.logout();
                    return null;
                } else if (res.getMsg() != null && res.getMsg().getStackTrace() != null)
                    show(res.getMsg());
                else
                    err(res.getMsg().getMeldung(), res.getMsg().getDetails().toArray(new String[0]));
            }
            return res.getData();
        } catch (TokenException e) {
            LoginEdit.redirect("error.jsf"); return null;
        }
    }

    /**
     * True only when checkOk passes. A failed message is translated by load(Msg) and passed to err
     * with the stack trace as detail; err's own lookup then falls back to that text when it is not
     * a key.
     */
    public boolean check(DtoAndMsg res) {
        try {
            if (res==null) {
                err("err.msg.rest.service");
                return false;
            }
            if (res.checkOk()) return true;
            if (res.getMsg() == null) { err("err.msg.rest.service"); return false; }
            if (res.getMsg().getMeldung().equals("auth.error")) {
                login.logout();
                return false;
            }
            String m = load(res.getMsg());
            err(m,res.getMsg().getStackTrace());
            return false;
        } catch (TokenException e) {
            LoginEdit.redirect("error.jsf"); return false;
        }
    }
    /**
     * Variant that passes the service's base URI as detail when there is no response. It neither
     * logs out on "auth.error" nor opens the stack dialog.
     */
    public boolean check(DtoAndMsg res, RestClient service) {
        try {
            if (res==null) {
                err("err.msg.rest.serviceNotResponding",service.getBaseURI());
                return false;
            }
            if (res.checkOk()) return true;
            if (res.getMsg() == null) { err("err.msg.rest.service"); return false; }
            err(res.getMsg().getMeldung(),res.getMsg().getDetails().toArray(new String[0]));
            return false;
        } catch (TokenException e) {
            LoginEdit.redirect("error.jsf"); return false;
        }
    }

    /**
     * Formats txt2 only when it contains "%s" and details exist; a format error is ignored and the
     * raw txt2 is used. A null client id adds a global message, and on ajax requests the "msg"
     * component is updated as well.
     */
    public static void msg(FacesMessage.Severity severity, String txt1, String txt2, String... details) {
        try {
            if (txt2.contains("%s") && details!=null && details.length>0)
                txt2=String.format(txt2,(Object[])details);
        } catch (Exception e) { }
        FacesMessage message = new FacesMessage(severity, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        if (PrimeFaces.current().isAjaxRequest()) PrimeFaces.current().ajax().update("msg");
    }

    public void err (String txt, String ... details) {
        msg(FacesMessage.SEVERITY_ERROR, load("err"), load(txt), details);
    }
    public void warn (String txt, String ... details) {
        msg(FacesMessage.SEVERITY_WARN, load("warn"), load(txt), details);
    }
    public void info (String txt, String ... details) {
        msg(FacesMessage.SEVERITY_INFO, load("info"), load(txt), details);
    }

    /**
     * If the bundle is missing, the raw message text is returned. A template with "%s" is filled
     * from the message details. If that formatting throws, the unformatted template is returned; a
     * missing key returns the message text.
     */
    private String load(Msg msg) {
        String res = msg.getMeldung();
        ResourceBundle errBundle = null;
        try {
            errBundle = config.getBundles().get("error").get(getLang());
        } catch (Exception e) { }
        if(errBundle==null) return res;
        try {
            String m = errBundle.getString(res);
            if (!m.contains("%s")) return m;
            else return String.format(m, msg.getDetails().toArray());
        } catch (MissingResourceException e) {
        } catch (Exception e) {
            try {
                return errBundle.getString(res);
            } catch (Exception e1) {}
        }
        return res;
    }
    /**
     * Line breaks in the bundle text become "<br/>" for HTML display. A missing key returns the
     * key unchanged.
     */
    public String load(String res) {
        ResourceBundle errBundle = null;
        try {
            errBundle = config.getBundles().get("error").get(getLang());
        } catch (Exception e) { }
        if(errBundle==null) return res;
        try {
            String txt=errBundle.getString(res);
            return txt.replaceAll("\n","<br/>");
        } catch (MissingResourceException e) {
            return res;
        }
    }

    /**
     * Same as load(String), but reads from the named bundle instead of "error".
     */
    public String load(String res, String bundlename) {
        ResourceBundle errBundle = null;
        try {
            errBundle = config.getBundles().get(bundlename).get(getLang());
        } catch (Exception e) { }
        if(errBundle==null) return res;
        try {
            String txt=errBundle.getString(res);
            return txt.replaceAll("\n","<br/>");
        } catch (MissingResourceException e) {
            return res;
        }
    }

    public LoginEdit getLogin() {
        return login;
    }

    public Config getConfig() {
        return config;
    }

    public String getHeader() {
        return header;
    }

    public String getStack() {
        return stack;
    }

    public String getTyp() {
        return typ;
    }

    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }
}
