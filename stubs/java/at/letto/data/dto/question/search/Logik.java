// Stand-in for the outside library enum at.letto.data.dto.question.search.Logik (not available here).
package at.letto.data.dto.question.search;

/** How the criteria of a question search are combined. */
public enum Logik {
    UND, ODER
}
