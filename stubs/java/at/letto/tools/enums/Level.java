// Stand-in for the outside library enum at.letto.tools.enums.Level (not available here).
package at.letto.tools.enums;

/** Level at which a competence is covered. */
public enum Level {
    Grundlagen, Wiedergeben, Verstehen, Anwenden, Analysieren, Entwickeln
}
