// Stand-in for the outside library class at.letto.math.einheiten.ZielEinheit (not available here).
package at.letto.math.einheiten;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The target unit of an answer with its options. String form: the unit, then optional
 * ";KEY=value" parts (MODE, COMPLEX, FORCE, OPT, CONST, DSCONST, PREC=mode:stellen, PAR=name:unit),
 * e.g. "mA;MODE=VIELFACHE;PREC=REL:3". A unit may name datasets as {name}.
 */
@Getter @Setter
public class ZielEinheit implements Serializable {

    private static final Pattern UNIT = Pattern.compile("[\\p{L}\\d^*/.()\\s°%€$\\-]*");
    private static final Pattern REF = Pattern.compile("\\{([^{}]*)\\}");

    private String einheit;
    private MODE mode = MODE.EINHEIT;
    private COMPLEXMODE complexMode = COMPLEXMODE.standard;
    private FORCEMODE forceMode = FORCEMODE.EINHEIT;
    private OPTMODE optMode = OPTMODE.NONE;
    private CONSTMODE constMode = CONSTMODE.ALL;
    private DATASETCONSTMODE datasetConstMode = DATASETCONSTMODE.ALL;
    private PrintPrecision printPrec = new PrintPrecision(PrintPrecision.PRECISIONMODE.REL, 3);
    @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE)
    private final List<FunctionParameter> functionParams = new ArrayList<>();

    public ZielEinheit(String unit) { this(unit, List.of()); }

    /** Parses the string form; throws IllegalArgumentException on a bad unit, option or dataset name. */
    public ZielEinheit(String unit, List<LettoDatasetDefinition> datasets) {
        String[] parts = (unit == null ? "" : unit).split(";");
        einheit = parts.length == 0 ? "" : parts[0].trim();
        Matcher m = REF.matcher(einheit);
        while (m.find()) {
            String name = m.group(1).trim();
            if (datasets.stream().noneMatch(d -> name.equals(d.getName()))) throw new IllegalArgumentException("unknown dataset " + name);
        }
        if (!UNIT.matcher(REF.matcher(einheit).replaceAll("")).matches()) throw new IllegalArgumentException("invalid unit " + einheit);
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            String v = kv.length > 1 ? kv[1].trim() : "";
            String[] p = v.split(":", 2);
            switch (kv[0].trim().toUpperCase()) {
                case "MODE": mode = MODE.valueOf(v); break;
                case "COMPLEX": complexMode = COMPLEXMODE.valueOf(v); break;
                case "FORCE": forceMode = FORCEMODE.valueOf(v); break;
                case "OPT": optMode = OPTMODE.valueOf(v); break;
                case "CONST": constMode = CONSTMODE.valueOf(v); break;
                case "DSCONST": datasetConstMode = DATASETCONSTMODE.valueOf(v); break;
                case "PREC": printPrec = new PrintPrecision(PrintPrecision.PRECISIONMODE.valueOf(p[0]), Integer.parseInt(p[1])); break;
                case "PAR": functionParams.add(new FunctionParameter(p[0], p.length > 1 ? p[1] : "")); break;
                default: throw new IllegalArgumentException("unknown option " + parts[i]);
            }
        }
    }

    /** The function parameters; the list can be changed. */
    public List<FunctionParameter> calcFunctionParams() { return functionParams; }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(einheit);
        if (mode != MODE.EINHEIT) s.append(";MODE=").append(mode.name());
        if (complexMode != COMPLEXMODE.standard) s.append(";COMPLEX=").append(complexMode.name());
        if (forceMode != FORCEMODE.EINHEIT) s.append(";FORCE=").append(forceMode.name());
        if (optMode != OPTMODE.NONE) s.append(";OPT=").append(optMode.name());
        if (constMode != CONSTMODE.ALL) s.append(";CONST=").append(constMode.name());
        if (datasetConstMode != DATASETCONSTMODE.ALL) s.append(";DSCONST=").append(datasetConstMode.name());
        if (printPrec.mode != PrintPrecision.PRECISIONMODE.REL || printPrec.stellen != 3) s.append(";PREC=").append(printPrec);
        functionParams.forEach(f -> s.append(";PAR=").append(f.getName()).append(':').append(f.getEinheit()));
        return s.toString();
    }

    @Getter @AllArgsConstructor
    public enum MODE {
        EINHEIT("Einheit", "Das Ergebnis muss genau in dieser Einheit eingegeben werden"),
        VIELFACHE("Vielfache", "Auch Vielfache der Einheit (z.B. mA statt A) sind richtig"),
        BELIEBIG("Beliebig", "Jede Einheit derselben Größe ist richtig");
        private final String text;
        private final String help;
    }

    @Getter @AllArgsConstructor
    public enum COMPLEXMODE {
        standard("Standard", "Komplexe Zahlen in der eingegebenen Form"),
        kartesisch("Kartesisch", "Komplexe Zahlen als a+b*i"),
        polar("Polar", "Komplexe Zahlen als Betrag und Winkel");
        private final String text;
        private final String help;
    }

    @Getter @AllArgsConstructor
    public enum FORCEMODE {
        EINHEIT("Einheit erzwingen", "Ohne Einheit gilt die Antwort als falsch"),
        OPTIONAL("Einheit optional", "Die Einheit darf fehlen");
        private final String text;
        private final String help;
    }

    @Getter @AllArgsConstructor
    public enum OPTMODE {
        NONE("Keine", "Keine besondere Auswertung"),
        BOOLSCH("Boolsch", "Das Ergebnis ist ein Wahrheitswert");
        private final String text;
        private final String help;
    }

    @Getter @AllArgsConstructor
    public enum CONSTMODE {
        ALL("Alle Konstanten"), NONE("Keine Konstanten");
        private final String text;
    }

    @Getter @AllArgsConstructor
    public enum DATASETCONSTMODE {
        ALL("Alle Datensätze als Konstanten"), NONE("Keine Datensätze als Konstanten");
        private final String text;
    }
}
