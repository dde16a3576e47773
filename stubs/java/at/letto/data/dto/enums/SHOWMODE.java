// Stand-in for the outside library enum at.letto.data.dto.enums.SHOWMODE (not available here).
package at.letto.data.dto.enums;

/** Display mode of the question editor. */
public enum SHOWMODE {
    EDIT, KOMPETENZEN, BEISPIELSAMMLUNG, RESULT
}
