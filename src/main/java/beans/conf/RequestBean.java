/*
 * Request-scoped bean returning the current request's context path; it needs an active
 * FacesContext when called.
 */
package beans.conf;

import jakarta.enterprise.context.RequestScoped;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;

@Named
@RequestScoped
public class RequestBean {
    public String getContextPath(){
        return FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
    }
}
