// Stand-in for the outside library interface at.letto.globalinterfaces.LettoDatasetDefinition (not available here).
package at.letto.globalinterfaces;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;

/** A dataset variable of a question as seen by the math library. */
public interface LettoDatasetDefinition {
    String getName();
    String getZahlenbereich();
    int getNumber_of_items();
    CalcErgebnis getWert(int nr);
    boolean changeDataset(String zahlenbereich, String ehString, boolean forceEH);
    ZielEinheit.COMPLEXMODE getComplexMode();
}
