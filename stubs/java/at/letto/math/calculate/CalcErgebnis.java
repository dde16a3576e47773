// Stand-in for the outside library class at.letto.math.calculate.CalcErgebnis (not available here).
package at.letto.math.calculate;

import java.io.Serializable;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A calculated value: the expression it came from and its numeric value (NaN when not numeric). */
@Data @NoArgsConstructor @AllArgsConstructor
public class CalcErgebnis implements Serializable {
    private String text = "";
    private double wert = Double.NaN;

    public double toDouble() { return wert; }

    /** True when the expression uses the identifier name. */
    public boolean containsVar(String name) {
        return text != null && Pattern.compile("(?<![\\w])" + Pattern.quote(name) + "(?![\\w])").matcher(text).find();
    }

    @Override
    public String toString() { return Double.isNaN(wert) ? text : Calculate.format(wert); }
}
