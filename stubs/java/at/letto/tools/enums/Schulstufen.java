// Stand-in for the outside library enum at.letto.tools.enums.Schulstufen (not available here).
package at.letto.tools.enums;

/** School levels counted from the first year of a curriculum. */
public enum Schulstufen {
    Erste, Zweite, Dritte, Vierte, Fuenfte, Sechste, Siebente, Achte, Neunte, Zehnte, Elfte, Zwoelfte, Dreizehnte
}
