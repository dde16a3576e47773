/*
 * View-scoped bean named zusInfo that holds one text value; Lombok generates its accessors and an
 * equals/hashCode that also includes the fields of EditBase.
 */
package beans;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Named("zusInfo")
@ViewScoped
public class ZusatzInfoBean extends EditBase implements Serializable {
    private static final long serialVersionUID = -1L;

    // --------------- Text ---------------------------------
    private String zusatzInfo;

    public ZusatzInfoBean() {
        // Starts as an empty string rather than null, so the value is never null until a setter
        // assigns one.
        zusatzInfo = "";
    }
}
