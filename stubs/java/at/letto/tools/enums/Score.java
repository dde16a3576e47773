// Stand-in for the outside library enum at.letto.tools.enums.Score (not available here).
package at.letto.tools.enums;

/** Rating of an answer. */
public enum Score {
    OK, TEILWEISE, FALSCH, NotScored
}
