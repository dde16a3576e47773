/*
 * Holds one named address range and turns it to and from the "name:value" text that select
 * components submit. Both toString and the converter's getAsString write that form, and
 * getAsObject reads it back.
 */
package beans.ip;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.FacesConverter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** One named address range of the global setting "ipRanges" ("name:value"). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IpRange implements Serializable {
    private String name;
    private String value;

    @Override
    public String toString() {
        return name + ":" + value;
    }

    /** Converter "ipRange" for select components: an IpRange is written as "name:value". */
    @FacesConverter("ipRange")
    public static class Converter implements jakarta.faces.convert.Converter<IpRange> {
        @Override
        public IpRange getAsObject(FacesContext context, UIComponent component, String s) {
            // Null or empty text selects no range.
            if (s == null || s.isEmpty()) return null;
            int i = s.indexOf(':');
            return i < 0 ? new IpRange(s, "") : new IpRange(s.substring(0, i), s.substring(i + 1));
        }

        @Override
        public String getAsString(FacesContext context, UIComponent component, IpRange r) {
            return r == null ? "" : r.toString();
        }
    }
}
