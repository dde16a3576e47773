// Stand-in for the outside library class at.letto.math.einheiten.PrintPrecision (not available here).
package at.letto.math.einheiten;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** How many digits a result is shown with. */
public class PrintPrecision implements Serializable {

    public PRECISIONMODE mode;
    public int stellen;

    public PrintPrecision(PRECISIONMODE mode, int stellen) {
        this.mode = mode;
        this.stellen = stellen;
    }

    @Override
    public String toString() { return mode + ":" + stellen; }

    @Getter @AllArgsConstructor
    public enum PRECISIONMODE {
        ABS("absolut", "stellen gibt die Anzahl der Nachkommastellen an"),
        REL("relativ", "stellen gibt die Anzahl der gültigen Ziffern an"),
        SCI("wissenschaftlich", "Darstellung mit Zehnerpotenz und stellen gültigen Ziffern");
        private final String text;
        private final String help;
    }
}
