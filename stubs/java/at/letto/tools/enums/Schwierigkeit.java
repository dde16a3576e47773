// Stand-in for the outside library enum at.letto.tools.enums.Schwierigkeit (not available here).
package at.letto.tools.enums;

import java.util.List;

/** How strictly a subquestion is scored. */
public enum Schwierigkeit {
    Normal, Mild, Streng, HundertProz;

    /** Key part of the bundle entry question.schwierigkeit.&lt;text&gt;. */
    public String getText() {
        return name().toLowerCase();
    }

    /** Choice modes allow all variants, computed and text answers no 100%-per-tick mode, the rest only Normal. */
    public static List<Schwierigkeit> getSchwierigkeiten(SQMODE mode) {
        switch (mode) {
            case MULTICHOICE: case SINGLECHOICE: case ZUORDNUNG: case BOOLSCH: return List.of(values());
            case CALCULATED: case TEXT: case REGEXP: case SCHIEBER: return List.of(Normal, Mild, Streng);
            default: return List.of(Normal);
        }
    }
}
