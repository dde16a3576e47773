// Stand-in for the outside library enum at.letto.data.dto.enums.SAVEMODE (not available here).
package at.letto.data.dto.enums;

/** What happens when a question that is used in solved tests is changed. */
public enum SAVEMODE {
    FRAGEN, SPLIT, UEBERSCHREIBEN
}
