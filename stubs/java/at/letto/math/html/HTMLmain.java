// Stand-in for the outside library class at.letto.math.html.HTMLmain (not available here).
package at.letto.math.html;

import org.apache.commons.lang.StringEscapeUtils;

import at.letto.tools.html.HTMLMODE;

/** A text read as editor HTML or as plain text, written back in either form. */
public class HTMLmain {

    /** The content as plain text, lines separated by "\n". */
    private final String text;

    public HTMLmain(String html, HTMLParser.HTMLPARSEMODE mode) {
        String s = html == null ? "" : html;
        if (mode == HTMLParser.HTMLPARSEMODE.GUI) {
            s = s.replaceAll("\\r?\\n", "").replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n").replaceAll("<[^>]*>", "");
            s = StringEscapeUtils.unescapeHtml(s).replace('\u00a0', ' ').replaceAll("\\n+$", "");
        }
        text = s;
    }

    /** TEXT gives the plain text, GUI gives HTML with escaped characters and &lt;br&gt; line breaks. */
    public String toString(HTMLMODE mode, Object a, Object b, int n) {
        return mode == HTMLMODE.TEXT ? text : StringEscapeUtils.escapeHtml(text).replace("\n", "<br>");
    }
}
