// Stand-in for the outside library enum at.letto.tools.html.HTMLMODE (not available here).
package at.letto.tools.html;

public enum HTMLMODE { TEXT, GUI }
