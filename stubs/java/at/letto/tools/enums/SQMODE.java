// Stand-in for the outside library enum at.letto.tools.enums.SQMODE (not available here).
package at.letto.tools.enums;

/** Mode of a subquestion. */
public enum SQMODE {
    MULTICHOICE, SINGLECHOICE, ZUORDNUNG, BOOLSCH, CALCULATED, TEXT, REGEXP, SCHIEBER, PLUGIN, FREITEXT, IMAGE
}
