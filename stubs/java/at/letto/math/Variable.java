// Stand-in for the outside library class at.letto.math.Variable (not available here).
package at.letto.math;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/** A variable definition such as "[1;100] mA": its number range and its unit. */
@Getter
public class Variable implements Serializable {

    private static final Pattern DEF = Pattern.compile("^\\s*(\\[[^\\]]*\\])?\\s*(.*?)\\s*$");

    private final String text;
    private final String zahlenbereich;
    private final String einheit;

    public Variable(String text) {
        this.text = text == null ? "" : text;
        Matcher m = DEF.matcher(this.text);
        m.matches();
        zahlenbereich = m.group(1) == null ? "" : m.group(1);
        einheit = m.group(2);
    }

    @Override
    public String toString() { return text; }
}
