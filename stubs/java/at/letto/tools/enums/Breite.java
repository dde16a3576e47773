// Stand-in for the outside library enum at.letto.tools.enums.Breite (not available here).
package at.letto.tools.enums;

/** Unit of an image width. */
public enum Breite {
    Prozent, Pixel
}
