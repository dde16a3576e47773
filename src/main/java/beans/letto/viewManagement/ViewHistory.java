package beans.letto.viewManagement;

import beans.ErrMsg;

import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.faces.context.FacesContext;

import lombok.Getter;

import java.io.Serializable;
import java.lang.reflect.Method;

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
    private String update = "";

    /** dto: Meldungsobjekt der registrierenden Bean (die Aufrufer melden Fehler selbst). */
    public ViewHistory(String view, String beanName, String methodName, ErrMsg dto, Object... params) {
        this.view = view;
        this.beanName = beanName;
        this.methodName = methodName;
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
        findMethod(bean.getClass()).invoke(bean, params);
    }

    private Object resolveBean() {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc != null)
            return fc.getApplication().evaluateExpressionGet(fc, "#{" + beanName + "}", Object.class);
        BeanManager bm = CDI.current().getBeanManager();
        Bean<?> bean = bm.resolve(bm.getBeans(beanName));
        return bean == null ? null : bm.getReference(bean, bean.getBeanClass(), bm.createCreationalContext(bean));
    }

    /** Öffentliche Methode mit passendem Namen, deren Parameter die Argumente (auch ungeboxt) aufnehmen. */
    private Method findMethod(Class<?> cls) throws NoSuchMethodException {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != params.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++)
                ok = params[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(params[i]);
            if (ok) return m;
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == boolean.class) return Boolean.class;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
