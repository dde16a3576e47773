// Stand-in for the outside library class at.letto.tools.html.HTMLtool (not available here).
package at.letto.tools.html;

import org.apache.commons.lang.StringEscapeUtils;

/** HTML/XML text helpers. */
public class HTMLtool {

    /** Decodes XML/HTML entities (e.g. "&lt;" to "<"); null stays null. */
    public static String XMLToString(String s) { return s == null ? null : StringEscapeUtils.unescapeHtml(s); }
}
