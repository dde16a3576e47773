// Stand-in for the outside library enum at.letto.data.dto.enums.ShowTestResults (not available here).
package at.letto.data.dto.enums;

/** What a student sees of the results of a finished test. */
public enum ShowTestResults {
    KEINE_ERGEBNISSE, NUR_PUNKTE, ERGEBNISSE, ERGEBNISSE_UND_LOESUNGEN
}
