/*
 * Records a view together with the bean name, method name and arguments of the call that rebuilds
 * it, plus the ids of the components to update afterwards. callMethod looks the bean up by its EL
 * name through the current FacesContext, or through the CDI BeanManager when no faces request is
 * active, and then invokes the method by reflection with the stored arguments.
 */
package beans.letto.viewManagement;

import beans.ErrMsg;

import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.faces.context.FacesContext;

import lombok.Getter;

import org.apache.commons.lang.reflect.MethodUtils;

import java.io.Serializable;

/**
 * Eine angezeigte View mit dem Methodenaufruf (Bean, Methode, Parameter), der sie wieder
 * herstellt.
 */
public class ViewHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter private final String view;
    private final String beanName;
    private final String methodName;
    private final Object[] params;
    /**
     * Starts as "" and setUpdate turns null into "", so getUpdate never returns null.
     */
    private String update = "";

    /** dto: Meldungsobjekt der registrierenden Bean (die Aufrufer melden Fehler selbst). */
    public ViewHistory(String view, String beanName, String methodName, ErrMsg dto, Object... params) {
        this.view = view;
        this.beanName = beanName;
        this.methodName = methodName;
        // Null varargs become an empty array, so the reflective call gets no arguments rather than
        // a null array.
        this.params = params == null ? new Object[0] : params;
    }

    /** Kommagetrennte Ids der zu aktualisierenden Komponenten, nie null. */
    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update == null ? "" : update;
    }

    /** Ruft beanName.methodName(params) auf; ohne Bean-Namen geschieht nichts. */
    public void callMethod() throws Exception {
        if (beanName == null || beanName.isEmpty()) return;
        Object bean = resolveBean();
        if (bean == null) throw new IllegalStateException("Bean " + beanName + " nicht gefunden");
        // MethodUtils picks a method whose parameters fit the stored arguments; any failure of the
        // call goes on to the caller.
        MethodUtils.invokeMethod(bean, methodName, params);
    }

    private Object resolveBean() {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc != null)
            return fc.getApplication().evaluateExpressionGet(fc, "#{" + beanName + "}", Object.class);
        BeanManager bm = CDI.current().getBeanManager();
        // resolve gives null when no bean carries this name, which callMethod reports as an
        // IllegalStateException.
        Bean<?> bean = bm.resolve(bm.getBeans(beanName));
        return bean == null ? null : bm.getReference(bean, bean.getBeanClass(), bm.createCreationalContext(bean));
    }
}
