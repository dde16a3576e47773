// Stand-in for the outside library enum at.letto.tools.enums.AntwortenMischen (not available here).
package at.letto.tools.enums;

import java.util.List;

/** Whether the answers of a subquestion are shuffled. */
public enum AntwortenMischen {
    Nein, Ja, AusserLetzte;

    /** Choice modes may keep the last answer fixed, matchings can only shuffle or not, other modes have no answer list. */
    public static List<AntwortenMischen> getAntwortenMischen(SQMODE mode) {
        switch (mode) {
            case MULTICHOICE: case SINGLECHOICE: case BOOLSCH: return List.of(values());
            case ZUORDNUNG: return List.of(Nein, Ja);
            default: return List.of(Nein);
        }
    }
}
