// Stand-in for the outside library enum at.letto.tools.enums.IconType (not available here).
package at.letto.tools.enums;

/** Icon of a question comment; BLOCKED marks a write-protected question. */
public enum IconType {
    NONE, INFO, WARNING, ERROR, BLOCKED
}
