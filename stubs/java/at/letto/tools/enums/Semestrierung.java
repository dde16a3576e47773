// Stand-in for the outside library enum at.letto.tools.enums.Semestrierung (not available here).
package at.letto.tools.enums;

/** Part of the school year a class or assessment refers to. */
public enum Semestrierung {
    GanzesJahr, WinterSemester, SommerSemester
}
