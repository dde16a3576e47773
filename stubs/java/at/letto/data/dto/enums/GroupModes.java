// Stand-in for the outside library enum at.letto.data.dto.enums.GroupModes (not available here).
package at.letto.data.dto.enums;

/** How the students of a class are split into test groups. */
public enum GroupModes {
    KEINE, ZUFALL, ALPHABETISCH, MANUELL
}
