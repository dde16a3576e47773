// Stand-in for the outside library class at.letto.tools.tex.Tex (not available here).
package at.letto.tools.tex;

public class Tex {

    /** What a printout shows: the question, the results, the formulas or the info text. */
    public enum PRINTMODE { PRINTFRAGE, PRINTERGEBNIS, PRINTFORMEL, PRINTINFO }
}
