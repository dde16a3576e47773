package beans;

import at.letto.edit.restclient.EditService;
import at.letto.lehrplan.restclient.RestLehrplanService;

import beans.login.LoginEdit;

import conf.Config;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.apache.commons.lang.reflect.MethodUtils;

import java.io.Serializable;

/**
 * Base of the editor beans: the injected helpers, the edit service, the user configuration and
 * the question save that guards every change of selection. When the edit service asks for a
 * confirmation ("dialogSave"), the action that wanted to save is remembered in the editQuestion
 * bean and run again by {@link #confirmSave()} after the confirmed save.
 */
public class EditBase implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject protected ErrMsg DTO;
    @Inject protected LoginEdit login;
    @Inject protected Config config;
    @Inject protected EditQuestionBean editQuestion;

    protected EditService editService;
    protected RestLehrplanService lehrplanService;

    // action waiting for the user's confirmation (only used in the editQuestion bean)
    private transient Object pendingBean;
    private transient String pendingMethod;
    private transient Object[] pendingArgs;

    public EditBase() { }

    @PostConstruct
    public void init() {
        editService = config.getMicroServiceConfiguration().getLettoEditService();
    }

    /**
     * Saves the question open in the editor. Returns false when the user has to confirm the save
     * first; action and args are then run again on this bean after the confirmation.
     */
    public boolean saveQuestion(String action, Object... args) {
        if (editQuestion.saveQuestion()) return true;
        editQuestion.callFunction(this, action, args);
        return false;
    }

    /** Remembers bean.methodName(args) to be run once the dialog confSaveTestQuestion is confirmed. */
    public void callFunction(Object bean, String methodName, Object... args) {
        if (!(this instanceof EditQuestionBean)) {
            editQuestion.callFunction(bean, methodName, args);
            return;
        }
        pendingBean = bean;
        pendingMethod = methodName;
        pendingArgs = args == null ? new Object[0] : args;
    }

    /**
     * Action of the confirmation dialog confSaveTestQuestion: saves the open question again (the
     * edit service takes the repeated save of the same question as confirmed) and then runs the
     * remembered action.
     */
    public void confirmSave() {
        if (!(this instanceof EditQuestionBean eq)) {
            editQuestion.confirmSave();
            return;
        }
        if (!eq.saveQuestion()) return;
        Object bean = pendingBean;
        String method = pendingMethod;
        Object[] args = pendingArgs;
        pendingBean = null;
        pendingMethod = null;
        pendingArgs = null;
        if (bean != null) invoke(bean, method, args);
    }

    /** Runs bean.name(args); boxed arguments fit primitive parameters. Unknown methods are skipped. */
    private static void invoke(Object bean, String name, Object[] args) {
        try {
            MethodUtils.invokeMethod(bean, name, args);
        } catch (NoSuchMethodException e) {
            // an action name without a matching method: nothing to run again
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    // ---- user configuration ----------------------------------------------------------------

    /** The user's setting, "" when it is not set. */
    public String confString(String key) {
        try {
            String v = getEditService().conf.loadConf(key, String.class, login.getLoginToken()).getData();
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean confBoolean(String key) {
        String v = confString(key).trim();
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** 0 when the setting is missing or not a number. */
    public int confInteger(String key) {
        try {
            return Integer.parseInt(confString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 0 when the setting is missing or not a number; a decimal comma is accepted. */
    public double confDouble(String key) {
        try {
            return Double.parseDouble(confString(key).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- accessors -------------------------------------------------------------------------

    public ErrMsg getDTO() { return DTO; }

    public LoginEdit getLogin() { return login; }
    public void setLogin(LoginEdit login) { this.login = login; }

    public Config getConfig() { return config; }
    public void setConfig(Config config) { this.config = config; }

    /** Set on first use when init() has not run (subclasses that override init without super). */
    public EditService getEditService() {
        if (editService == null) editService = config.getMicroServiceConfiguration().getLettoEditService();
        return editService;
    }
    public void setEditService(EditService editService) { this.editService = editService; }

    public EditQuestionBean getEditQuestion() { return editQuestion; }
    public void setEditQuestion(EditQuestionBean editQuestion) { this.editQuestion = editQuestion; }

    public RestLehrplanService getLehrplanService() {
        if (lehrplanService == null) lehrplanService = config.getMicroServiceConfiguration().getLehrplanService();
        return lehrplanService;
    }
    public void setLehrplanService(RestLehrplanService lehrplanService) { this.lehrplanService = lehrplanService; }
}
