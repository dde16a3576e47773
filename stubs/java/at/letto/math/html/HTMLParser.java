// Stand-in for the outside library class at.letto.math.html.HTMLParser (not available here).
package at.letto.math.html;

/** Parsing modes for question texts: HTML from the editor (GUI) or plain text (TEXT). */
public class HTMLParser {
    public enum HTMLPARSEMODE { GUI, TEXT }
}
